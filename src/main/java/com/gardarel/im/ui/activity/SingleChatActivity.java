/*
 * Runs a one-to-one chat screen. It first resolves the chat partner from the launching extras: a
 * serialized friend object, else a username looked up in the local temporary-contact table, else a
 * server request whose reply arrives in the Handler. From the partner it builds a "myId|friendId"
 * session key and loads that session's history into the list ten messages at a time. Incoming
 * packets reach the Handler that init registers with the messaging manager. Incoming messages from
 * the partner and every outgoing text, voice, image, video or file message pass through
 * refreshChatList, which appends to the shared mList, scrolls and stores the message. The static
 * friendsVo holds the partner, and the send paths and activity results do nothing until it is set.
 */
package com.gardarel.im.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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
import com.gardarel.im.model.FileVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.MsgDataType;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.FileSizeUtil;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.CommomMsgSend;
import com.gardarel.im.widget.DropDownListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 单聊界面
 *
 */
@ContentView(R.layout.single_chat_layout)
public class SingleChatActivity extends BaseActivity {
	/**
	 * Request codes for the picker, camera and settings screens, matched in onActivityResult; they
	 * must stay distinct from each other.
	 */
	private static final int	IMG_REQUEST	= 1000;
	private static final int	FILE_REQUEST	= 1001;
	private static final int	VIDEO_REQUEST	= 1002;
	private static final int	TAKE_PHOTO_REQUEST	= 1003;
	private static final int	CHAT_SETTINGS_REQUEST	= 1004;
	@ViewInject(R.id.comMsgSend)
	private CommomMsgSend commonMsgSend;
	/**聊天列表*/
	@ViewInject(R.id.lsvChat)
	private DropDownListView lsvChat;

	private ChatListAdapter adapter;
	/**
	 * Shared with the adapter: older history pages are inserted at index 0 and new messages are
	 * appended, so the last element is the newest.
	 */
	private List<MessageVo> mList = new ArrayList<MessageVo>();
	private Iecim mIecIm;
	/**
	 * Stored session record for msgIdentity; its send date bounds every history query. While it is
	 * null, pulling down only stops the refresh indicator.
	 */
	private ChatHistoryVo recentChat;
	/**聊天对象*/
	public static FriendsVo	friendsVo	= null;
	private final String TAKE_PHOTO_DIR = IConstant.DISKCACHE + "/image/";
	/**
	 * Set just before the camera starts and read back in onActivityResult to rebuild the photo's
	 * path.
	 */
	private String TAKE_PHOTO_FILENAME = "";
	/**设置*/
	@ViewInject(R.id.txtRight)
	private TextView txtRight;

	HomeKeyEventBroadCastReceiver receiverHome;
	/**聊天记录页数*/
	private int page=1;
	/**单聊标识  fromid|toid*/
	private String msgIdentity = "";
	
