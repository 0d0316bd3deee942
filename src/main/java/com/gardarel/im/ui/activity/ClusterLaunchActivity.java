/*
 * Lets the user pick friends from a letter-sorted, searchable list, then either returns the picks
 * to the caller, creates a new group through the Iecim client, or passes them to a follow-up
 * screen, depending on the form ID in the intent extras. onCreate builds the views, binds
 * IecimService and creates the handler before loading data, because initData registers that
 * handler with Iecim and the loader thread posts to it. A background thread reads friends from the
 * local database, gives each a pinyin sort letter and sends message 1234567. The handler then
 * removes existing members or the single-chat friend and fills the adapter. Creating a group takes
 * two server round trips: the create acknowledgement triggers a member-add request, and that
 * acknowledgement opens the group chat.
 */
package com.gardarel.im.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.LetterSortAdapter;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.letter.CharacterParser;
import com.gardarel.im.widget.letter.LetterSideBar;
import com.gardarel.im.widget.letter.LetterSpellComparator;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description：发起群聊（选择已有的群成员)
 **/
@ContentView(R.layout.cluster_launch_layout)
public class ClusterLaunchActivity extends BaseActivity{

    /**发起群聊/聊资料（选择已有的群成员)--form ID**/
    public static final int CLUSTER_ADD_FROM_ID = 1;
    /**单聊--form ID**/
    public static final int SINGLE_ADD_FROM_ID = 2;

    /**发起群聊/聊资料来源KEY**/
    public static final String CLUSTER_ADD_FROM_ID_KEY = "cluster_add";
    /**群成员KEY名**/
    public static final String CLUSTER_MEMBER_KEY = "cluster_member_list";
    /**附加选中群成员KEY**/
    public static final String CLUSTER_INFO_SELECT = "cluster_info_select";

    /**
     * Operation code passed to clusterMemberManageReq to add members once the create-group
     * acknowledgement returns the new group ID.
     */
    private static final int MEMBER_ADD = 0;

    @ViewInject(R.id.listData)
    private ListView listData;
    @ViewInject(R.id.txtLetterDialog)
    private TextView txtLetterDialog;
    @ViewInject(R.id.sideLetterBar)
    private LetterSideBar sideLetterBar;
    @ViewInject(R.id.edtPageSearch)
    private EditText edtPageSearch;
    @ViewInject(R.id.btnCheckAll)
    private TextView btnCheckAll;
    @ViewInject(R.id.txtTitle)
    private TextView txtTitle;
    @ViewInject(R.id.txtRight)
    private TextView txtRight;
    
    private Iecim mIecIm;
    private LetterSortAdapter letterAdapter=null;
    private LetterSpellComparator letterSpellComparator=null;

    /**
     * Full friend list, minus entries with no usable name; the loader thread replaces it
     * wholesale, and selection flags live on its objects.
     */
    private List<FriendsVo> arrayInfo=new ArrayList<FriendsVo>();
    /**
     * Filtered subset for the current search text; while it is non-empty, list positions in the
     * item click handler index into it instead of arrayInfo.
     */
    private List<FriendsVo> arraySearch=new ArrayList<FriendsVo>();
    /**
     * Rebuilt from the selected flags on each confirm click; the create-group acknowledgement also
     * reads it to build the member ID array.
     */
    private ArrayList<FriendsVo> arraySelect=new ArrayList<FriendsVo>();

    /**
     * Stays 0 when no mode is given, which selects plain create-group mode with the select-all
     * button and the hand-off to ClusterLaunchMsgActivity.
     */
    private int formId=0;
   /**
    * Composed from nicknames at confirm time and copied into the ClusterVo once the server returns
    * the new group ID.
    */
   private String clusterName="";
    private ClusterVo clusterVo=null;
    private Bundle bundleReq=null;
    /**
     * In SINGLE_ADD_FROM_ID mode, the friend of the single chat this screen was opened from;
     * hidden from the list and appended to the new group's members.
     */
    private FriendsVo friendsVoSingle=null;

