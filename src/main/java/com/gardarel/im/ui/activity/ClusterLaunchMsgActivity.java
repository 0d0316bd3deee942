/*
 * Composes one text message and sends it as a separate point-to-point message to each friend
 * passed in the launching intent's "cluster_info_select" extra, then records the send in the local
 * chat-history and session tables. onCreate sets up the message list and an Iecim handler before
 * reading the recipients, and refreshChatList appends both incoming single-chat acks and outgoing
 * text to that list. Voice, file, image, video and photo actions only show a notice, so text is
 * the only kind sent. A broadcast receiver registered in initView and unregistered in onDestroy
 * hides the keyboard when the home key closes system dialogs.
 */
package com.gardarel.im.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ChatListAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.CommomMsgSend;
import com.gardarel.im.widget.DropDownListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 群发消息
 */
@ContentView(R.layout.cluster_launch_msg_layout)
public class ClusterLaunchMsgActivity extends BaseActivity {
	@ViewInject(R.id.txtFSendSelect) private TextView txtFSendSelect;			//收件人选择
	@ViewInject(R.id.lsvChat) private DropDownListView lsvChat;             	//对话列表
	@ViewInject(R.id.txtFSendAdd) private TextView txtFSendAdd;							//添加按钮
	@ViewInject(R.id.comMsgSend) private CommomMsgSend commonMsgSend;			//消息发送面板
	private ChatListAdapter adapter;
	private Iecim mIecIm;
	/**
	 * Recipients read from the launching intent; stays null when the intent has no extras, and
	 * then sending only echoes the message into the local list.
	 */
	private ArrayList<FriendsVo> arraySelect = null;
	/**
	 * Backing list handed to the adapter through setList, so refreshChatList only appends here and
	 * then notifies the adapter.
	 */
	private List<MessageVo> mList = new ArrayList<MessageVo>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "群发消息", null, 0);
		initChat();
		bindEvent();
		bundle = getIntent().getExtras();
		if(ObjectUtil.isNotEmpty(bundle)){
			arraySelect = (ArrayList<FriendsVo>)bundle.getSerializable("cluster_info_select");
		}
		initView();
		bindEvent();
	}
	
	private void initView(){
		
		//注册广播，监听用户点击home键
		receiverHome = new HomeKeyEventBroadCastReceiver();
		registerReceiver(receiverHome, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		StringBuilder builder = new StringBuilder();
		if(ObjectUtil.isNotEmpty(arraySelect)){
			for (FriendsVo friendsVo : arraySelect) {
				builder.append(friendsVo.getName()+ "，");
			}
			// Each name is followed by a full-width comma and the last character is dropped, e.g.
			// names A and B give "A，B".
			txtFSendSelect.setText(builder.toString().subSequence(0, builder.toString().length()-1));
		}
		txtFSendAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonMsgSend.hideKeyBoard(ClusterLaunchMsgActivity.this);
				finish();
			}
		});
	}
	
	private void initChat(){
		adapter = new ChatListAdapter(this,0);
		lsvChat.setAdapter(adapter);
		adapter.setList(mList);
		mIecIm = IecimManager.getInstance();
		
		// Reacts only to single-chat online acks: the payload's JSON data is parsed into a
		// MessageVo, marked as incoming and appended to the list.
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				switch (msg.what) {
					case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
						if(ObjectUtil.isNotEmpty(bundle)){
							ReceiveData receiveData = (ReceiveData) bundle.getSerializable("receiveData");
							if(ObjectUtil.isNotEmpty(receiveData)){
								MessageVo msgVo = JsonTools.getObject(receiveData.getData(), MessageVo.class);
								if(ObjectUtil.isNotEmpty(msgVo)){
									msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_IN);
								}
								// Called even when parsing gave no object; refreshChatList then
								// only re-notifies the adapter and scrolls.
								refreshChatList(msgVo);
							}
						}
						break;
				}
				return false;
			}
		});
		// Passes this class along with the handler to the shared Iecim instance so its acks reach
		// handleMessage above.
		mIecIm.registerHandler(handler, getClass());
	}
	
	/**
	 * 刷新聊天列表
	 * @param msg
	 */
	private void refreshChatList(MessageVo msg){
		if(ObjectUtil.isNotEmpty(msg)){
			mList.add(msg);
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest entry; with an empty list this passes -1.
		lsvChat.setSelection(mList.size()-1);
	}
	
	@Override
	public void bindEvent() {
		//消息发送
		commonMsgSend.setOnSendMsgClick(new CommomMsgSend.OnSendMsgClick() {
			@Override
			public void sendMsgClick(String content) {
				
				//当前登录用户
				if(!ObjectUtil.isNotEmpty(App.getLoginUser())){
					Tools.openToastLong(ClusterLaunchMsgActivity.this, getResources().getString(R.string.user_error));
					return;
				}
				
				if(ObjectUtil.isNotEmpty(content)){			//非空
					
					// Content made only of spaces is rejected, but blank content that contains a
					// newline passes this check and is sent.
					if(content.trim().isEmpty() && content.indexOf("\n") == -1){
						Tools.openToastLong(ClusterLaunchMsgActivity.this, "输入的内容不能为空!");
						return;
					}
					
					MessageVo message = new MessageVo();
					message.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
					message.setData_type(MsgDataType.IM_MSG_TEXT);
					message.setMsg_data(content);
					message.setSend_time(new Date().getTime());
					// The outgoing copy is shown before any network send, so it appears even when
					// there are no recipients.
					refreshChatList(message);
					
					StringBuffer ids = new StringBuffer();
					if(ObjectUtil.isNotEmpty(arraySelect)){
						for (FriendsVo friendVo : arraySelect) {
							// One sendP2PMsg per recipient from the logged-in user, so n
							// recipients give n messages; their friend ids are collected
							// comma-separated for the history record.
							mIecIm.sendP2PMsg(App.getLoginUser().getUserId(), App.getLoginUser().getNickName(), friendVo.getFriendId(), friendVo.getNickName(), content);
							ids.append(friendVo.getFriendId()+",");
						}
						Tools.openToastShort(ClusterLaunchMsgActivity.this, R.string.group_send_sucess);
						commonMsgSend.hideKeyBoard(ClusterLaunchMsgActivity.this);
						// finish() only ends the activity after this callback returns, so the
						// history and session rows below are still written.
						finish();
					}
					// 没有收件人时没有发送，也不写记录
					if(ids.length() == 0){
						return;
					}
					
					// Drops the trailing comma, e.g. friend ids 12 and 34 give "12,34".
					String idsStr = ids.toString().substring(0,ids.length()-1);
					LogUtils.s("ids---------------->"+idsStr);
					
					//插入聊天记录
					ChatHistoryVo chv = new ChatHistoryVo();
					// The comma-joined recipient ids together with the content identify this
					// history row when it is read back below.
					chv.setMsgIdentify(idsStr);
					chv.setMsgClass(2);
					chv.setContent(content);
					chv.setMsgType(MsgDataType.IM_MSG_TEXT);
					chv.setSendDate(System.currentTimeMillis());
					DbIMUtils.saveOrUpdate(chv);
					
					//查询出存入的聊天信息
					ChatHistoryVo chv2 = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", idsStr).and("content", "=", content).orderBy("id", true));
					
					//更新会话表
					SessionVo sv = new SessionVo();
					sv.setType(2);	//发件
					sv.setUpdate_date(System.currentTimeMillis());
					sv.setMsgId(chv2.getMsgId());
					DbIMUtils.saveOrUpdate(sv);
				}
			}
		});
		
		//发送语音消息
		commonMsgSend.setNoVoice(true);
		commonMsgSend.setOnSendVoiceClick(new CommomMsgSend.OnSendVoiceClick() {
			@Override
			public void sendVoiceClick(String voicePath, int recordTime) {
				// Only text is sent to several recipients; this action just shows a notice and
				// sends nothing.
				Tools.openToastLong(ClusterLaunchMsgActivity.this, R.string.group_send_text);
			}
		});
		
		//扩展文件
		commonMsgSend.setOnAddFileClick(new CommomMsgSend.OnAddFileClick() {
			@Override
			public void addFileClick() {
				Tools.openToastLong(ClusterLaunchMsgActivity.this, R.string.group_send_text);
			}
		});
		
		//扩展相册
		commonMsgSend.setOnAddImgClick(new CommomMsgSend.OnAddImgClick() {
			@Override
			public void addImgClick() {
				Tools.openToastLong(ClusterLaunchMsgActivity.this, R.string.group_send_text);
			}
		});
		
		//视频消息发送
		commonMsgSend.setOnAddVideoClick(new CommomMsgSend.OnAddVideoClick() {
			@Override
			public void addVideoClick() {
				Tools.openToastLong(ClusterLaunchMsgActivity.this, R.string.group_send_text);
			}
		});
		
		//拍照消息发送
		commonMsgSend.setOnTakePhotoClick(new CommomMsgSend.OnTakePhotoClick() {
			@Override
			public void takePhotoClick() {
				Tools.openToastLong(ClusterLaunchMsgActivity.this, R.string.group_send_text);
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		//返回
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commonMsgSend.hideKeyBoard(ClusterLaunchMsgActivity.this);
				finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
			// The home key is consumed after hiding the keyboard; every other key gets the default
			// handling.
			case KeyEvent.KEYCODE_HOME:						//1.HOME键
				commonMsgSend.hideKeyBoard(this);
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in initView.
		unregisterReceiver(receiverHome);
	}
	
	HomeKeyEventBroadCastReceiver receiverHome;
	/**
	 * Listens for system dialogs closing: a short home press (reason "homekey") hides the
	 * keyboard, a long press (reason "recentapps") is only logged, and a null or other reason is
	 * ignored.
	 */
	class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
		static final String SYSTEM_REASON = "reason";
		static final String SYSTEM_HOME_KEY = "homekey";//home key
		static final String SYSTEM_RECENT_APPS = "recentapps";//long home key

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = intent.getStringExtra(SYSTEM_REASON);
				if (reason != null) {

					if (reason.equals(SYSTEM_HOME_KEY)) {
						//short home key
						commonMsgSend.hideKeyBoard(ClusterLaunchMsgActivity.this);
						Log.e(SYSTEM_HOME_KEY, "home键被点击");
					} else if (reason.equals(SYSTEM_RECENT_APPS)) {
						// long home key
						Log.e(SYSTEM_HOME_KEY, "长按home键");
					}

				}

			}

		}

	};
}