	/**
	 * Set from the "my_service" extra; the value 1 hides the settings button in
	 * onWindowFocusChanged.
	 */
	private int formMyService = 0;
	private String friUserName= "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first, because the server lookup below calls mIecIm, which init assigns.
		init();
		bindEvent();
		Bundle bundle = getIntent().getExtras();
		if(ObjectUtil.isNotEmpty(bundle)) {
			this.formMyService = bundle.getInt("my_service", 0);
			friUserName = bundle.getString("friUserName");
			// Cleared so that a launch without a friend object leaves the partner unset instead of
			// keeping one from an earlier chat.
			friendsVo =null;
			friendsVo = (FriendsVo)bundle.getSerializable("friendsVo");
			LogUtils.i(SingleChatActivity.class,"进入单聊页面,单聊对象:"+friUserName);
			if(ObjectUtil.isNotEmpty(friendsVo)) {
				setFriendTitle(friendsVo);
				// Session key; for example, user 12 chatting with friend 34 gives "12|34".
				msgIdentity = App.getLoginUser().getUserId() +"|"+friendsVo.getFriendId();
				initChatList();
			} else if(ObjectUtil.isNotEmpty(friUserName)){
				//优先从本地联系人列表查找
				FriendsTmpVo tmp =  DbIMUtils.findFirst(Selector.from(FriendsTmpVo.class).where("username","=",friUserName));
				if(ObjectUtil.isNotEmpty(tmp)) {
					// Converts the temporary contact by writing it to JSON and parsing that as a
					// FriendsVo, so only the fields whose JSON names match are carried over.
					String json = JsonTools.createJsonString(tmp);
					friendsVo = JsonTools.getObject(json, FriendsVo.class);
					if(ObjectUtil.isNotEmpty(friendsVo)) {
						setFriendTitle(friendsVo);
						msgIdentity = App.getLoginUser().getUserId() +"|"+friendsVo.getFriendId();
						initChatList();
					}
					//未找到联系人list中查找不到，只能请求服务器
				}else {
					// The title stays empty until the reply is handled in the CMD_USERMSG_ACK
					// branch.
					setCustomerTitle(true, true, "", null, R.drawable.icon_chat_setting);
					mIecIm.getFriInfoByUserName(friUserName);
				} 
				
				
			}
		}
		
	    
	}
	
	/**
	 * 设置好主题头
	 * @param friend
	 */
	private void setFriendTitle(FriendsVo friend) {
		String title = friend.getAliasName();
		// The alias is preferred, and an empty alias falls back to the nickname.
		if(!ObjectUtil.isNotEmpty(title)) title = friend.getNickName();
		setCustomerTitle(true, true, title, null, R.drawable.icon_chat_setting);
		
	}
	/**
	 * 初始化聊天列表
	 */
	private void initChatList() {
		// A new adapter is created on every call, so a second call rebinds the list to mList.
		adapter = new ChatListAdapter(this,0);
		lsvChat.setAdapter(adapter);
		//查询本次会话记录
		recentChat = ChatMsgUtil.getRecentChatHisChat(0,msgIdentity);
		if(ObjectUtil.isNotEmpty(recentChat)) {
			//聊天记录
			List<MessageVo> list = ChatMsgUtil.findSingleChatList(msgIdentity,recentChat.getSendDate(),page,10);
			if(ObjectUtil.isNotEmpty(list)) mList.addAll(0,list);
		} else {
			// With no stored session, for example after the history was cleared, the list is
			// emptied.
			mList.clear();
		}
		adapter.setList(mList);
		// Selecting position size() scrolls to the bottom so the newest message shows.
		if(ObjectUtil.isNotEmpty(mList))lsvChat.setSelection(mList.size());
		//设置该聊天的未读为0
		if(ObjectUtil.isNotEmpty(friendsVo)) ChatMsgUtil.updateSessionReadStatus(friendsVo.getFriendId(),0);
	}

	private void init() {
		lsvChat.setDropDownStyle(true);//开启下拉刷新
		mIecIm = IecimManager.getInstance();
		// The callback runs on the thread that created the Handler, the main thread here, because
		// init is called from onCreate.
		handler =new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Any exception while handling a message is printed and that message is ignored.
				try {
					// Each message carries its payload as a serialized ReceiveData under
					// "receiveData". Any exception in the branches below, including one caused by
					// a missing payload, is caught at the end.
					ReceiveData receiveData = (ReceiveData)msg.getData().getSerializable("receiveData");
					switch(msg.what) {
					case IecimAckCmd.CMD_SINGLE_ONLINE_ACK:
						// 好友信息（1603）到达之前不收消息，由 RevDataThread 保存
						if(ObjectUtil.isNotEmpty(friendsVo) && !ChatMsgUtil.isFriInBlackList(friendsVo.getFriendId())){
							LogUtils.s("--------------aaaa-------------");
							if(ObjectUtil.isNotEmpty(receiveData)){
								MessageVo msgVo =JsonTools.getObject(receiveData.getData(), MessageVo.class);
								if(ObjectUtil.isNotEmpty(msgVo)) {
									// Marked as incoming so the adapter draws it on the partner's
									// side.
									msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_IN);
									//对消息进行格式化
									ChatMsgUtil.formatMsgData(msgVo);
								} else {
									break;
								}
								// 别人发来的消息不进本聊天，存为未读
								if(msgVo.getFrom_id()!=friendsVo.getFriendId()) {
									// A message from anyone other than the partner is stored
									// through saveChatHis and not added to this list.
									ChatMsgUtil.saveChatHis(receiveData, false);
									break;
								}

								//语音下载
								if(msgVo.getData_type()==MsgDataType.IM_MSG_AUDIO) {
									LogUtils.s("--------------语音下载？-------------");
									// Voice messages are added to the list only from the download
									// callback, not at once like the other types.
									ChatMsgUtil.downLoad(msgVo, 0, true,new ChatMsgUtil.OnDownLoadSuccess() {
										@Override
										public void downLoadSuccess(MessageVo msgVo) {
											LogUtils.s("--------------下载完成刷新-------------"+msgVo.getAttaLocUrl());
											refreshChatList(msgVo);
										}
									});
								}else{
									refreshChatList(msgVo);
								}
							}
						}
						break;
					case IecimAckCmd.CMD_USERMSG_ACK:
						//获取好友信息
						if(receiveData.getRet()==0) {
							String friResult =receiveData.getData();
							if(ObjectUtil.isNotEmpty(friResult)) {
								UserInfoVo usrInfo = JsonTools.getObject(friResult, UserInfoVo.class);
								if(ObjectUtil.isNotEmpty(usrInfo)) {
									//更新临时联系人列表
									DbIMUtils.savaFriendVoTmp(usrInfo);
									//更新此聊天会话的聊天记录
									friendsVo = new FriendsVo();
									friendsVo.setUserName(usrInfo.getUserName());
									friendsVo.setFriendId(usrInfo.getUserId());
									friendsVo.setAliasName(usrInfo.getAliasName());
									friendsVo.setNickName(usrInfo.getNickName());
									friendsVo.setHeadUrl(usrInfo.getHeadUrl());
									msgIdentity = App.getLoginUser().getUserId() +"|"+friendsVo.getFriendId();
									//主题头
									if(ObjectUtil.isNotEmpty(txtTitle)) {
										String title = friendsVo.getAliasName();
										if(!ObjectUtil.isNotEmpty(title)) title = friendsVo.getNickName();
										txtTitle.setText(title);
									}
									//刷新聊天列表
									initChatList();
									
								}
							}	
						}
						break;
				}
				}catch(Exception e) {
					e.printStackTrace();
				}
			
				
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
		mIecIm.registerHandler(handler, this.getClass());
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		//我的服务  不允许设置聊天设置
		if(formMyService ==1) {
			txtRight.setVisibility(View.INVISIBLE);
		}
		//返回
		if (ObjectUtil.isNotEmpty(imgBack)) {
			imgBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the soft keyboard before finishing the screen.
					commonMsgSend.hideKeyBoard(SingleChatActivity.this);
					SingleChatActivity.this.finish();
				}
			});
		}
		
		// On each focus gain the title shows the alias, else the nickname.
		if (ObjectUtil.isNotEmpty(friendsVo)&&ObjectUtil.isNotEmpty(txtTitle)) {
			String title = friendsVo.getAliasName();
			if(!ObjectUtil.isNotEmpty(title)) title = friendsVo.getNickName();
			txtTitle.setText(title);

		} 
	}
	
	/**
	 * 更新并存储聊天列表下
	 */
	private void refreshChatList( MessageVo msg) {
		if(ObjectUtil.isNotEmpty(msg)) {
			mList.add(msg);
		} 
		// Notifies the adapter first, then scrolls to the last position.
		adapter.notifyDataSetChanged();
		lsvChat.setSelection(mList.size());
		int msgType = msg.getMsg_type();
		int dataType = msg.getData_type(); //1-文字,2-图片,3-声音,4-视频,5-普通文件', 
		//自己发送的非文本消息先上传附件，再保存到本地
		if(dataType!=MsgDataType.IM_MSG_TEXT&&msgType==ChatListAdapter.MSG_TYPE_OUT) {
			ChatMsgUtil.uploadFile(msg, new ChatMsgUtil.OnUpLoadSuccess() {
				@Override
				public void upLoadSuccess(MessageVo msgVo) {
					//发送单聊消息
					if(ObjectUtil.isNotEmpty(friendsVo))  mIecIm.sendP2PMsg(App.getLoginUser().getUserId(), App.getLoginUser().getNickName(), friendsVo.getFriendId(), friendsVo.getNickName() , msgVo.getMsg_data());
					//上传成功存储本地聊天记录

					ChatMsgUtil.formatMsgData(msgVo);
					ChatMsgUtil.saveChatHis(msgVo, 0,true);
				}
			});
		} else {
			//存储本地聊天记录
			ChatMsgUtil.saveChatHis(msg, 0,true);
		}
		
	}

	/**
	 * 绑定事件
	 */
	@Override
	public void bindEvent() {
		//home键监听
		receiverHome = new HomeKeyEventBroadCastReceiver();
		// The system broadcasts this action when it closes dialogs, for example on a Home press;
		// onDestroy unregisters the receiver.
		registerReceiver(receiverHome, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		setOnRightBtnClick(new RightBtnOnClick() {
			@Override
			public void onRightClick() {
				// Passes the current partner to the settings screen; its result returns under
				// CHAT_SETTINGS_REQUEST.
				bundle = new Bundle();
				bundle.putSerializable("friendsVo", friendsVo);
				Tools.changeActivityForResult(SingleChatActivity.this,SingleChatSettingActivity.class, bundle,CHAT_SETTINGS_REQUEST);
			}
		});

		lsvChat.setOnDropDownListener(new DropDownListView.OnDropDownListener() {
			@Override
			public void onDropDown() {
				if (ObjectUtil.isNotEmpty(recentChat)) {
					// The page is advanced before the query, and an empty result rolls it back.
					// For example, with page 2 loaded the pull asks for page 3, finds nothing and
					// returns to 2, so the next pull asks for page 3 again.
					page=page+1;
					List<MessageVo> list = ChatMsgUtil.findSingleChatList(msgIdentity, recentChat.getSendDate(), page, 10);
					if (ObjectUtil.isNotEmpty(list)) {
						mList.addAll(0, list);
						adapter.notifyDataSetChanged();
					} else {
						page = page-1;
					} 
					lsvChat.onDropDownComplete();
					// After older entries are inserted at the top, the list moves to position 1,
					// near those entries, instead of staying at the bottom.
					lsvChat.setSelection(1);
				} else {
					lsvChat.onDropDownComplete();
				}
			}
		});
		//发送语音
		commonMsgSend.setOnSendVoiceClick(new CommomMsgSend.OnSendVoiceClick() {
			
			@Override
			public void sendVoiceClick(String path,int duration) {
				// 好友信息（1603）到达之前不能发送
				if(ObjectUtil.isNotEmpty(path) && ObjectUtil.isNotEmpty(friendsVo)) {
					MessageVo msg = new MessageVo();
					msg.setFrom_id(App.getLoginUser().getUserId());
					msg.setTo_id(friendsVo.getFriendId());
					msg.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
					msg.setData_type(MsgDataType.IM_MSG_AUDIO);
					msg.setAttaLocUrl(path);
					msg.setDuration(duration);
					msg.setSize(FileSizeUtil.getFileSizeLong(path));
					// The name is the text after the last "/"; for example, "/rec/a.amr" gives
					// "a.amr".
					String fileName = path.substring(path.lastIndexOf("/")+1);
					msg.setName(fileName);
					msg.setSend_time(new Date().getTime());
					// 更新聊天界面
					refreshChatList(msg);
				}
				
				
			}
		});
		//发送消息
		commonMsgSend.setOnSendMsgClick(new CommomMsgSend.OnSendMsgClick() {
			@Override
			public void sendMsgClick(String msg) {
				if (ObjectUtil.isNotEmpty(msg) && ObjectUtil.isNotEmpty(friendsVo)) {
					MessageVo msgVo = new MessageVo();
					msgVo.setFrom_id(App.getLoginUser().getUserId());
					msgVo.setTo_id(friendsVo.getFriendId());
					msgVo.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
					msgVo.setData_type(MsgDataType.IM_MSG_TEXT);
					msgVo.setMsg_data(msg);
					// Input that trims to empty is rejected only if it has no newline. For
					// example, "  " shows the toast, while "\n" is still sent.
					if(msg.trim().isEmpty() && msg.indexOf("\n") == -1){
						Tools.openToastLong(SingleChatActivity.this,"输入的内容不能为空!");
					}else {
						Date date = new Date();
						msgVo.setSend_time(date.getTime());
						//日志提示
						LogUtils.i(SingleChatActivity.class, "发送消息时间"+date.getTime());
						//发送到聊天室
						if(ObjectUtil.isNotEmpty(friendsVo))  mIecIm.sendP2PMsg(App.getLoginUser().getUserId(), App.getLoginUser().getNickName(), friendsVo.getFriendId(), friendsVo.getNickName() , msg);
						// 更新聊天界面
						refreshChatList(msgVo);
					}
				}
			}
		});

		//发送图片
		commonMsgSend.setOnAddImgClick(new CommomMsgSend.OnAddImgClick() {
			@Override
			public void addImgClick() {
					Tools.changeActivityForResult(SingleChatActivity.this,SelectdImageActivity.class, null,IMG_REQUEST);
			}
		});
		commonMsgSend.setOnTakePhotoClick(new CommomMsgSend.OnTakePhotoClick() {
			@Override
			public void takePhotoClick() {
				// The photo name is built from the current date, and the field keeps it for
				// onActivityResult.
				TAKE_PHOTO_FILENAME = DateUtil.get14sDateStr(new Date()) + ".jpg"; //本地存储文件名;
				Intent intentCamera = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				//根据文件地址创建文件
				intentCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(TAKE_PHOTO_DIR, TAKE_PHOTO_FILENAME)));
				startActivityForResult(intentCamera, TAKE_PHOTO_REQUEST);
			}
		});

		//发送文件

		commonMsgSend.setOnAddFileClick(new CommomMsgSend.OnAddFileClick() {

			@Override
			public void addFileClick() {
					Tools.changeActivityForResult(SingleChatActivity.this,SelectdFileActivity.class, null,FILE_REQUEST);
			}
		});

		//发送视频

		commonMsgSend.setOnAddVideoClick(new CommomMsgSend.OnAddVideoClick() {

			@Override
			public void addVideoClick() {
				Tools.changeActivityForResult(SingleChatActivity.this,SelectdVideoActivity.class, null,VIDEO_REQUEST);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//用来接收回传值（好友信息到达之前不能发送）
		if (resultCode == RESULT_OK && ObjectUtil.isNotEmpty(friendsVo)) {
			Bundle bundle = null;
			if(ObjectUtil.isNotEmpty(data)) bundle = data.getExtras();

			switch (requestCode) {
			case CHAT_SETTINGS_REQUEST:
				//聊天设置页		
				if(ObjectUtil.isNotEmpty(data)){
					Bundle extras = data.getExtras();
					boolean hadClearHistory = extras.getBoolean("had_clear_history");
					// Reloads the list; when the settings screen reports the history was cleared,
					// the reload finds no stored session and the list is emptied.
					if(hadClearHistory) initChatList();
				}else{
					LogUtils.e("tyl:dataEmpty");
				}
				break;
			case IMG_REQUEST:
				//获取图片信息
				if(ObjectUtil.isNotEmpty(bundle)) {
					String imgPath = bundle.getString("imagePath");
					if(ObjectUtil.isNotEmpty(imgPath)) {
						MessageVo msg = new MessageVo();
						msg.setFrom_id(App.getLoginUser().getUserId());
						msg.setTo_id(friendsVo.getFriendId());
						msg.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
						msg.setData_type(MsgDataType.IM_MSG_IMAGE);
						msg.setAttaLocUrl(imgPath);
						msg.setName(FileUtils.getFileName(imgPath));
						msg.setSize(FileSizeUtil.getFileSizeLong(imgPath));
						msg.setSend_time(new Date().getTime());
						// 更新聊天界面
						refreshChatList(msg);
					}
				}
				break;

			case FILE_REQUEST:

				// 上传文件，并获取文件的图片地址
				ArrayList<FileVo> list = (ArrayList<FileVo>)bundle.getSerializable("fileList");
				if(ObjectUtil.isNotEmpty(data)) {
					int size = list.size();
					for(int i=0;i<size;i++) {
						FileVo fileVo = list.get(i);
						// 发送文件
						MessageVo msg = new MessageVo();
						msg.setFrom_id(App.getLoginUser().getUserId());
						msg.setTo_id(friendsVo.getFriendId());
						msg.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
						msg.setData_type(MsgDataType.IM_MSG_FILE);
						// The path is URI-decoded, so for example "%20" becomes a space.
						msg.setAttaLocUrl(Uri.decode(fileVo.getPath()));
						msg.setName(fileVo.getName());
						msg.setSize(fileVo.getSize());
						msg.setSend_time(new Date().getTime());
						// 更新聊天界面
						refreshChatList(msg);
					}								
				}

				break;

			case VIDEO_REQUEST:

				// 获取视频信息
				if(ObjectUtil.isNotEmpty(bundle)) {
					String videoPath = Uri.decode(bundle.getString("videoPath"));
					if(ObjectUtil.isNotEmpty(videoPath)) {
						MessageVo msg = new MessageVo();
						msg.setFrom_id(App.getLoginUser().getUserId());
						msg.setTo_id(friendsVo.getFriendId());
						msg.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
						msg.setData_type(MsgDataType.IM_MSG_VIDEO);
						msg.setAttaLocUrl(videoPath);
						msg.setName(FileUtils.getFileName(videoPath));
						msg.setSize(FileSizeUtil.getFileSizeLong(videoPath));
						msg.setSend_time(new Date().getTime());
						LogUtils.i(this.getClass(), videoPath);
						// 更新聊天界面
						refreshChatList(msg);
					}
				}
				break;
			case TAKE_PHOTO_REQUEST:
				// The path is rebuilt from the directory and the name saved at launch; if no file
				// exists there, no message is created.
				String localImgPath = TAKE_PHOTO_DIR + TAKE_PHOTO_FILENAME;
				//判断文件是否存在
				boolean imgExist = FileUtils.isFileExist(localImgPath);
				if(imgExist) {
					MessageVo msg = new MessageVo();
					msg.setFrom_id(App.getLoginUser().getUserId());
					msg.setTo_id(friendsVo.getFriendId());
					msg.setMsg_type(ChatListAdapter.MSG_TYPE_OUT);
					msg.setData_type(MsgDataType.IM_MSG_IMAGE);
					msg.setAttaLocUrl(Uri.decode(localImgPath));
					msg.setName(FileUtils.getFileName(localImgPath));
					msg.setSize(FileSizeUtil.getFileSizeLong(localImgPath));
					msg.setSend_time(new Date().getTime());
					// 更新聊天界面
					refreshChatList(msg);
				}

				break;
			}

		}

	}

	//物理键监听
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		switch(keyCode){
		case KeyEvent.KEYCODE_HOME:
			commonMsgSend.hideKeyBoard(this);
			// Returning true consumes the key. Every other key goes to the default handling.
			bool = true;
			break;
		default:
			bool = super.onKeyDown(keyCode, event);
			break;
		}
		return bool;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in bindEvent.
		unregisterReceiver(receiverHome);
		
	}
	

	/**
	 * An inner class, so it can reach commonMsgSend of this activity. It reacts to the "reason"
	 * extra: "homekey" hides the keyboard and "recentapps" is only logged.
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
				// The reason extra can be absent, and then nothing happens.
				if (reason != null) {
					if (reason.equals(SYSTEM_HOME_KEY)) {//表示按了home键,程序到了后台
						commonMsgSend.hideKeyBoard(SingleChatActivity.this);
						Log.e(SYSTEM_HOME_KEY, "home键被点击");
					}else if(reason.equals(SYSTEM_RECENT_APPS)) {//表示长按home键,显示最近使用的程序列表
						Log.e(SYSTEM_HOME_KEY, "长按home键");
					}
				}
			}
		}
	}
}// end class
