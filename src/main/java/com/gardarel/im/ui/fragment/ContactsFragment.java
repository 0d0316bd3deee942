/*
 * Shows the contacts screen: a row of entry links to other screens, a new-friend badge, and an
 * expandable list of friends sorted by friend group, all read from the local database. On each
 * resume, showData rebuilds the group list and a matching list of friend lists, then posts message
 * 3 so that the handler built in initHandle passes both to the adapter. The handler must exist
 * before initView registers it. onActivityCreated then wires up child clicks, which read the
 * friend lists by the same group and child positions.
 */
package com.gardarel.im.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ExpandableListViewAdapater;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.ui.activity.ClusterLaunchActivity;
import com.gardarel.im.ui.activity.ClusterListActivity;
import com.gardarel.im.ui.activity.FriendAddActivity;
import com.gardarel.im.ui.activity.FriendsInvoteActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.MyCoListActivity;
import com.gardarel.im.ui.activity.MyCusServiceActivity;
import com.gardarel.im.ui.activity.SearchContactsActivity;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.CustomExpandableListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment implements ExpandableListView.OnGroupClickListener {

	@ViewInject(R.id.linearNewfriend) private LinearLayout linearNewfriend;
	@ViewInject(R.id.linearGroupMessage) private LinearLayout linearGroupMessage;
	@ViewInject(R.id.linearMyWorkGroup) private LinearLayout linearMyWorkGroup;
	@ViewInject(R.id.linearMyGroup) private LinearLayout linearMyGroup;
	@ViewInject(R.id.linearMyService) private LinearLayout linearMyService;
	@ViewInject(R.id.list) private CustomExpandableListView lsvFriends;
	@ViewInject(R.id.imbSearch) private ImageButton imbSearch;
	@ViewInject(R.id.imbRight) private ImageButton imbRight;
	@ViewInject(R.id.relSearch)
	private RelativeLayout relSearch;
	@ViewInject(R.id.relSearchEdit)
	private RelativeLayout relSearchEdit;
	@ViewInject(R.id.txtSearchCancel)
	private TextView txtSearchCancel;
	@ViewInject(R.id.imgbtnSearch)
	private ImageButton imgbtnSearch;
	@ViewInject(R.id.edtSearch)
	private EditText edtSearch;

	//新朋友提醒图片
	@ViewInject(R.id.imgNewFriend)
	private ImageView imgNewFriend;
	/**
	 * Holds one friend list per group, in the same order as localGroupList, so a group position
	 * indexes both lists. showData refills it and the child click handler reads it.
	 */
	private List<List<FriendsVo>> mList = new ArrayList<List<FriendsVo>>();
	private ExpandableListViewAdapater expandableListViewAdapater;

	private List<FriendsGroupVo> localGroupList = new ArrayList<FriendsGroupVo>();
	
	private View root;
	private Iecim mIecIm;
	
	@Override
	public void onAttach(Activity activity) {
		mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragementManager = getActivity().getSupportFragmentManager();
	    root = inflater.inflate(R.layout.fragment_contacts_layout, container, false);
		ViewUtils.inject(this, root);
		// Must run before initView, which registers the handler field with the Iecim instance.
		initHandle();
		initView(root);
		return root;
	}

	@Override
	public void onResume() {
		//新朋友邀请需要展示的图片
		showData();
		// Invites whose action is 0 decide whether the new-friend badge is shown; with none, the
		// badge is hidden.
		List<FriendInvoteVo> listInvote = DbIMUtils.findAll(Selector.from(FriendInvoteVo.class).where(WhereBuilder.b("action", "==", 0)));
		if (ObjectUtil.isNotEmpty(listInvote)) {
			imgNewFriend.setVisibility(View.VISIBLE);
		}else{
			imgNewFriend.setVisibility(View.GONE);
		}
		super.onResume();
	}

	public  void showData() {
		// The query leaves out groups with id 0, 1 or 2. The result then passes through
		// ChatMsgUtil.addDefaultGroup before the friends are loaded.
		localGroupList =  DbIMUtils.findAll(Selector.from(FriendsGroupVo.class).where("group_id", "!=", 0).and("group_id", "!=", 1).and("group_id", "!=", 2));
		localGroupList = ChatMsgUtil.addDefaultGroup(localGroupList);
		// When the group list comes back empty, nothing is rebuilt or posted, so the adapter keeps
		// whatever it showed before.
		if (ObjectUtil.isNotEmpty(localGroupList)) {
			if (ObjectUtil.isNotEmpty(mList)) {
				// Clearing first keeps the add(i, ...) calls below in step with the group indexes.
				mList.clear();
			}
			for (int i = 0; i < localGroupList.size(); i++) {
				int groupId = localGroupList.get(i).getGroup_id();
				List<FriendsVo> localFriendsList = new ArrayList<FriendsVo>();
				localFriendsList = DbIMUtils.findAll(Selector.from(FriendsVo.class).where("group_id", "=", groupId));
				// Each group's count is set to the number of friends loaded for it; for example, a
				// group with 3 stored friends gets count 3.
				localGroupList.get(i).setCount(localFriendsList.size());
				mList.add(i, localFriendsList);
			}
			// The adapter is updated through the handler rather than here, in the case for 3 in
			// initHandle.
			handler.sendEmptyMessage(3);
		}
	}
	
	private void initHandle() {
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 3:
					expandableListViewAdapater.setList(localGroupList,mList);
					expandableListViewAdapater.notifyDataSetChanged();
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindEvent();
	}
	
	/**
	 * xUtils calls this method for clicks on the listed view ids.
	 */
	@OnClick({R.id.linearNewfriend,R.id.linearGroupMessage,R.id.linearMyGroup,R.id.linearMyWorkGroup,R.id.linearMyService,R.id.imbSearch,R.id.imbRight,R.id.txtSearchCancel,R.id.txtSearchCancel,R.id.imgbtnSearch})
	private void bindEvent(View v){
		switch (v.getId()) {
		//新朋友
		case R.id.linearNewfriend:
			Tools.changeActivity(getActivity(), FriendsInvoteActivity.class, null);
			break;
		//群聊
		case R.id.linearGroupMessage:
			Tools.changeActivity(getActivity(), ClusterLaunchActivity.class, null);
			break;
		//我的工作群
		case R.id.linearMyWorkGroup:
			Tools.changeActivity(getActivity(), MyCoListActivity.class, null);
			break;
	    //我的群聊
		case R.id.linearMyGroup:
			Tools.changeActivity(getActivity(), ClusterListActivity.class, null);
			break;
		//我的客服
		case R.id.linearMyService:
			Tools.changeActivity(getActivity(), MyCusServiceActivity.class, null);
			break;
		//搜索
		case R.id.imbSearch:
			Tools.changeActivity(mActivity, SearchContactsActivity.class, null);
			break;
		//添加好友
		case R.id.imbRight:
			Tools.changeActivity(mActivity, FriendAddActivity.class, null);
			break;
		// Cancelling a search shows the search bar again and hides the edit row.
		case R.id.txtSearchCancel:
			relSearch.setVisibility(View.VISIBLE);
			relSearchEdit.setVisibility(View.GONE);
			break;
		case R.id.imgbtnSearch:
			// Only shows the typed text in a long toast; no search is run here.
			Tools.openToastLong(mActivity, edtSearch.getText().toString());
			break;
		default:
			break;
		}
	}
	
	private void bindEvent() {
		lsvFriends.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Bundle bundle = new Bundle();
				// Positions map straight into mList, which matches the group order the adapter got
				// from the last showData.
				FriendsVo friend = mList.get(groupPosition).get(childPosition);
				String remark = friend.getAliasName();
				// The name passed on is the alias when one is set, otherwise the nickname. This
				// changes the FriendsVo held in mList itself.
				if (ObjectUtil.isNotEmpty(remark)) {
					friend.setName(remark);
				}else{
					friend.setName(friend.getNickName());
				}
				// The info screen gets a my_service flag of 1 and the friend as a Serializable.
				bundle.putInt("my_service", 1);
				bundle.putSerializable("friendsVo", friend);
				Tools.changeActivity(mActivity, InfoFriendsActivity.class, bundle);
				return false;
			}
		});
	}

	/**
	 * 初始化页面
	 */
	private void initView(View view) {
		ImageView imgBack = (ImageView) view.findViewById(R.id.imgBack);
		imgBack.setVisibility(View.GONE);

		txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.contacts_title);
		
		imbRight.setVisibility(View.VISIBLE);
		imbRight.setImageResource(R.drawable.icon_add);
		
		imbSearch.setVisibility(View.VISIBLE);
		imbSearch.setImageResource(R.drawable.icon_search_white);

		// type stays 0 when no user is logged in. A logged-in user with no user type counts as 1.
		// Only type 1 shows the work group entry, so a user of type 2 does not see it.
		int type = 0 ; 

		if(ObjectUtil.isNotEmpty(App.getLoginUser())){
			if (App.getLoginUser().getUserType() != null) {
				type = App.getLoginUser().getUserType();
			}else{
				type = 1;
			}
		}

		
		//我的工作群
		if(type==1){
			linearMyWorkGroup.setVisibility(View.VISIBLE);
		}else{
			linearMyWorkGroup.setVisibility(View.GONE);
		}
		
		//好友列表
        expandableListViewAdapater = new ExpandableListViewAdapater(mActivity);
        lsvFriends.setAdapter(expandableListViewAdapater);
        // Sizes the list from the adapter as it stands, before showData has passed it any groups.
        Tools.setListViewHeightBasedOnChildren(lsvFriends);
        
		lsvFriends.setOnGroupClickListener(this);
		mIecIm = IecimManager.getInstance();
		// The handler is registered with the instance from IecimManager.getInstance(), keyed by
		// this fragment's class.
		mIecIm.registerHandler(handler, getClass());
	}




	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Recomputes the list height on every group click. Returning false leaves the default
		// expand or collapse to the list.
		Tools.setListViewHeightBasedOnChildren(lsvFriends);
		return false;
	}
}
