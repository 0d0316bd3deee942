/*
 * Shows one user's profile and lets the logged-in user send them a friend request. The profile is
 * read from the local database by the "userId" extra; only when no row is found is it requested
 * from the server, and the reply arrives later on the handler built in initHandler. That handler
 * parses the reply, shows it and caches it. The same handler receives the friend-request reply,
 * which stores the invitation and disables the button. isNoInfo starts true and becomes false only
 * in showUserInfo, and the click handler uses it to decide whether a request may be sent.
 */
package com.gardarel.im.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户详情
 */
@ContentView(R.layout.info_stranger_layout)
public class InfoStrangerActivity extends BaseActivity {

	@ViewInject(R.id.imgAvatar)
	private ImageView imgAvatar;
	@ViewInject(R.id.txtAvatarName)
	private TextView txtAvatarName;
	@ViewInject(R.id.txtAvatarSex)
	private TextView txtAvatarSex;
	@ViewInject(R.id.txtFriendsAddress)
	private TextView txtFriendsAddress;
	@ViewInject(R.id.txtFriendsType)
	private TextView txtFriendsType;
	@ViewInject(R.id.btnAddFriends)
	private TextView btnAddFriends;
	/**
	 * Assigned in initHandler, so onCreate must call initHandler before it sends any request
	 * through this field.
	 */
	private Iecim mIecIm;
	private int userId;
	private UserInfoVo userInfoVo = null;
	/**
	 * Reset to true when the server reply has no data or cannot be parsed, which blocks the
	 * add-friend click.
	 */
	private boolean isNoInfo = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "详细资料", null, 0);
		initView();
		// Must run before the basic-info request further down, because it assigns mIecIm;
		// otherwise that call would hit a null reference.
		initHandler();
		bundle = getIntent().getExtras();
		if (ObjectUtil.isNotEmpty(bundle)) {
			userId = bundle.getInt("userId");
			// The local copy wins: when a row exists, it is shown directly and no network request
			// is made.
			userInfoVo = DbIMUtils.findById(UserInfoVo.class, userId);
			if (ObjectUtil.isNotEmpty(userInfoVo)) {
				showUserInfo(userInfoVo);
				LogUtils.s("--------->InfoFriendsActivity----->local");
			} else {
				LogUtils.s("userId-------------------->" + userId);
				if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
					Tools.openToastLong(this, getResources().getString(R.string.user_error));
				} else {
					if (userId == App.getLoginUser().getUserId()) {
						
					}
					// Asks for one user (count 1, a one-element id array). The answer comes back
					// asynchronously as CMD_GET_FRIEND_BASICINFO_ACK.
					mIecIm.getBasicInfoReq(1, new int[] { userId});
				}

			}
		}
	}

	@Override
	public void bindEvent() {
		
	}
	
	@OnClick(R.id.btnAddFriends)
	public void bindEvent(View v) {
		// The temporary-user check comes first, so a missing profile always gets this toast rather
		// than the generic failure one.
		if (isNoInfo) {
			Tools.openToastLong(getApplicationContext(), "此账号为临时用户，不允许加为好友");
		} else if (ObjectUtil.isNotEmpty(userInfoVo)) {
			AlertUtils.showDialog(this, "请输入申请信息", null, null, true, true);
			AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
				@Override
				public void onPositiveClick(String edit) {
					// Without a current user, as in onCreate, only a toast is shown and no request is sent.
					if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
						Tools.openToastLong(InfoStrangerActivity.this, getResources().getString(R.string.user_error));
						return;
					}
					// Spaces are stripped before the length check, so "hi there" counts as 7
					// characters. The limit is 24 UTF-16 units, so up to 24 Chinese characters
					// pass.
					String invote = edit.replace(" ", "");
					if(invote.length() <= 24) {
						// An empty message is replaced by a default "我是【name】", using the nickname
						// when set and the user name otherwise.
						if (!ObjectUtil.isNotEmpty(invote)) {
							LogUtils.s("------App.getUser().getNickName()------------------>" + App.getLoginUser().getNickName());
							if (ObjectUtil.isNotEmpty(App.getLoginUser()) && 
									ObjectUtil.isNotEmpty(App.getLoginUser().getNickName())) {
								invote = "我是【" + App.getLoginUser().getNickName() + "】";
							} else {
								invote = "我是【" + App.getLoginUser().getUserName() + "】";
							}
						}
						// The trailing space is added after the length check, so the text sent can
						// be 25 characters.
						invote = invote + " ";
						if (ObjectUtil.isNotEmpty(userInfoVo.getUserId())) {
							// The reply to this request arrives on the handler as
							// CMD_ADD_FRIENDS_ACK.
							mIecIm.friendsManageReq(App.getLoginUser().getUserId(), 
									userInfoVo.getUserId(), 0, 0, 0, invote);
						} else {
							Tools.openToastLong(InfoStrangerActivity.this, "申请描述不能大于24个字符");
						}
					} else {
						Tools.openToastLong(InfoStrangerActivity.this, "申请描述不能大于24个字符");
					}
				}
			});
		} else {
			Tools.openToastLong(this, "申请失败");
		}
	}

	private void initView() {

	}

	private void initHandler() {
		// The callback returns false, which leaves each message to the Handler's own handleMessage
		// afterwards.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				ReceiveData receiveData = null;
				Bundle bundle = msg.getData();
				if (ObjectUtil.isNotEmpty(bundle)) {
					// receiveData stays null when the message carries no bundle; each case checks
					// it before use.
					receiveData = (ReceiveData) bundle.getSerializable("receiveData");
				}
				switch (msg.what) {

				case IecimAckCmd.CMD_ADD_FRIENDS_ACK:
					if (ObjectUtil.isNotEmpty(receiveData)) {
						// A ret of 0 is treated as success; any other value only shows the failure
						// toast.
						if (receiveData.getRet() == 0) {
							Tools.openToastShort(InfoStrangerActivity.this, "请求发送成功，等待对方审核");
							if (ObjectUtil.isNotEmpty(receiveData.getData())) {
								FriendInvoteVo friendInvoteVo = JsonTools.getObject(
										receiveData.getData(), FriendInvoteVo.class);
								if (ObjectUtil.isNotEmpty(friendInvoteVo)) {
									// The creation time is set locally and the action is set to 3
									// before the invitation is saved.
									friendInvoteVo.setCreateDate(System.currentTimeMillis());
									friendInvoteVo.setAction(3);
									DbIMUtils.saveOrUpdate(friendInvoteVo);
								}
							}
							// The button is relabelled and made unclickable so that the same
							// request cannot be sent again from this screen.
							btnAddFriends.setText("请求发送成功，等待对方审核");
							btnAddFriends.setClickable(false);
							btnAddFriends.setBackgroundResource(R.drawable.btn_no_click);
						} else {
							Tools.openToastLong(InfoStrangerActivity.this, "申请失败");
						}
					}
					break;
				case IecimAckCmd.CMD_GET_FRIEND_BASICINFO_ACK:
					if (ObjectUtil.isNotEmpty(bundle)) {
						if (ObjectUtil.isNotEmpty(receiveData)) {
							LogUtils.s("陌生人资料------------>" + receiveData.getRet() + ", " +receiveData.getData());
						}
						try {
							if (ObjectUtil.isNotEmpty(receiveData) && ObjectUtil.isNotEmpty(receiveData.getData())) {
								// The expected shape is {"friendInfo":[{...}]} and only the first
								// element is used. A missing key or an empty array throws
								// JSONException and falls into the catch below.
								JSONObject js = new JSONObject(receiveData.getData());
								JSONArray ja = js.getJSONArray("friendInfo");
								JSONObject obj = ja.getJSONObject(0);
								userInfoVo = JsonTools.getObject(obj.toString(), UserInfoVo.class);
								if (ObjectUtil.isNotEmpty(userInfoVo)) {
									showUserInfo(userInfoVo);
									// Caching the profile means the next visit is served from the
									// database by the lookup in onCreate.
									DbIMUtils.saveOrUpdate(userInfoVo);
								}
							} else {
								isNoInfo = true;
								btnAddFriends.setText("此账号为临时用户，不允许加为好友");
								txtAvatarName.setText("陌生人");
							}
						} catch (JSONException e) {
							isNoInfo = true;
							btnAddFriends.setText("此账号为临时用户，不允许加为好友");
							txtAvatarName.setText("陌生人");
							e.printStackTrace();
						}
					}
					break;
				default:
					break;

				}
				return false;
			}
		});
		mIecIm = IecimManager.getInstance();
		// Replies start reaching this handler only after registration, so this must happen before
		// any request is sent.
		mIecIm.registerHandler(handler, this.getClass());

	}

	/**
	 * Restyles the button as active and clears isNoInfo. When headUrl or the nickname is empty,
	 * the existing avatar or name is left untouched. A null gender shows "保密", 0 shows woman and 1
	 * shows man; any other value leaves the previous text.
	 */
	private void showUserInfo(UserInfoVo userInfo) {
		btnAddFriends.setBackgroundResource(R.drawable.btn_red_round);
		btnAddFriends.setTextColor(Color.WHITE);
		btnAddFriends.setText("加为好友");
		
		isNoInfo = false;
		String headUrl = userInfo.getHeadUrl();
		if (ObjectUtil.isNotEmpty(headUrl)) {
			//获取头像
			ImageLoader.getInstance().displayImage(headUrl, imgAvatar);
		}
		String nickname = userInfo.getNickName();
		if (ObjectUtil.isNotEmpty(nickname)) {
			//获取姓名
			txtAvatarName.setText(nickname);
		}

		Integer sex = userInfo.getGender();
		if (!ObjectUtil.isNotEmpty(sex)) {
			//性别
			txtAvatarSex.setText("保密");
		} else {
			if (sex == 0) {
				txtAvatarSex.setText(R.string.sex_woman);
			} else if (sex == 1) {
				txtAvatarSex.setText(R.string.sex_man);
			}
		}
		String address = userInfo.getAddress();
		if (ObjectUtil.isNotEmpty(address)) {
			//地址
			txtFriendsAddress.setText(address);
		} else {
			txtFriendsAddress.setText("暂无地区");
		}
		//类型
		txtFriendsType.setText(userInfo.getUserTypeDesc());
	}
}
