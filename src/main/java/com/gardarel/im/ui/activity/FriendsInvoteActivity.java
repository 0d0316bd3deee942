/*
 * Shows stored friend invitations with the newest first and lets the user accept or reject them.
 * Accepting through the adapter's confirm callback, or rejecting through a long press and then the
 * dialog, stores the row in position and the choice in operate, and then sends friendsManageReq.
 * The CMD_ADD_FRIENDS_ACK reply is applied to whatever those two fields hold, so it updates the
 * row that was acted on last. On success the row is saved with new info, action and time. An
 * accept also sends friendsOperateReq and asks the bound IecimService to reload friend groups. The
 * reply's own data is then saved as an invitation.
 */
package com.gardarel.im.ui.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.FriendInvoteAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友邀请界面
 */
@ContentView(R.layout.friends_invote_layout)
public class FriendsInvoteActivity extends BaseActivity {

	@ViewInject(R.id.lsvInvote)
	private ListView lsvInvote;

	// 适配器
	private FriendInvoteAdapter adapter;
	/**
	 * Rows shown by the adapter and indexed by the position field; initData replaces the list on
	 * every resume.
	 */
	private List<FriendInvoteVo> arrayInvote;

	/** ECim接口 */
	private Iecim mIecim;
	
	/**
	 * Set when the service binding connects and cleared on disconnect; it is null-checked before
	 * use.
	 */
	private IecimService serviceBinder;
	
	/**
	 * 1 means accept and 2 means reject; it is set before each request and read by the ack handler
	 * to choose the update.
	 */
	private int operate = 0;
	private int position = 0;

