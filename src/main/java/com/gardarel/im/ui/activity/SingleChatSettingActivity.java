/*
 * Lets the user act on a one-to-one chat with the friend passed in as "friendsVo": open that
 * friend's profile, start a group with them, view the chat history, or clear it. onCreate reads
 * the friend, then initView fills the avatar grid, and bindEvent() wires the grid clicks. The two
 * setting rows go through the annotated bindEvent(View). When the user backs out, the screen
 * returns RESULT_OK with a flag telling the caller whether history was deleted.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.gardarel.im.R;
import com.gardarel.im.adapter.SingleChatSettingAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.MyGridView;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

@ContentView(R.layout.single_chat_setting_layout)
public class SingleChatSettingActivity extends BaseActivity{

	/**
	 * Result-extra key; onBackPressed puts hadClearHistory under it so the calling screen can read
	 * it.
	 */
	public static final String HAD_CLEAR_HISTORY="had_clear_history";
	
	@ViewInject(R.id.gdvSingleSetting)private MyGridView gdvSingleSetting;
	@ViewInject(R.id.relSingleCharHistory)private RelativeLayout relSingleCharHistory;
	@ViewInject(R.id.relSingleCharClearHistory)private RelativeLayout relSingleCharClearHistory;
	
	
	private FriendsVo friendsVo=null;
	private SingleChatSettingAdapter adapterAvatar=null;
	private ArrayList<FriendsVo> arrayAvatar=new ArrayList<FriendsVo>();
	/**
	 * Becomes true only after the clear-history confirmation runs, and stays true for the life of
	 * this screen.
	 */
	private boolean hadClearHistory=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置标题
		setCustomerTitle(true, false,"聊天设置", null, 0);
		
		Bundle bundle=getIntent().getExtras();
		if(ObjectUtil.isNotEmpty(bundle)){
			// friendsVo stays null when the intent carries no extras; the rest of the screen reads
			// it without a null check.
			friendsVo=(FriendsVo) bundle.getSerializable("friendsVo");
			LogUtils.s("friendsVo2---->"+friendsVo.getFriendId()+friendsVo.getNickName());
		}
		
		initView() ;
		
		//事件绑定
		bindEvent();
	}
	private void initView() {
		// Grid position 0 is always the friend. Position 1, the add tile, exists only when the
		// friend's id is found in the local FriendsVo table, so the position == 1 click branch can
		// only fire for stored friends.
		arrayAvatar.add(friendsVo);
		if(ObjectUtil.isNotEmpty(DbIMUtils.findById(FriendsVo.class, friendsVo.getFriendId()))){//好友才有添加成员
			FriendsVo fv=new FriendsVo();
			fv.setImgeAvatarId(R.drawable.icon_avatar_add);
			arrayAvatar.add(fv);
		}
		adapterAvatar=new SingleChatSettingAdapter(this);
		gdvSingleSetting.setAdapter(adapterAvatar);
		adapterAvatar.setList(arrayAvatar);
	}
	@OnClick({R.id.relSingleCharHistory,R.id.relSingleCharClearHistory})
	public void bindEvent(View v) {
		switch (v.getId()) {
		case R.id.relSingleCharHistory:
			// Reuses the inherited bundle field; type 0 is the same value the clear action uses
			// when it deletes session rows.
			bundle=new Bundle();
			bundle.putInt("friendId", friendsVo.getFriendId());
			bundle.putInt("type", 0);
			Tools.changeActivity(this,ChatHistoryActivity.class , bundle);
			break;
		case R.id.relSingleCharClearHistory:
			AlertUtils.showDialog(this, null,"确定删除和"+friendsVo.getName()+"的聊天记录吗?", "清空", false, true);
			// The listener is registered after showDialog and runs only when the user confirms.
			AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
				
				@Override
				public void onPositiveClick(String edit) {
					// Removes the session rows with this friend's from_id and type "0", then every
					// history row whose msg_identify is "<loginUserId>|<friendId>". For example,
					// login user 5 and friend 12 give "5|12".
					DbIMUtils.delete(SessionVo.class,WhereBuilder.b("from_id", "==", friendsVo.getFriendId()).and("type", "==", "0"));
					DbIMUtils.delete(ChatHistoryVo.class,
							WhereBuilder.b("msg_identify", "==",App.getLoginUser().getUserId()+"|"+friendsVo.getFriendId() ));
					Tools.openToastLong(SingleChatSettingActivity.this, "清除聊天记录成功");
					hadClearHistory=true;
				}
			});
			break;
		}
	}
	@Override
	public void bindEvent() {
		gdvSingleSetting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position==0){
					if(ObjectUtil.isNotEmpty(friendsVo)){
						changeToInfo(friendsVo.getFriendId());
					}else{
						Tools.openToastLong(SingleChatSettingActivity.this, "获取资料失败");
					}
				}else if(position==1){
    				// Sends this friend to ClusterLaunchActivity under request code 2002, then
    				// closes this screen.
    				bundle=new Bundle();
    				bundle.putInt("cluster_add", ClusterLaunchActivity.SINGLE_ADD_FROM_ID);
    				bundle.putSerializable("friendsVo",friendsVo);
    				Tools.changeActivityForResult(SingleChatSettingActivity.this, ClusterLaunchActivity.class, bundle,2002);
    				finish();
				}
				
			}
		});
	}
	private void changeToInfo(int userId) {
		try {
			bundle = new Bundle();
			// Looks the id up in the local friend table: a stored friend opens InfoFriendsActivity
			// with the full record, otherwise InfoStrangerActivity gets only the id. If the lookup
			// throws DbException, nothing opens and this screen stays.
			FriendsVo friends = App.db.findById(FriendsVo.class, userId);
			if (ObjectUtil.isNotEmpty(friends)) {
				bundle.putSerializable("friendsVo", friends);
				Tools.changeActivity(this, InfoFriendsActivity.class, bundle);
			} else {
				bundle.putInt("userId", userId);
				Tools.changeActivity(this, InfoStrangerActivity.class, bundle);
			}
			finish();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		// The result is set before finish so the caller receives the flag with RESULT_OK.
		extras.putBoolean(HAD_CLEAR_HISTORY, hadClearHistory);
		intent.putExtras(extras);  
        setResult(RESULT_OK, intent);   
        finish();
		super.onBackPressed();
	}

}