    /**
     * Null until onServiceConnected runs; the create-group acknowledgement uses it to refresh the
     * group list.
     */
    private IecimService serviceBinder;
    /**
     * :注册IecimService服务
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {

            // 得到IecimService实例
            serviceBinder = ((IecimService.MyBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBinder = null;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomerTitle(true, true, "发起群聊", "确定",R.drawable.btn_yellow_common_round);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // initView must run before initData, because the loader thread sorts with
        // letterSpellComparator and the handler fills letterAdapter, both created there.
        initView();
        bindIecimService();
        initHandler();
        initData();
        bindEvent();
    }

    /**
     * 绑定IecimService服务
     */
    private void bindIecimService() {
        Intent bindIntent = new Intent(this, IecimService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Last search text acted on, with spaces removed, so an edit that leaves the compact text
     * unchanged (such as typing a space after "li") skips refiltering.
     */
    private String temp="";

    private void initData() {
        mIecIm = IecimManager.getInstance();
        // Ties this activity's handler to Iecim acknowledgements such as CMD_CREATE_CLUSTER_ACK
        // and CMD_CLUSTER_MANAGE.
        mIecIm.registerHandler(handler, getClass());

        bundleReq=getIntent().getExtras();
        // Bundle.getInt returns 0 for a missing key, so formId is 0 whether the extras or just the
        // key are absent.
        if(ObjectUtil.isNotEmpty(bundleReq)){
            formId = bundleReq.getInt(CLUSTER_ADD_FROM_ID_KEY);
        }
        if(formId==CLUSTER_ADD_FROM_ID){
            txtTitle.setText("添加成员");
            txtRight.setText("确定");
        }else if(formId==SINGLE_ADD_FROM_ID){
            txtTitle.setText("发起群聊");
            txtRight.setText("创建群");
             // Only single-chat mode reads this extra; the other modes leave friendsVoSingle null.
             friendsVoSingle= (FriendsVo) bundleReq.getSerializable("friendsVo");
        }else{
            btnCheckAll.setVisibility(View.VISIBLE);
            btnCheckAll.setText("全选");
        }

        //加载进度条
        showLoadingDialog();
        //启动线程，获取联系人数据
        new Thread(new Runnable() {
            public void run() {
                // Runs off the UI thread; the main thread reads the replaced list only after
                // message 1234567 arrives.
                arrayInfo=DbIMUtils.findAll(FriendsVo.class);
                if(ObjectUtil.isNotEmpty(arrayInfo)){
                    for(Iterator<FriendsVo> iterInfo=arrayInfo.iterator();iterInfo.hasNext();){
                        FriendsVo friendsVo = iterInfo.next();
                        //优先取备注，没有则取昵称显示
                        String name = friendsVo.getAliasName();//备注
                        // The display name prefers the alias and falls back to the nickname; a
                        // friend with neither is dropped from the list but stays in the database.
                        if(!ObjectUtil.isNotEmpty(name)){  //是否为空
                            name =  friendsVo.getNickName();//昵称
                        }
                        if(ObjectUtil.isNotEmpty(name)){
                            //取名字第一个字 获取拼音分类
                            String spell = CharacterParser.getSelling(name);
                            LogUtils.s("spell---------->"+spell);
                            // The sort letter is the first character of the pinyin spelling,
                            // upper-cased; a name spelled "zhang" gets "Z". The letter and the
                            // chosen name are written back to the table.
                            String letterFrist=spell.substring(0,1).toUpperCase();
                            friendsVo.setSortLetters(letterFrist);//设置拼音首字母
                            friendsVo.setName(name);
                            DbIMUtils.saveOrUpdate(friendsVo);
                        }else{
                            iterInfo.remove();
                        }

                    }
                    // Ordering by sort letter lets the adapter find each letter's first row for
                    // the side bar.
                    Collections.sort(arrayInfo, letterSpellComparator);
                }
                // 1234567 is the local "friends loaded" signal; it is sent even for an empty
                // table, so the loading dialog always closes.
                handler.sendEmptyMessage(1234567);
            }
        }).start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the title and right-button text on every focus change, for the two numbered
        // modes only; default mode keeps the text set in onCreate.
        super.onWindowFocusChanged(hasFocus);
        if(ObjectUtil.isNotEmpty(bundleReq)) {
            formId = bundleReq.getInt(CLUSTER_ADD_FROM_ID_KEY);
            if (formId == CLUSTER_ADD_FROM_ID) {
                txtTitle.setText("添加成员");
                txtRight.setText("确定");
            } else if (formId == SINGLE_ADD_FROM_ID) {
                txtTitle.setText("发起群聊");
                txtRight.setText("创建群");
            }
        }
    }

    private void initView() {
        letterSpellComparator=new LetterSpellComparator();
        // The side bar shows the touched letter in this overlay text view.
        sideLetterBar.setTextView(txtLetterDialog);
        letterAdapter=new LetterSortAdapter(this);
        listData.setAdapter(letterAdapter);
    }

    private void initHandler() {
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Acknowledgements carry a serialized ReceiveData under "receiveData"; the local
                // load signal has no bundle, so data stays null for it.
                ReceiveData data = null;
                Bundle bundle = msg.getData();
                if (ObjectUtil.isNotEmpty(bundle)) {
                    data = (ReceiveData) bundle.getSerializable("receiveData");

                }
                switch (msg.what) {
                    case IecimAckCmd.CMD_CREATE_CLUSTER_ACK: //创建群
                        try {
                            // A ret of 0 means the server created the group; anything else shows
                            // the server's error text.
                            if (data.getRet() == 0) {
                                //调用service方法
                                serviceBinder.getClusterList();

                                // The new group's ID comes from the JSON field nFamilyID; a
                                // missing or malformed field goes to the JSONException branch and
                                // shows a failure toast.
                                JSONObject json = new JSONObject(data.getData());
                                int familyID = json.getInt("nFamilyID");
                                Tools.openToastLong(ClusterLaunchActivity.this, "创建群成功!");
                                clusterVo=new ClusterVo();
                                clusterVo.setClusterID(familyID);
                                clusterVo.setClusterName(clusterName);
                                // The single-chat friend is added here, not at selection time, so
                                // the member IDs are the picked friends plus that friend; two
                                // picks give three IDs.
                                if(ObjectUtil.isNotEmpty(friendsVoSingle)){
                                    arraySelect.add(friendsVoSingle);
                                }
                                // The member-add reply comes back as CMD_CLUSTER_MANAGE and is
                                // handled below.
                                int size=arraySelect.size();
                                int[] memberIds=new int[size];
                                for(int i=0;i<size;i++){
                                    memberIds[i]=arraySelect.get(i).getFriendId();
                                }
                                //添加成员接口
                                mIecIm.clusterMemberManageReq(familyID, MEMBER_ADD, memberIds);

                            } else {
                                Tools.openToastLong(ClusterLaunchActivity.this, data.getError());
                            }
                        } catch (JSONException e1) {
                            Tools.openToastLong(ClusterLaunchActivity.this, "创建群失败!");
                            e1.printStackTrace();
                        }

                        break;

                    case IecimAckCmd.CMD_CLUSTER_MANAGE: //添加群成员
                        // In add-member mode the picks were already returned with setResult, so
                        // this acknowledgement is ignored; otherwise a successful add opens the
                        // new group's chat with the ClusterVo built at create time and closes this
                        // screen.
                        if (formId != CLUSTER_ADD_FROM_ID) {
                            if (ObjectUtil.isNotEmpty(data) && data.getRet() == 0) {
                                Bundle bundleNext=new Bundle();
                                bundleNext.putSerializable("clusterVo", clusterVo);
                                Tools.changeActivityForResult(ClusterLaunchActivity.this,ClusterChatActivity.class,bundleNext,5555);
                                ClusterLaunchActivity.this.finish();
                            }
                        }
                        break;
                    case 1234567: //联系人数据加载完成
                        closeLoadingDialog();
                        //去掉群成员
                        if(formId==CLUSTER_ADD_FROM_ID){
                            // Existing members come from the caller's extras; each friend whose ID
                            // equals a member's user ID is removed so they can't be added twice,
                            // checking every friend against every member.
                            ArrayList<ClusterMemberVo> arrayCluster= (ArrayList<ClusterMemberVo>) bundleReq.getSerializable(CLUSTER_MEMBER_KEY);
                            if(ObjectUtil.isNotEmpty(arrayInfo)&&ObjectUtil.isNotEmpty(arrayCluster)){
                                for(Iterator<FriendsVo> iterInfo=arrayInfo.iterator();iterInfo.hasNext();){
                                    FriendsVo friend=iterInfo.next();
                                    int friendId=friend.getFriendId();
                                    for(ClusterMemberVo cm:arrayCluster){
                                        int memberId=cm.getUserId();
                                        if(friendId==memberId){
                                            LogUtils.s("arrayInfo remove------->"+friend.getName()+" ,memberName ------->"+cm.getNickName());
                                            iterInfo.remove();
                                            break ;
                                        }
                                    }
                                }
                            }
                        }else if(formId==SINGLE_ADD_FROM_ID){
                            //单聊去除好友
                            if(ObjectUtil.isNotEmpty(arrayInfo)&&ObjectUtil.isNotEmpty(friendsVoSingle)){
                                // Removes the first entry whose ID matches the single-chat friend,
                                // since that friend always joins the group anyway.
                                Iterator<FriendsVo> iterInfo=arrayInfo.iterator();
                                int friendSingleId=friendsVoSingle.getFriendId();
                                LogUtils.s("friendsVoSingle.getFriendId()----------->"+friendsVoSingle.getFriendId());
                                while(iterInfo.hasNext()){
                                    FriendsVo friend=iterInfo.next();
                                    int friendsId=friend.getFriendId();
                                    LogUtils.s("friend.getFriendId()----------->"+friend.getFriendId());
                                    if(friendSingleId==friendsId){
                                        LogUtils.s("remove----------->"+friend.getFriendId());
                                        iterInfo.remove();
                                        break ;
                                    }
                                }
                            }
                        }

                        // Runs on the main thread after filtering, so the adapter never sees the
                        // list mid-change.
                        letterAdapter.setList(arrayInfo);
                        break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
    }

    @Override
    public void bindEvent() {

        //全选
        btnCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text doubles as state: empty or "全选" selects all and switches the
                // label to "不选"; any other text clears all. Both act on the full list, even while
                // a search filter is shown.
                String checkAllStr=btnCheckAll.getText().toString();
                if (!ObjectUtil.isNotEmpty(checkAllStr)||"全选".equals(checkAllStr)){
                        //全选
                    for (FriendsVo vo:arrayInfo){
                        vo.setSelected(true);
                    }
                    btnCheckAll.setText("不选");
                    letterAdapter.notifyDataSetChanged();
                }else{
                    //全不选中
                    for (FriendsVo vo:arrayInfo){
                        vo.setSelected(false);
                    }
                    btnCheckAll.setText("全选");
                    letterAdapter.notifyDataSetChanged();
                }
            }
        });

        //提交
        setOnRightBtnClick(new RightBtnOnClick() {
            @Override
            public void onRightClick() {
                // Filtered entries are the same objects as in arrayInfo, so picks made while
                // searching are counted here.
                arraySelect.clear();
                for(FriendsVo friendsVo:arrayInfo){
                    if(friendsVo.isSelected()){
                        arraySelect.add(friendsVo);
                    }
                }
                if(ObjectUtil.isNotEmpty(arraySelect)){
                    bundle = new Bundle();
                    bundle.putSerializable(CLUSTER_INFO_SELECT, arraySelect);
                    if(formId==CLUSTER_ADD_FROM_ID){ //发起群聊/聊资料（选择已有的群成员)
                        System.out.println("发起群聊/聊资料--------------------->1");
                        Intent intent=new Intent();
                        intent.putExtras(bundle);
                        // Result code 2002 returns the picks to the caller under
                        // CLUSTER_INFO_SELECT.
                        setResult(2002, intent);
                        finish();
                    }else if(formId==SINGLE_ADD_FROM_ID){   //单聊
                        System.out.println("发起群聊/单聊资料--------------------->2");
                        // The group name lists the single-chat friend's nickname followed by at
                        // most two picked nicknames, joined with "、"; friend A with picks B, C, D
                        // gives "A、B、C".
                        int size=arraySelect.size();
                        if(size>2){
                            size=2;
                        }
                        StringBuffer sb=new StringBuffer();
                        if(ObjectUtil.isNotEmpty(friendsVoSingle)){
                            sb.append(friendsVoSingle.getNickName()+"、");
                        }else{
                            if(size>3){
                                size=3;
                            }
                        }
                        for(int i=0;i<size;i++){
                            sb.append(arraySelect.get(i).getNickName());
                            if(i!=size-1){
                                sb.append("、");
                            }
                        }
                        clusterName=sb.toString();

                        LogUtils.s("clusterName------------------>"+clusterName);
                        // Sends the create request with a fixed intro; the reply arrives in the
                        // handler as CMD_CREATE_CLUSTER_ACK.
                        mIecIm.createGroup(sb.toString(),"此群暂没有简介");
                    }else{ //创建群
                        // Default mode passes the selection to ClusterLaunchMsgActivity without
                        // finishing this screen.
                        changeActivity(ClusterLaunchActivity.this,ClusterLaunchMsgActivity.class,bundle);
                    }
                }else{
                    if(formId==CLUSTER_ADD_FROM_ID){
                        Tools.openToastLong(ClusterLaunchActivity.this,"请选择你要添加的好友");
                    }else{
                        Tools.openToastLong(ClusterLaunchActivity.this,"请选择你要发送的好友");
                    }

                }
            }
        });

        //行子项点击事件
        listData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FriendsVo info=null;
                // The row position refers to whichever list the adapter shows, so the filtered
                // list is used whenever a search has results.
                if(ObjectUtil.isNotEmpty(arraySearch)){
                    info=arraySearch.get(position);
                }else{
                    info= arrayInfo.get(position);
                }
                boolean selected=info.isSelected();
                if(selected){
                    info.setSelected(false);
                }else{
                    info.setSelected(true);
                }
                letterAdapter.notifyDataSetChanged();
            }
        });

        //A-Z
        sideLetterBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                if (ObjectUtil.isNotEmpty(arrayInfo)) {
                    // getPositionForSection gives the first row of the letter's section, or -1
                    // when no friend has that letter, in which case the list stays put.
                    int position =letterAdapter.getPositionForSection(s.charAt(0));
                    if(position==1){
                        position=0;
                    }
                    if (position != -1) {
                        listData.setSelection(position);
                    }
                }
            }
        });

        //查询
        edtPageSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ObjectUtil.isNotEmpty(arrayInfo)) {
                    // Spaces are stripped before matching; the select-all button is hidden while a
                    // query is active.
                    String searchName=s.toString().replace(" ","");
                    if(ObjectUtil.isNotEmpty(searchName)){
                        btnCheckAll.setVisibility(View.INVISIBLE);
                    }else{
                        btnCheckAll.setVisibility(View.VISIBLE);
                    }
                    if (!searchName.equals(temp)) {
                        temp = searchName;
                        //按名字或拼音过滤好友列表
                        if (ObjectUtil.isNotEmpty(searchName)) {
                            arraySearch.clear();
                            for (FriendsVo info : arrayInfo) {
                                String name = info.getName();
                                // A friend matches when the query appears anywhere in the display
                                // name or when the pinyin spelling starts with it; "zh" matches a
                                // name spelled "zhang".
                                if (name.indexOf(searchName.toString()) != -1 || CharacterParser.getSelling(name).startsWith(searchName.toString())) {
                                    arraySearch.add(info);
                                }
                            }
                            letterAdapter.setList(arraySearch);
                        } else {
                            // Clearing the query restores the full list and empties arraySearch,
                            // so item clicks index the full list again.
                            letterAdapter.setList(arrayInfo);
                            arraySearch.clear();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unbinds the connection bound in onCreate.
        unbindService(mConnection);
        super.onDestroy();
    }
}