	private ServiceConnection mConnection = new ServiceConnection() {  
        public void onServiceConnected(ComponentName className, IBinder service) {  
            serviceBinder = ((IecimService.MyBinder) service).getService();
        }  
   
        public void onServiceDisconnected(ComponentName className) {  
        	serviceBinder = null;
        }  
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCustomerTitle(true, true, "新的朋友", null, R.drawable.icon_add);

		mIecim = IecimManager.getInstance();
		mIecim.registerHandler(handler, this.getClass());

		initView();
		initHandler();
		bindEvent();
		
		Intent bindIntent = new Intent(this, IecimService.class);
		// BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
		// onDestroy.
		bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private void initData() {
		// In xUtils, orderBy(column, true) sorts in descending order, so the newest create_date
		// comes first. The adapter always receives a list, with an empty one used in place of a
		// null result.
		arrayInvote = DbIMUtils.findAll(Selector.from(FriendInvoteVo.class).orderBy("create_date" , true));
		// adapter绑定
		if (ObjectUtil.isNotEmpty(adapter)) {
			if (!ObjectUtil.isNotEmpty(arrayInvote)) {
				arrayInvote = new ArrayList<FriendInvoteVo>();
			}
			adapter.setList(arrayInvote);
		}
	}
	
	/**
	 * True only between onResume and onStop; acks that arrive outside that window are dropped.
	 */
	boolean isCurrent = false;
	
	@Override
	public void onResume() {
		super.onResume();
		
		isCurrent = true;
		
		// Reloading here shows invitations that were saved while another screen was on top.
		initData();
	}

	private void initView() {

		adapter = new FriendInvoteAdapter(this);
		lsvInvote.setAdapter(adapter);
	}

	@Override
	public void bindEvent() {

		adapter.setOnItemClickListener(new FriendInvoteAdapter.OnItemClickListener() {
			@Override
			public void onConfirm(int position, int operate) {
				String msg = "";
				// operate is fixed at 1 here; the callback's own operate argument is only logged.
				FriendsInvoteActivity.this.operate = 1;
				FriendsInvoteActivity.this.position = position;
				if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
					Tools.openToastLong(FriendsInvoteActivity.this,
							FriendsInvoteActivity.this.getResources().getString(R.string.user_error));
				} else {
					// Accept passes 1 as the fourth argument, and the reject path passes 2,
					// matching the operate codes.
					mIecim.friendsManageReq(App.getLoginUser().getUserId(), arrayInvote.get(position).getTo_id(), 0, 1,
							0, "同意添加对方为好友");
					LogUtils.s("operate-------------------->" + "position:" + position + " , " + "state" + operate
							+ msg);
				}
			}
		});

		lsvInvote.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> argAdapter, View view, int position, long arg3) {
				FriendsInvoteActivity.this.position = position;
				FriendInvoteVo fiv = arrayInvote.get(position);
				// action 0等待验证，1同意添加，2拒绝添加
				if (fiv.getAction() == 0) {
					FriendsInvoteActivity.this.operate = 2;
					showDialog(fiv.getNickname(), "拒绝");
				}

				return false;
			}
		});

		// 右上角添加按钮
		setOnRightBtnClick(new RightBtnOnClick() {
			@Override
			public void onRightClick() {
				Tools.changeActivity(FriendsInvoteActivity.this, FriendAddActivity.class, null);
			}
		});
	}

	AlertDialog dialog = null;

	private void showDialog(String title, String item) {
		View view = LayoutInflater.from(this).inflate(R.layout.alert_item, null);

		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		TextView txtItem = (TextView) view.findViewById(R.id.txtItem);

		txtTitle.setText(title);
		txtItem.setText(item);

		txtItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
					Tools.openToastLong(FriendsInvoteActivity.this,
							FriendsInvoteActivity.this.getResources().getString(R.string.user_error));
				} else {
					// Uses the position field that the long press set just before the dialog
					// opened.
					mIecim.friendsManageReq(App.getLoginUser().getUserId(), arrayInvote.get(position).getTo_id(), 0, 2,
							0, "拒绝添加对方为好友");
				}
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.create();

		dialog = builder.show();
		dialog.setCanceledOnTouchOutside(true);
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// 从msg中获取接收到的数据
				Bundle bundle = msg.getData();
				ReceiveData receiveData = null;
				if (ObjectUtil.isNotEmpty(bundle)) {
					// 从bundle中获取并进行转换
					receiveData = (ReceiveData) bundle.getSerializable("receiveData");
				}
				switch (msg.what) {
				// 好友操作请求返回
				case IecimAckCmd.CMD_ADD_FRIENDS_ACK:
					// A non-zero ret leaves the row and the database unchanged.
					if (ObjectUtil.isNotEmpty(receiveData) && isCurrent) {
						int ret = receiveData.getRet();
						if (ret == 0) {
							LogUtils.e("tyl:1->" + arrayInvote.size() + ",2->" + position);
							FriendInvoteVo fiv = arrayInvote.get(position);
							if (operate == 1) {
								fiv.setInfo("您已同意对方的请求");
								fiv.setAction(1);
								fiv.setCreateDate(System.currentTimeMillis());
								DbIMUtils.saveOrUpdate(fiv);//持久化好友邀请

								if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
									Tools.openToastLong(FriendsInvoteActivity.this,
											FriendsInvoteActivity.this.getResources().getString(R.string.user_error));
									// Leaving the switch here skips the adapter refresh and the
									// reply sync, although the accepted row was already saved
									// above.
									break;
								}
								mIecim.friendsOperateReq(App.getLoginUser().getUserId(),
										arrayInvote.get(position).getTo_id(), 0, 0);
								// 重新获取好友分组列表
								if (ObjectUtil.isNotEmpty(serviceBinder)) {
									serviceBinder.getFriGroupList();
								}
							} else if (operate == 2) {
								fiv.setInfo("您已拒绝对方的请求");
								fiv.setAction(2);
								fiv.setCreateDate(System.currentTimeMillis());
								DbIMUtils.saveOrUpdate(fiv);//持久化好友邀请
							}
							adapter.setList(arrayInvote);//更新UI
							
							// The reply data is stored as an invitation. When its from_id differs
							// from the logged-in user's id, to_id is set to from_id so that it
							// names the other party; for example, with user 5 and from_id 9, to_id
							// becomes 9.
							FriendInvoteVo friendInvoteVo =	JsonTools.getObject(receiveData.getData(), FriendInvoteVo.class);//同步到邀请列表
							if(ObjectUtil.isNotEmpty(friendInvoteVo)){
								Integer formId = friendInvoteVo.getFrom_id();
								if(ObjectUtil.isNotEmpty(formId)){
									if(App.getLoginUser().getUserId() != formId){
										friendInvoteVo.setTo_id(formId);
									}
								}
								friendInvoteVo.setCreateDate(System.currentTimeMillis());
								DbIMUtils.saveOrUpdate(friendInvoteVo);
							}
						}
					}
					break;
				default:
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		isCurrent = false;
	}
	
	@Override
	public void onDestroy() {
		// The service is unbound before the superclass tears down the activity.
		unbindService(mConnection);
		super.onDestroy();
	}
}
