/*
 * Searches work groups and users by a name fragment, shows the paged results in a drop-down list,
 * and lets the user ask to join a group or add a user as a friend. A search click resets paging
 * and calls deafultRequest, which sends the query through the shared Iecim instance. Replies come
 * back on the handler registered in initView, which appends each page to listCoTotal, while join
 * and friend replies mark the row at the stored position as added. onCreate must build the handler
 * before initView registers it, and initView must create the adapter before bindEvent sets its
 * listener.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.MyCoSearchAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.CoSearchVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.DropDownListView;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：我的工作组搜索模块
 */
@ContentView(R.layout.my_co_search_layout)
public class MyCoSearchActivity extends BaseActivity{

	@ViewInject(R.id.edtSearch)
	private EditText edtSearch;
	
	@ViewInject(R.id.imgbtnSearch)
	private ImageButton imgbtnSearch;
	
	@ViewInject(R.id.txtSearchCancel)
	private TextView txtSearchCancel;
	
	@ViewInject(R.id.lsvCoSearch)
	private DropDownListView lsvCoSearch;
	
	@ViewInject(R.id.linearbottom)
	private LinearLayout linearbottom;
	private MyCoSearchAdapter adapterCoSearch;
	private Iecim mIecIm;
	/**
	 * Every page received since the last new search collects here; the adapter and the add
	 * callbacks both index into it.
	 */
	private List<CoSearchVo> listCoTotal = new ArrayList<CoSearchVo>();
	/**
	 * Never updated in this class, so it caps paging at 100 results.
	 */
	private int total = 100;
	private int page = 1;
	private String searchName = ""; // 搜索条件
	/** 当前操作类型 */
	private String mCurRefresh;
	private static final int PAGE_NUM = 10;
	/**
	 * Row index of the last add click; add replies update this row, so with two adds in flight the
	 * later click's row is the one marked.
	 */
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHandler();
		initView();
		bindEvent();
	}
	
	/**
	 * Requests the current page unless it would start past total: with total 100 and PAGE_NUM 10,
	 * page 11 gives (11-1)*10 = 100 >= 100, so the user is asked to refine the query and the list
	 * is redrawn without new items.
	 */
	private void deafultRequest(){
		if((page-1)*PAGE_NUM >= total){
			Tools.openToastLong(this,"请输入更精确的查询条件");
			lsvCoSearch.showListView(mCurRefresh, adapterCoSearch, listCoTotal, null, total);
		}else{
			// The login check guards only the sending branch; without a user no query goes out.
			if(!ObjectUtil.isNotEmpty(App.getLoginUser())){
				Tools.openToastLong(MyCoSearchActivity.this,getResources().getString(R.string.user_error));
				return;
			}
			
			// 请求工作组搜索
			mIecIm.queryCoworkerGroupReq(App.getLoginUser().getUserId(),searchName,page,PAGE_NUM);
		}
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// Every reply closes the loading dialog opened by a search click, whatever its
				// command.
				closeLoadingDialog();
				ReceiveData receiveData = null;
				Bundle data = msg.getData();
				if(ObjectUtil.isNotEmpty(data)){
					receiveData = (ReceiveData)data.getSerializable("receiveData");
				}
				switch(msg.what){
					case IecimAckCmd.CMD_COWORKER_QUERY: // 工作组搜索返回
						// A reply without data leaves the list as it was.
						if(!ObjectUtil.isNotEmpty(receiveData.getData())) return false;
						// Results sit under the WorkGroupInfo key; a missing key hands an empty
						// string to the list parser.
						String cloworkers = JsonTools.getString(receiveData.getData(),"WorkGroupInfo","");	
						List<CoSearchVo> listCo = JsonTools.getListObject(cloworkers, CoSearchVo.class);
						// New items are appended rather than replacing, so bottom loads extend the
						// list; a new search clears it first.
						listCoTotal.addAll(listCo);
						lsvCoSearch.showListView(mCurRefresh, adapterCoSearch, listCoTotal, listCo, total);
					break;
					case IecimAckCmd.CMD_COWORKER_ADD: // 添加工作组返回
						if(receiveData.getRet() == 0){
							Tools.openToastLong(MyCoSearchActivity.this, "添加工作组成功!");
							// Setting isAdd to 1 also stops onConfirm from sending again for this
							// row, since it acts only on isAdd 2.
							CoSearchVo csv = listCoTotal.get(position);
							csv.setIsAdd(1);
							listCoTotal.set(position, csv);
							adapterCoSearch.setList(listCoTotal);
						}else {
							Tools.openToastLong(MyCoSearchActivity.this, "添加工作组失败!");
						}
					break;
					case IecimAckCmd.CMD_ADD_FRIENDS_ACK: // 请求添加好友
						if(ObjectUtil.isNotEmpty(receiveData)){
							if(receiveData.getRet() == 0){
								Tools.openToastShort(MyCoSearchActivity.this, "申请发送成功，等待对方审核");
								CoSearchVo csv = listCoTotal.get(position);
								csv.setIsAdd(1);
								listCoTotal.set(position, csv);
								adapterCoSearch.setList(listCoTotal);
							}else {
								Tools.openToastLong(MyCoSearchActivity.this, "添加失败");
							}
						}
					break;
				}
				return false;
			}
		});
	}

	@Override
	public void bindEvent() {
		adapterCoSearch.setOnItemClickListener(new MyCoSearchAdapter.OnItemClickListener() {
			
			@Override
			public void onConfirm(int position,int operate) {
				MyCoSearchActivity.this.position = position;
				Long id = listCoTotal.get(position).getId();
				int type = listCoTotal.get(position).getType(); // type:1:工作组2：用户
				int isAdd = listCoTotal.get(position).getIsAdd();
				// Only rows with isAdd 2 send a request; type 1 asks to join the group, and type 2
				// sends a friend request with the id passed through its decimal string to an int,
				// so it must fit the int range or parseInt throws.
				if(isAdd == 2){
					if(type == 1) // 请求添加工作组
						mIecIm.addCoworkerGroupReq(App.getLoginUser().getUserId(), id);
					else if(type == 2) // 请求添加好友
						mIecIm.friendsManageReq(App.getLoginUser().getUserId(),Integer.parseInt(id.toString()), 0, 0, 0, "申请加为好友");
				}
			}
		});
		
		// 设置下拉样式
		lsvCoSearch.setDropDownStyle(false);	
		// 设置拉到底事件
		lsvCoSearch.setOnBottomStyle(true);
		// 设置到底自动加载
		lsvCoSearch.setAutoLoadOnBottom(true);
		lsvCoSearch.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			
			@Override
			public void onDropDown() {
				// Pull-down reloads from page 1 in refresh mode "1"; listCoTotal is not cleared
				// here.
				page = 1;
				mCurRefresh = "1";
				deafultRequest();
			}
		});
		
		lsvCoSearch.setOnBottomListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Moves to the next page in refresh mode "2"; deafultRequest decides whether it is
				// sent.
				page ++;
				mCurRefresh = "2";
				deafultRequest();
			}
		});
		
	}
	
	@OnClick({R.id.txtSearchCancel,R.id.imgbtnSearch})
	public void bindEvent(View view){
		switch(view.getId()){
			case R.id.txtSearchCancel: // 取消搜索
				finish();
			break;
			case R.id.imgbtnSearch: // 搜索 
				// Only plain spaces are removed, anywhere in the text; for example " ab c "
				// becomes "abc", and the 9-character limit applies after removal.
				searchName = edtSearch.getText().toString().replace(" ", "");
				if(ObjectUtil.isNotEmpty(searchName)){
					if(searchName.length()<=9){
						showLoadingDialog();
						if(!ObjectUtil.isNotEmpty(lsvCoSearch.getAdapter()))
							lsvCoSearch.setAdapter(adapterCoSearch);
						page = 1;
						mCurRefresh = "3";
						// Clearing before the request keeps the previous query's results from
						// mixing with the new ones.
						listCoTotal.clear();
						adapterCoSearch.setList(listCoTotal);
						deafultRequest();
						
					}else{
						Tools.openToastLong(MyCoSearchActivity.this,"搜索条件不能大于9个字符");
					}
				}else { // 弹出提醒
					Tools.openToastLong(MyCoSearchActivity.this,"请输入搜索内容");
				}
			break;
		}
	}

	private void initView() {
		// The handler is registered under this class, so initHandler must already have run.
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, this.getClass());
		adapterCoSearch = new MyCoSearchAdapter(this);
		edtSearch.setHint("部门名称/姓名");
	}

}
