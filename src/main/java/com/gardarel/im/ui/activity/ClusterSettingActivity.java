/*
 * Runs the group chat settings screen for the group whose id arrives as the "fimaryId" extra.
 * onCreate fills the avatar grid from locally stored members, asks the Iecim instance for group
 * info, and restores the receive switch from a CacheVo row. Server replies come back as Messages
 * to the Handler built in initHandle, which updates the grid, the texts and the database. Clicks
 * send requests through the same Iecim instance and record the state each reply needs later:
 * isAddMember and arrayAddMember for adds, position for removals, clusterNameEdit for renames.
 * isAdmin, set only from the group info reply, decides whether the add/remove tiles, renaming and
 * dismissal are offered.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ClusterSettingAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.MyGridView;
import com.gardarel.im.widget.SwitchButton;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群设置界面
 */
@ContentView(R.layout.cluster_setting_layout)
public class ClusterSettingActivity extends BaseActivity implements SwitchButton.OnChangedListener {

    @ViewInject(R.id.relFSendName)
    private RelativeLayout relFSendName;// 群名称容器
    @ViewInject(R.id.txtFSendName)
    private TextView txtFSendName;// 群名称
    @ViewInject(R.id.relFSendMyName)
    private RelativeLayout relFSendMyName;// 我在本群中的昵称容器
    @ViewInject(R.id.txtFSendMyName)
    private TextView txtFSendMyName;// 我在本群中的昵称
    @ViewInject(R.id.relFSendCharHistory)
    private RelativeLayout relFSendCharHistory;// 查找聊天记录容器
    @ViewInject(R.id.relFSendClearCharHistory)
    private RelativeLayout relFSendClearCharHistory;// 清除聊天记录容器
    @ViewInject(R.id.gridFsendSetting)
    private MyGridView gridFsendSetting;// 头像列表显示/添加/移除
    @ViewInject(R.id.btnIsReceive)
    private SwitchButton btnIsReceive;// 是否接收消息
    @ViewInject(R.id.btnGroupExitDismiss)
    private TextView btnGroupExitDismiss;// 退出群/ 解散群

    /**
     * Placeholder tiles that carry only an image id. For admins, setAdapterList appends them after
     * the members, add first and remove last, so the grid click listener can find them by
     * position.
     */
    private ClusterMemberVo uivAdd = null;
    private ClusterMemberVo uivCut = null;
    private ClusterSettingAdapter adapterAvatar = null;
    /**
     * Exactly what the grid shows: the members followed, for admins, by the two placeholder tiles.
     * Grid positions index this list.
     */
    private ArrayList<ClusterMemberVo> arrayAvatarTotal = new ArrayList<ClusterMemberVo>();
    /**
     * The group's real members, without placeholders. setAdapterList copies them to the front of
     * arrayAvatarTotal, so an index below the member count means the same member in both lists.
     */
    private ArrayList<ClusterMemberVo> arrayAvatar = new ArrayList<ClusterMemberVo>();
    /**
     * Friends picked in ClusterLaunchActivity, held until the server accepts the add request and
     * then appended to arrayAvatar.
     */
    private ArrayList<ClusterMemberVo> arrayAddMember = new ArrayList<ClusterMemberVo>();

