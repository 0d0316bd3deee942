/*
 * Shows the splash screen, logs in to the IM server with credentials passed in the intent, and
 * sends the user on to the right screen. If a profile for that user name is already cached in
 * preferences, it sets up the session at once and jumps to a friend chat, a cluster chat, the
 * friend-invite screen or the main screen. Otherwise a delayed message sends the user to the main
 * screen after 4000 ms. Meanwhile the handler built in init processes the login acknowledgement,
 * the profile reply and the offline-message reply. The profile reply writes the per-username cache
 * that enables the fast path next time.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.LoginVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.PreferencesUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * 闪屏页面
 */
@ContentView(R.layout.splash_layout)
public class SplashActivity extends BaseActivity {
	
	@ViewInject(R.id.relHead)private RelativeLayout relHead;
	private Iecim mIecIm;
	/**
	 * Delay in milliseconds before message 0 opens MainActivity when no cached profile exists.
	 */
	private final int SPLASH_DISPLAY_TIME=4000;
	private String username="";
	private String password="";
	private String friUserName="";
	/**
	 * getLong returns 0 when the extra is absent, which is why the routing treats 0 as "no
	 * cluster".
	 */
	private Long clusterId=null;
	private Boolean isFriApply=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		relHead.setVisibility(View.GONE);
		setCustomerTitle(false, false, "", null, 0);
		
		// init must run before login because it assigns mIecIm and registers the handler; login
		// would otherwise call through a null reference. Without extras, no login is sent and no
		// timer is scheduled.
		init();
		
