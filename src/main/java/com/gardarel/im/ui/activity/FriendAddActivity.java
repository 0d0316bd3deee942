/*
 * Lets the logged-in user look up another account by a numeric work ID or phone number. A search
 * first checks the local friends table by username; a match opens that friend's info screen
 * directly. Otherwise a find-friend request goes to the shared Iecim instance, and the reply
 * arrives later as a message on the handler built in initHandler. The address-book row opens the
 * mobile contacts screen instead.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendsSearchVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.util.VerifyUtil;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 *  添加好友界面
 */
@ContentView(R.layout.addfriend_layout)
public class FriendAddActivity extends BaseActivity {

	@ViewInject(R.id.btnPageSearch)
	TextView btnPageSearch;

	@ViewInject(R.id.edtPageSearch)
	EditText edtPageSearch;

	@ViewInject(R.id.add_address_friend) 
	RelativeLayout add_address_friend;
	
	/** ECim接口 */
	private Iecim mIecim;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCustomerTitle(true, false, "添加朋友", "", 0);

		edtPageSearch.setHint("工号或手机号");

		mIecim = IecimManager.getInstance();
		// Registers this screen with the Iecim singleton under its class, so search replies are
		// delivered to it as handler messages.
		mIecim.registerHandler(handler, getClass());

		initView();
		initHandler();
		bindEvent();
	}

	@Override
	public void bindEvent() {
		
		add_address_friend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Tools.changeActivity(FriendAddActivity.this , MobileContactsActivity.class , null);
			}
		});
		
		btnPageSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Input is trimmed first, so an all-space entry counts as empty and gets the
				// prompt toast.
				String searchName = edtPageSearch.getText().toString().trim();
				// 查找账户是否已经存在
				if (ObjectUtil.isNotEmpty(searchName)) {
					if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
						Tools.openToastLong(FriendAddActivity.this,
								FriendAddActivity.this.getResources().getString(R.string.user_error));
					} else if (searchName.equals(App.getLoginUser().getUserName())) {
						Tools.openToastLong(getApplicationContext(), "此账号为自己账号");
					} else if (VerifyUtil.isNumeric(searchName) && searchName.length() <= 11) { // 判断是否是数字
						// The local check matches the friends table's username column exactly; a
						// hit passes the stored record under "friendsVo" and returns, so no
						// network request is sent.
						List<FriendsVo> friendsList = DbIMUtils.findAll(Selector.from(FriendsVo.class)
								.where(WhereBuilder.b("username", "==", searchName)));
						if (ObjectUtil.isNotEmpty(friendsList)) {
							FriendsVo friendsVo = friendsList.get(0);
							if (ObjectUtil.isNotEmpty(friendsVo)) {
								bundle = new Bundle();
								bundle.putSerializable("friendsVo", friendsVo);
								Tools.changeActivity(FriendAddActivity.this, InfoFriendsActivity.class, bundle);
								return;
							}
						}

						if (!ObjectUtil.isNotEmpty(App.getLoginUser())) {
							Tools.openToastLong(FriendAddActivity.this,
									FriendAddActivity.this.getResources().getString(R.string.user_error));
						} else {
							// 发送查找好友请求
							mIecim.findFriend(App.getLoginUser().getUserId(), searchName.replace(" ", ""), "", "", 0, 0,
									1);
						}

					} else {
						Tools.openToastLong(FriendAddActivity.this, "工号或手机号输入错误");
					}
				} else {
					Tools.openToastLong(FriendAddActivity.this, "请输入搜索账号或昵称");
				}
			}
		});
	}

	private void initView() {
		
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// receiveData stays null when the message carries no bundle, and a search ack
				// without data then shows the not-found toast.
				Bundle bundle = msg.getData();
				ReceiveData receiveData = null;
				if (ObjectUtil.isNotEmpty(bundle)) {
					receiveData = (ReceiveData) bundle.getSerializable("receiveData");
				}
				switch (msg.what) {
				// 寻找朋友返回
				case IecimAckCmd.CMD_XTREAM_SEARCH_ACK:
					if (ObjectUtil.isNotEmpty(receiveData)) {
						// A missing "friend_info" key yields "", which the list parser turns into
						// the data checked below. Only the first entry is used, and its id is
						// passed under "userId".
						String friends = JsonTools.getString(receiveData.getData(), "friend_info", "");
						List<FriendsSearchVo> fsList = JsonTools.getListObject(friends, FriendsSearchVo.class);
						if (ObjectUtil.isNotEmpty(fsList)) {
							FriendsSearchVo fs = fsList.get(0);
							if (ObjectUtil.isNotEmpty(fs)) {
								Bundle bundle2 = new Bundle();
								bundle2.putInt("userId", fs.getId());
								Tools.changeActivity(FriendAddActivity.this, InfoStrangerActivity.class, bundle2);
							}
						} else {
							Tools.openToastLong(FriendAddActivity.this, "没有查找到此好友");
						}
					} else {
						Tools.openToastLong(FriendAddActivity.this, "没有查找到此好友");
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
}
