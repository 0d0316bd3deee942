/*
 * Shows the user's coworker work groups in an expandable list and loads each group's members
 * lazily, 10 per page. onCreate requests the group list, and its ack replaces groupList and builds
 * one empty member list per group in mList. Expanding a group whose list is still empty requests
 * page 1. The "more" button requests the next page for the group stored in its tag. Member acks
 * are appended to mList at curGroupPosition, so that field and page must be set before each
 * request. They only fit the most recent request. Tapping a member opens a single chat, and
 * returning from the search screen reloads the groups.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.MyCoListAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.WorkGroupVo;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @Descrption: 我的同事
 */
@ContentView(R.layout.my_coworker_layout)
public class MyCoListActivity extends BaseActivity implements ExpandableListView.OnGroupClickListener, View.OnClickListener
{
	@ViewInject(R.id.elsvMyCoworker)
	private ExpandableListView elsvMyCoworker;
	@ViewInject(R.id.edtPageSearch)
	private EditText edtPageSearch;

	private Iecim mIecIm;

	/**
	 * Members requested per page.
	 */
	private static final int PAGE_NUM = 10;
	private MyCoListAdapter adapterCoworker;
	// 1级列表数据
	List<WorkGroupVo> groupList = new ArrayList<WorkGroupVo>();
	// 2级列表数据
	List<FriendsVo> childList = new ArrayList<FriendsVo>();
	// 页码
	private int page = 1;
	/**
	 * Member lists indexed in parallel with groupList; each inner list grows as further pages are
	 * appended.
	 */
	private List<List<FriendsVo>> mList;
	// 当前点击的分组位置
	private int curGroupPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "我的同事", null, 0);
		// initHandler must run before initView, which registers the handler with the IM manager.
		initHandler();
		initView();
		bindEvent();
		if (!ObjectUtil.isNotEmpty(App.getLoginUser()))
		{
			Tools.openToastLong(this, getResources().getString(R.string.user_error));
		} else
		{
			mIecIm.getCoworkerListReq(App.getLoginUser().getUserId());
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (!ObjectUtil.isNotEmpty(App.getLoginUser()))
		{
			Tools.openToastLong(this, getResources().getString(R.string.user_error));
		} else
		{
			// The group list is reloaded, which empties all member lists and closes the groups, so
			// opened groups fetch their members again.
			mIecIm.getCoworkerListReq(App.getLoginUser().getUserId());
			LogUtils.s("---------------->去搜索我的同事回来了");
		}
	}

	private void initHandler()
	{

		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// The loading dialog is closed for every message, handled or not.
				closeLoadingDialog();
				ReceiveData data = null;
				Bundle bundle = msg.getData();
				switch (msg.what)
				{
				// 1.同事分组
				case IecimAckCmd.CMD_COWORKER_LIST:
					if (ObjectUtil.isNotEmpty(bundle))
					{
						data = (ReceiveData) bundle.getSerializable("receiveData");
					}
					if(ObjectUtil.isNotEmpty(data) && ObjectUtil.isNotEmpty(data.getData()))
					{
						String cloworkers = JsonTools.getString(data.getData(), "WorkGroupInfo", "");
						// 1级列表
						groupList = JsonTools.getListObject(cloworkers, WorkGroupVo.class);
						adapterCoworker.setList(groupList, null);
						
						// Rebuilt on each group-list ack so every index in groupList has a
						// matching empty list.
						mList = new ArrayList<List<FriendsVo>>(groupList.size());
						// 为每个分组添加一个空的子分组列表(避免数据错乱,每次添加新的数据前需要清空)
						for (int j = 0; j < groupList.size(); j++)
						{
							List<FriendsVo> mchildList = new ArrayList<FriendsVo>();
							mList.add(j, mchildList);
							// 子列表已清空，展开着的分组收起，再次打开时重新获取成员
							elsvMyCoworker.collapseGroup(j);
						}
						adapterCoworker.notifyDataSetChanged();
					}
					break;
				// 2.分组的成员列表
				case IecimAckCmd.CMD_COWORKER_MEMBER_LSIT:
					if (ObjectUtil.isNotEmpty(bundle))
					{
						data = (ReceiveData) bundle.getSerializable("receiveData");
					}
					if(ObjectUtil.isNotEmpty(data) && ObjectUtil.isNotEmpty(data.getData()))
					{
						String friends = JsonTools.getString(data.getData(), "oMembers", "");
						// childList holds only the page just received; addChildListData appends it
						// to the group's list.
						childList = null;
						childList = JsonTools.getListObject(friends, FriendsVo.class);
						if (ObjectUtil.isNotEmpty(data))
						{
							addChildListData();
						}
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Stores the page on the group so "more" resumes from it, then appends the page to that
	 * group's list and refreshes the adapter with both lists.
	 */
	protected void addChildListData()
	{
		// 当前的分组的子列表数据的当前页码赋值
		groupList.get(curGroupPosition).setCurPage(page);
		// 要刷新子列表，只能往原来的子数据再次添加，不能重新赋值
		mList.get(curGroupPosition).addAll(childList);
		adapterCoworker.setList(groupList, mList);
		adapterCoworker.notifyDataSetChanged();
	}

	@Override
	public void bindEvent()
	{
		// 搜索框
		edtPageSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Tools.changeActivityForResult(MyCoListActivity.this, MyCoSearchActivity.class, null, 10001);
			}
		});

		// 二级列表,进入单聊
		elsvMyCoworker.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// Closes an open SingleChatActivity through AppManager before opening a chat with
				// this member.
				AppManager.getInstance().finishActivity(SingleChatActivity.class);
				Bundle bundle = new Bundle();
				FriendsVo friend = mList.get(groupPosition).get(childPosition);
				// Changes the FriendsVo held in mList itself: friendId is copied from userId, and
				// the name is the alias if set, else the nickname.
				friend.setFriendId(friend.getUserId());
				String remark = friend.getAliasName();
				if (ObjectUtil.isNotEmpty(remark))
				{
					friend.setName(remark);
				} else
				{
					friend.setName(friend.getNickName());
				}
				bundle.putSerializable("friendsVo", friend);
				Tools.changeActivity(MyCoListActivity.this, SingleChatActivity.class, bundle);
				return false;
			}
		});
		// 点击分组打开子列表
		elsvMyCoworker.setOnGroupClickListener(this);

		// 显示更多点击加载子列表
		adapterCoworker.setButtonOnclick(this);
	}

	private void initView()
	{
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, getClass());
		adapterCoworker = new MyCoListAdapter(this);
		elsvMyCoworker.setAdapter(adapterCoworker);
		edtPageSearch.setHint("搜索");
		edtPageSearch.setFocusable(false);
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
	{
		// Only acts when the group is about to expand; collapsing needs no data.
		if (!parent.isGroupExpanded(groupPosition))
		{
			// 如果关闭，打开时去获取成员列表数据——只去获取1次
			if (mList.get(groupPosition).size() == 0)
			{
				showLoadingDialog();
				// 当前点击的是哪个分组
				curGroupPosition = groupPosition;
				page = 1;
				mIecIm.getCoworkerGroupMemberReq(App.getLoginUser().getUserId(), groupList.get(groupPosition).getWorkgroupid(), page, PAGE_NUM);
			}
		}
		// Returning false lets the list carry out its default expand or collapse.
		return false;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		//显示更多点击加载子列表
		case R.id.txtMore:
			showLoadingDialog();
			// Expects the clicked view's tag to hold the group position as an Integer.
			curGroupPosition = (Integer) v.getTag();
			// Continues from the group's last loaded page; for example curPage 1 becomes a request
			// for page 2 with 10 members.
			page = groupList.get(curGroupPosition).getCurPage();
			page++;
			mIecIm.getCoworkerGroupMemberReq(App.getLoginUser().getUserId(), groupList.get(curGroupPosition).getWorkgroupid(), page, PAGE_NUM);
			break;
		}
	}
}