		Bundle extras = getIntent().getExtras();
		if(ObjectUtil.isNotEmpty(extras)){
			username=extras.getString("username");
			password=extras.getString("password", "");
			friUserName=extras.getString("friUserName");
			clusterId=extras.getLong("clusterId");
			isFriApply=extras.getBoolean("isFriApply");
			LogUtils.i(SplashActivity.class, "是否好友申请"+isFriApply);
			login(username, password);
			
			 // Per-username entry written by the basic-info branch below. Only a matching user
			 // name takes the fast path.
			 UserInfoVo infoVo = (UserInfoVo) PreferencesUtil.getObjectPreferences(this, username);
			 if(ObjectUtil.isNotEmpty(infoVo)&&infoVo.getUserName().equals(username)){
				 LogUtils.i(SplashActivity.class, "本地共享参数已存在用户"+infoVo.getUserName());
				 PreferencesUtil.setObjectPreferences(this, "login_user_info_key", infoVo);
				 DbIMUtils.initDatabase(this, App.getLoginUser().getUserId());
				 startIecService();
				 // Routing priority: a friend user name wins, then a non-zero cluster id, then the
				 // friend-apply flag, else the main screen. Each branch first closes any open
				 // instance of its target screen.
				 if(ObjectUtil.isNotEmpty(friUserName)){//通知好友
					 AppManager.getInstance().finishActivity(SingleChatActivity.class);
					 LogUtils.i(SplashActivity.class, "主应用传递的好友用户名"+friUserName);
					 Bundle bundle=new Bundle();
					 bundle.putString("friUserName", friUserName);
					 Tools.changeActivity(this, SingleChatActivity.class, bundle);
				 }else if(ObjectUtil.isNotEmpty(clusterId)&&clusterId!=0){//通知群
					 AppManager.getInstance().finishActivity(ClusterChatActivity.class);
					 Bundle bundle=new Bundle();
					 ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, clusterId);
					 bundle.putSerializable("clusterVo", clusterVo);
					 LogUtils.i(SplashActivity.class, "主应用传递的群ID"+clusterId);
					 Tools.changeActivity(this, ClusterChatActivity.class, bundle);
				 }else if(isFriApply){
					 AppManager.getInstance().finishActivity(FriendsInvoteActivity.class);
					 // Forwards the original extras unchanged to the invite screen.
					 Tools.changeActivity(this, FriendsInvoteActivity.class, extras);
				 }else{
					 Tools.changeActivity(this, MainActivity.class,null);
				 }
				 finish();
			 }else{
				 // The slow path. A failed login ack cancels this message, and a successful one
				 // loads the account before it fires.
				 handler.sendEmptyMessageDelayed(0, SPLASH_DISPLAY_TIME);
			 }
		}
	}

	private void init() {
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				ReceiveData receiveData = null;
				Bundle data = msg.getData();
				if(ObjectUtil.isNotEmpty(data)){
					receiveData = (ReceiveData) data.getSerializable("receiveData");
				}
				switch (msg.what) {
				case IecimAckCmd.CMD_LOGIN_ACK://登陆
					if(ObjectUtil.isNotEmpty(receiveData)){
						// A non-zero ret means the login failed: the pending jump is removed and
						// the splash closes without opening any screen.
						if(receiveData.getRet()!=0){
							handler.removeMessages(0);
							finish();
							break;
						}
						LoginVo loginVo = JsonTools.getObject(receiveData.getData(), LoginVo.class);
						if(ObjectUtil.isNotEmpty(loginVo)){
							LogUtils.i(SplashActivity.class, "登录IM成功！");
							//如果IM直接登录,更新全局共享参数
							if(!ObjectUtil.isNotEmpty(App.getLoginUser()))
							{
								UserInfoVo user= new UserInfoVo();
								user.setUserId(loginVo.getUser_id());
								PreferencesUtil.setObjectPreferences(getApplicationContext(), "login_user_info_key", user);
							}else
							{
								UserInfoVo user= App.getLoginUser();
								user.setUserId(loginVo.getUser_id());
								PreferencesUtil.setObjectPreferences(getApplicationContext(), "login_user_info_key", user);
							}
							// The database and service are set up before the profile and
							// offline-message requests are sent. Their replies arrive as the two
							// cases below.
							DbIMUtils.initDatabase(SplashActivity.this, loginVo.getUser_id());
							startIecService();
							//获取登陆用户信息
							mIecIm.getBasicInfoReq(1,new int[]{loginVo.getUser_id()});
							//获取离线消息   
							mIecIm.sendOffLineMsgReq(loginVo.getUser_id());
						}
					}
					break;
				case IecimAckCmd.CMD_GET_FRIEND_BASICINFO_ACK://获取基本信息
					
					String dataStr = receiveData.getData();
					if(ObjectUtil.isNotEmpty(dataStr)){
						// Takes the first entry of the "friendInfo" array as the logged-in user's
						// own profile.
						String jsonData = JsonTools.getString(dataStr, "friendInfo", "");
						List<UserInfoVo> userList = JsonTools.getListObject(jsonData, UserInfoVo.class);
						if(ObjectUtil.isNotEmpty(userList)){
							UserInfoVo user=userList.get(0);
							PreferencesUtil.setObjectPreferences(getApplicationContext(), "login_user_info_key", user);
							if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
								UserInfoVo userVo = App.getLoginUser();
								// Attaches the password from the intent and stores the user under
								// both the login key and the user's own name. The latter is what
								// onCreate looks up for the fast path.
								userVo.setPassword(password);
								
								PreferencesUtil.setObjectPreferences(SplashActivity.this, "login_user_info_key", userVo);
								PreferencesUtil.setObjectPreferences(SplashActivity.this, userVo.getUserName(), userVo);
								
								DbIMUtils.saveOrUpdate(App.getLoginUser());
							}
						}
					}
					break;
				case IecimAckCmd.CMD_OFFLINEMSG_ACK://消息接收回执
					if(ObjectUtil.isNotEmpty(receiveData)){
						if (receiveData.getRet() == 0) {
							LogUtils.s("接收消息请求 --------》success"+receiveData.getData());
						}
					}
					break;
				// Message 0 is the delayed jump scheduled in onCreate.
				case 0://跳转到主界面
					Tools.changeActivity(SplashActivity.this, MainActivity.class,null);
					finish();
					break;
				default:
					break;
				}
				// Returning false lets the Handler also run its own handleMessage after this
				// callback.
				return false;
			}
		});
		mIecIm = IecimManager.getInstance();
		// Registers this handler with the shared IecimManager instance together with the
		// activity's class.
		mIecIm.registerHandler(handler, getClass());
	}
	//登陆
	private void login(String username,String password){
		mIecIm.login(username, password);
	}
	private void startIecService() {
		Intent startIntent = new Intent(this, IecimService.class);
		startService(startIntent);
	}
	@Override
	public void bindEvent() {
		
	}

}