    /**
     * Grid index of the member an admin last tapped. The removal reply reads it again to name and
     * drop that member.
     */
    private Integer position;
    private Iecim mIecIm;
    // 是否是添加群成员
    private boolean isAddMember = false;
    // 是否是群管理员
    private boolean isAdmin = false;
    // 群ID
    private Integer fimaryId = 0;
    /**
     * Text confirmed in the last rename or remark dialog, kept so the matching reply can display
     * it. Both dialogs write this one field.
     */
    private String clusterNameEdit = "";
    /**
     * Operation codes passed to clusterMemberManageReq.
     */
    private final static int MEMBER_ADD = 0;// 成员加入
    private final static int MEMBER_DEL = 1;// 成员减去

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomerTitle(true, false, "群聊设置", null, 0);
        // initHandle must run before initView, because initView hands the handler to the adapter
        // and registers it with the Iecim instance.
        initHandle();
        initView();
        bindEvent();
        List<ClusterMemberVo> arrayLocalMember = null;
        // Without extras, fimaryId stays 0 and neither the local lookup nor the info request is
        // made.
        if (ObjectUtil.isNotEmpty(this.getIntent().getExtras())) {
            fimaryId = getIntent().getExtras().getInt("fimaryId");
            // 初始化头像
            arrayLocalMember = DbIMUtils.findAll(Selector.from(ClusterMemberVo.class).where(
                    WhereBuilder.b("cluster_id", "==", fimaryId)));
            // isAdmin is still false here, so no add/remove tiles are added yet. They appear on
            // the first setAdapterList call after a reply sets isAdmin.
            setAdapterList(arrayLocalMember, false);
            // 群成员信息
            mIecIm.groupNumberInfo(fimaryId);
            LogUtils.s("fimaryId---------------->" + fimaryId);
        }
        // 本地没数据 初始化自己
        if (!ObjectUtil.isNotEmpty(arrayAvatar) && !ObjectUtil.isNotEmpty(arrayLocalMember)) {
            ClusterMemberVo cmv = new ClusterMemberVo();
            cmv.setClusterId(fimaryId);
            if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                cmv.setNickName(App.getLoginUser().getNickName());
                cmv.setUserId(App.getLoginUser().getUserId());
                cmv.setHeadUrl(App.getLoginUser().getHeadUrl());
                arrayAvatar.add(cmv);
                setAdapterList(arrayAvatar, false);
            }
        }

        btnIsReceive.setOnChangedListener(this);
        // The receive setting is stored as a CacheVo row of type 2 keyed by the group id. Only the
        // first match is read: 0 turns the switch off and any other value turns it on. With no
        // row, or a null isReceive, the switch keeps its layout default.
        List<CacheVo> caches = DbIMUtils.findAll(Selector
                .from(CacheVo.class)
                .where(WhereBuilder.b("operate_id", "==", fimaryId))
                .and(WhereBuilder.b("type", "==", 2)));
        if (ObjectUtil.isNotEmpty(caches)) {
            CacheVo cache = caches.get(0);
            if (ObjectUtil.isNotEmpty(cache.getIsReceive())) {
                int receive = cache.getIsReceive();
                if (receive == 0) {
                    btnIsReceive.setChecked(false);
                } else {
                    btnIsReceive.setChecked(true);
                }
            }
        }
    }

    private void initHandle() {
        // Every server reply for this screen arrives here. The ReceiveData travels in the message
        // bundle under "receiveData" and may be absent, in which case data stays null.
        handler = new Handler(new Handler.Callback() {

            @SuppressWarnings("unchecked")
            @Override
            public boolean handleMessage(Message msg) {
                ReceiveData data = null;
                Bundle bundle = msg.getData();
                if (ObjectUtil.isNotEmpty(bundle)) {
                    data = (ReceiveData) bundle.getSerializable("receiveData");
                }
                switch (msg.what) {
                    case IecimAckCmd.CMD_CLUSTER_MANAGE:// 群成员添加/移除响应
                    	if (ObjectUtil.isNotEmpty(data)) {
                            // ret 0 means success. Adds and removals share this reply code, so
                            // isAddMember tells which kind of request was pending.
                            if (data.getRet() == 0) {// 添加 递减成功

                                if (isAddMember) {
                                    isAddMember = false;
                                    // The selected friends are appended only now, after the server
                                    // accepted them, and the grid leaves remove mode.
                                    arrayAvatar.addAll(arrayAddMember);
                                    setAdapterList(arrayAvatar, false);
                                    Tools.openToastLong(ClusterSettingActivity.this, "添加成员成功!");
                                } else {
                                    // position was stored by the grid click and indexes
                                    // arrayAvatarTotal, but members occupy the same leading
                                    // indexes in arrayAvatar. Redrawing with cut state true keeps
                                    // remove mode on, so further members can be removed.
                                    ClusterMemberVo cmv = arrayAvatar.get(position);
                                    Tools.openToastLong(ClusterSettingActivity.this, "移除" + cmv.getNickName() + "成员成功!");
                                    arrayAvatar.remove(cmv);
                                    setAdapterList(arrayAvatar, true);
                                }
                            } else {
                                // Clearing the flag on failure means the next reply is read as a
                                // removal unless a new add sets the flag again.
                                isAddMember = false;
                                Tools.openToastLong(ClusterSettingActivity.this, data.getError());
                            }
                        } else {
                            if (isAddMember) {
                                isAddMember = false;
                                Tools.openToastLong(ClusterSettingActivity.this, "添加成员失败!");
                            } else {
                                Tools.openToastLong(ClusterSettingActivity.this, "移除"
                                        + arrayAvatar.get(position).getNickName() + "成员失败!");
                            }
                        }
                        break;
                    // Leaving and dismissing share one handler, and exitDissmissCluster words its
                    // toast from the button label.
                    case IecimAckCmd.CMD_CLUSTER_APPLY_ACK:// 退出群/解散群响应
                    case IecimAckCmd.CMD_CDISMISS_ACK:
                    	exitDissmissCluster(data);
                        break;
                    case IecimAckCmd.CMD_GET_CLUSTER_MBERS_ACK:// 接收群成员信息
                    	// The reply's member_info field holds a JSON array of members that
                    	// replaces the current list.
                    	if (ObjectUtil.isNotEmpty(data.getData())) {
                            String cusList = JsonTools.getString(data.getData(), "member_info",
                                    "");
                            List<ClusterMemberVo> array = JsonTools
                                    .getListObject(cusList, ClusterMemberVo.class);
                            if (ObjectUtil.isNotEmpty(array)) {
                                arrayAvatar.clear();
                                arrayAvatar.addAll(array);
                                // Sorts by userLevel, highest first: levels 1, 3, 2 end up in the
                                // order 3, 2, 1.
                                Collections.sort(arrayAvatar, new Comparator<ClusterMemberVo>() {

                                    @Override
                                    public int compare(ClusterMemberVo c1, ClusterMemberVo c2) {
                                        return c2.getUserLevel().compareTo(c1.getUserLevel());
                                    }
                                });
                                setAdapterList(arrayAvatar, false);
                            }
                            // Runs even when the parsed list is empty. In that case the unchanged
                            // arrayAvatar is saved for this group.
                            DbIMUtils
                                    .saveOrUpdateAllOrClusterMember(arrayAvatar, fimaryId);
                        }
                        break;
                    case IecimAckCmd.CMD_GET_CINFO_ACK:// 接收群信息
                    	if (ObjectUtil.isNotEmpty(data.getData())) {
                            JSONObject jsonCluster;
                            try {
                                // The member list is requested before the JSON is parsed, so the
                                // request goes out even if the parsing below throws.
                                mIecIm.groupNumberList(fimaryId);
                                jsonCluster = new JSONObject(data.getData());
                                // The user counts as admin only when nCreatorID matches the
                                // logged-in user's id. This is the only place isAdmin becomes
                                // true, and nothing here resets it.
                                int createId = jsonCluster.getInt("nCreatorID");

                                if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                                    if (createId == App.getLoginUser().getUserId()) {
                                        isAdmin = true;
                                        btnGroupExitDismiss.setText("解散群");
                                    } else {
                                        btnGroupExitDismiss.setText("退出群");
                                    }
                                    txtFSendName.setText(jsonCluster.getString("szFamilyName"));
                                } else {
                                    Tools.openToastLong(ClusterSettingActivity.this, getResources()
                                            .getString(R.string.user_error));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case IecimAckCmd.CMD_CLUSTER_UPDATE_NAME:// 修改群名字响应
                    	if (ObjectUtil.isNotEmpty(data)) {
                            if (data.getRet() == 0) {
                                // clusterNameEdit holds the text confirmed in the dialog, with
                                // spaces removed. The local ClusterVo row is renamed only after
                                // the server accepts the change.
                                txtFSendName.setText(clusterNameEdit);
                                Tools.openToastLong(ClusterSettingActivity.this, "群名称修改成功!");
                                ClusterVo cv = DbIMUtils.findById(ClusterVo.class, fimaryId);
                                cv.setClusterName(clusterNameEdit);
                                DbIMUtils.saveOrUpdate(cv);
                            } else {
                                Tools.openToastLong(ClusterSettingActivity.this, data.getError());
                            }
                        }
                        break;
                    case IecimAckCmd.CMD_CLUSTER_UPDATE_REMARK:// 修改群备注响应
                    	if (ObjectUtil.isNotEmpty(data)) {
                            if (data.getRet() == 0) {
                                // Uses the same clusterNameEdit field as the name change, here
                                // filled by the remark dialog.
                                txtFSendMyName.setText(clusterNameEdit);
                                Tools.openToastLong(ClusterSettingActivity.this, "群备注修改成功!");
                            } else {
                                Tools.openToastLong(ClusterSettingActivity.this, data.getError());
                            }
                        }
                        break;
                    case 34567:// 更新我在本群的名称
                        // This message carries the new nickname as a String in msg.obj rather than
                        // in a ReceiveData bundle.
                        txtFSendMyName.setText((String) msg.obj);
                        break;
                    default:
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, as the Android
                // Handler.Callback contract defines.
                return false;
            }
        });
    }

    /**
     * Handles the reply to leaving or dismissing. On success the toast is built from the button
     * label, e.g. "退出群成功!", and result code 4444 is set for the caller. The group row, its
     * sessions (from_id equal to the group id, type "1") and its chat history are then deleted
     * before the screen closes. A null reply only shows a failure toast.
     */
    private void exitDissmissCluster(ReceiveData data) {
        if (ObjectUtil.isNotEmpty(data)) {
            if (data.getRet() == 0) {
                Tools.openToastLong(ClusterSettingActivity.this, btnGroupExitDismiss.getText()
                        .toString()
                        + "成功!");
                setResult(4444);
                DbIMUtils.deleteById(ClusterVo.class, fimaryId);
                DbIMUtils.delete(SessionVo.class, WhereBuilder.b("from_id", "==", fimaryId).and("type", "==",
                                "1"));
                DbIMUtils.delete(ChatHistoryVo.class,
                        WhereBuilder.b("cluster_id", "==", fimaryId));
                finish();
            } else {
                Tools.openToastLong(ClusterSettingActivity.this, data.getError());
            }
        } else {
            Tools.openToastLong(ClusterSettingActivity.this, btnGroupExitDismiss.getText()
                    .toString()
                    + "失败!");
        }
    }

    /**
     * Builds the placeholder tiles and the adapter, then registers the handler with the instance
     * from IecimManager.getInstance() so replies reach this screen. handler must already be set by
     * initHandle.
     */
    private void initView() {
        // 初始化头像
        uivAdd = new ClusterMemberVo();
        uivAdd.setImgeAvatarId(R.drawable.icon_avatar_add);
        uivCut = new ClusterMemberVo();
        uivCut.setImgeAvatarId(R.drawable.icon_avatar_cut);
        adapterAvatar = new ClusterSettingAdapter(this, handler);
        gridFsendSetting.setAdapter(adapterAvatar);
        // The grid is drawn empty at first, since arrayAvatar holds no members yet.
        setAdapterList(arrayAvatar, false);

        mIecIm = IecimManager.getInstance();
        mIecIm.registerHandler(handler, getClass());
    }

    /**
     * Click handler bound through the xUtils OnClick annotation for the five setting rows. Each
     * dialog's action runs only in the positive-button listener registered right after that dialog
     * is shown.
     */
    @OnClick({R.id.relFSendName, R.id.relFSendMyName, R.id.relFSendCharHistory,
            R.id.relFSendClearCharHistory, R.id.btnGroupExitDismiss})
    public void bindEvent(View v) {
        switch (v.getId()) {
            case R.id.relFSendName:
                // Non-admins get no dialog at all when they tap the name row.
                if (isAdmin) {
                    AlertUtils.showDialog(this, "新的群名称", null, null, true, true);
                    AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {

                        @Override
                        public void onPositiveClick(String edit) {
                            // Only plain spaces are stripped, so "my group" is sent as "mygroup".
                            // After stripping, 49 characters pass and 50 or more are rejected
                            // locally.
                            clusterNameEdit = edit.replace(" ", "");
                            if (ObjectUtil.isNotEmpty(edit.replace(" ", ""))) {
                                if (clusterNameEdit.length() <= 49) {
                                    mIecIm.changeClusterNameReq(App.getLoginUser().getUserId(),
                                            fimaryId, edit.replace(" ", ""), "");
                                } else {
                                    Tools.openToastLong(ClusterSettingActivity.this, "群名称不能大于49个字符");
                                }
                            } else {
                                Tools.openToastLong(ClusterSettingActivity.this, "请输入修改的名称");
                            }
                        }
                    });
                }
                break;

            case R.id.relFSendMyName:
                AlertUtils.showDialog(this, "我在本群的名称", null, null, true, true);
                AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {

                    @Override
                    public void onPositiveClick(String edit) {
                        clusterNameEdit = edit.replace(" ", "");
                        if (ObjectUtil.isNotEmpty(clusterNameEdit)) {
                            // The remark must be 1 to 9 characters after spaces are removed; for
                            // example, 10 characters gives a toast and sends no request.
                            if (clusterNameEdit.length() <= 9) {
                                mIecIm.updateClusterRemarkReq(App.getLoginUser().getUserId(),
                                        fimaryId, clusterNameEdit);
                            } else {
                                Tools.openToastLong(ClusterSettingActivity.this, "备注不能大于9个字符");
                            }
                        } else {
                            Tools.openToastLong(ClusterSettingActivity.this, "请输入修改的备注名称");
                        }
                    }
                });
                break;
            case R.id.relFSendCharHistory:// 查找聊天记录
                // Passes the group id under the "friendId" key together with type 1.
                bundle = new Bundle();
                bundle.putInt("friendId", fimaryId);
                bundle.putInt("type", 1);
                Tools.changeActivity(this, ChatHistoryActivity.class, bundle);
                break;
            case R.id.relFSendClearCharHistory:// 清除聊天记录
                AlertUtils.showDialog(this, null, "确定清除此群的聊天记录吗?", null, false, true);
                AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {

                    @Override
                    public void onPositiveClick(String edit) {
                        // Deletes the group's session rows (from_id equal to the group id, type
                        // "1") and its chat history. These are the same rows that are removed
                        // after leaving the group.
                        DbIMUtils.delete(SessionVo.class, WhereBuilder.b("from_id", "==",
                                        fimaryId).and("type", "==",
                                        "1"));
                        DbIMUtils.delete(ChatHistoryVo.class,
                                WhereBuilder.b("cluster_id", "==", fimaryId));
                        Tools.openToastLong(ClusterSettingActivity.this, "清除聊天记录成功");
                    }
                });
                break;
            case R.id.btnGroupExitDismiss:// 退出群/ 解散群
                String msg = "退出群后,将不再接收此群消息。";
                // The creator is asked to dismiss the group and anyone else is asked to leave it.
                // The reply is handled by exitDissmissCluster.
                if (isAdmin) {
                    msg = "确定解散群吗？";
                }
                AlertUtils.showDialog(this, null, msg, null, false, true);
                AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {

                    @Override
                    public void onPositiveClick(String edit) {
                        if (isAdmin) {
                            mIecIm.dissmissGroup(fimaryId);
                        } else {
                            mIecIm.exitGroup(App.getLoginUser().getUserId(),
                                    fimaryId);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Sets the avatar grid's item click behaviour, called once from onCreate.
     */
    @Override
    public void bindEvent() {
        gridFsendSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last two positions are the remove and add tiles only for admins, so a
                // non-admin tap always opens a profile. Example: 5 members give 7 items; position
                // 6 toggles remove mode, 5 opens member selection, and 0 to 4 are members.
                if (isAdmin) {
                    if ((adapterAvatar.getCount() - 1) == position) {// 点击的是减去头像
                        if (adapterAvatar.isCutState()) {
                            setAdapterList(arrayAvatar, false);
                        } else {
                            setAdapterList(arrayAvatar, true);
                        }
                    } else if ((adapterAvatar.getCount() - 2) == position) {// 点击的是添加头像
                        // Remove mode is turned off before leaving to pick new members.
                        if (adapterAvatar.isCutState()) {
                            // 退出移除状态
                            setAdapterList(arrayAvatar, false);
                        }
                        bundle = new Bundle();
                        // 添加群成员
                        bundle.putInt("cluster_add", ClusterLaunchActivity.CLUSTER_ADD_FROM_ID);
                        // The current members go to ClusterLaunchActivity, whose result comes back
                        // in onActivityResult with code 2002.
                        bundle.putSerializable("cluster_member_list", arrayAvatar);
                        Tools.changeActivityForResult(ClusterSettingActivity.this,
                                ClusterLaunchActivity.class, bundle,
                                2002);
                    } else {
                        // Stored for the CMD_CLUSTER_MANAGE reply, which finds the removed member
                        // by this index.
                        ClusterSettingActivity.this.position = position;
                        if (adapterAvatar.isCutState()) {
                            int memberId = arrayAvatarTotal.get(position).getUserId();
                            // An admin cannot remove themselves, and only one id is sent per
                            // request.
                            if (memberId == App.getLoginUser().getUserId()) {
                                Tools.openToastLong(ClusterSettingActivity.this, "不能移除自己");
                            } else {
                                // 群成员减去
                                int[] memberIds = new int[1];
                                memberIds[0] = memberId;
                                mIecIm.clusterMemberManageReq(fimaryId, MEMBER_DEL, memberIds);
                            }
                        } else {
                            changeToInfo(arrayAvatarTotal.get(position).getUserId());
                        }
                    }
                } else {
                    changeToInfo(arrayAvatarTotal.get(position).getUserId());
                }
            }
        });
    }

    /**
     * 查询本地是否是好友，跳转到对应的资料页
     * 
     * @param userId
     */
    private void changeToInfo(int userId) {
        // Looks the user up in the local FriendsVo table by id. A match opens the friend profile
        // with the whole record; otherwise the stranger profile receives only the id. A database
        // error is only printed.
        try {
            bundle = new Bundle();

            FriendsVo friends = App.db.findById(FriendsVo.class, userId);
            if (ObjectUtil.isNotEmpty(friends)) {
                bundle.putSerializable("friendsVo", friends);
                Tools.changeActivity(this, InfoFriendsActivity.class, bundle);
            } else {
                bundle.putInt("userId", userId);
                Tools.changeActivity(this, InfoStrangerActivity.class, bundle);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches on resultCode rather than requestCode. ClusterLaunchActivity's selection arrives
        // under result code 2002 as a list of FriendsVo in "cluster_info_select".
        switch (resultCode) {
            case 2002:
                Bundle bundle = data.getExtras();
                if (ObjectUtil.isNotEmpty(bundle)) {
                    ArrayList<FriendsVo> arrayFriends = (ArrayList<FriendsVo>) bundle
                            .getSerializable("cluster_info_select");
                    int size = arrayFriends.size();
                    int[] memberIds = new int[size];
                    if (ObjectUtil.isNotEmpty(arrayFriends)) {
                        // Each selected friend becomes a ClusterMemberVo kept in arrayAddMember,
                        // and its id goes into memberIds at the same index.
                        arrayAddMember.clear();
                        for (int i = 0; i < size; i++) {// 添加群成员信息
                            FriendsVo friends = arrayFriends.get(i);
                            ClusterMemberVo cmv = new ClusterMemberVo();
                            cmv.setUserId(friends.getFriendId());
                            cmv.setNickName(friends.getName());
                            cmv.setHeadUrl(friends.getHeadUrl());
                            arrayAddMember.add(cmv);
                            memberIds[i] = friends.getFriendId();
                        }
                        // The flag is set before the request so that the CMD_CLUSTER_MANAGE reply
                        // takes the add branch.
                        isAddMember = true;
                        mIecIm.clusterMemberManageReq(fimaryId, MEMBER_ADD, memberIds);
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds arrayAvatarTotal from list and hands it to the adapter, so callers change
     * arrayAvatar and then call this to redraw. For admins the add tile and then the remove tile
     * are appended, keeping remove last as the grid click listener expects. isCutState switches
     * the adapter's remove mode.
     */
    private void setAdapterList(List<ClusterMemberVo> list, boolean isCutState) {
        arrayAvatarTotal.clear();
        arrayAvatarTotal.addAll(list);
        // 不是群管理员就不显示加减
        if (isAdmin) {
            arrayAvatarTotal.add(uivAdd);
            arrayAvatarTotal.add(uivCut);
        }
        adapterAvatar.setCutState(isCutState);
        adapterAvatar.setList(arrayAvatarTotal);
    }

    /**
     * Saves the receive switch: reuses the first CacheVo row of type 2 for this group or creates
     * one, then stores 1 when on and 0 when off.
     */
    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
        List<CacheVo> caches = DbIMUtils
                .findAll(Selector
                        .from(CacheVo.class)
                        .where(WhereBuilder.b("operate_id", "==", fimaryId))
                        .and(WhereBuilder.b("type", "==", 2)));
        CacheVo cache = null;
        if (!ObjectUtil.isNotEmpty(caches)) {
            cache = new CacheVo();
            cache.setType(2);
            cache.setOperateId(fimaryId);
        } else {
            cache = caches.get(0);
        }
        if (checkState) {
            cache.setIsReceive(1);
        } else {
            cache.setIsReceive(0);
        }
        DbIMUtils.saveOrUpdate(cache);
    }
}
