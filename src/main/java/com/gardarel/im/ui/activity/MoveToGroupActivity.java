/*
 * Lets the user move one friend, passed in the intent extras as "friendsVo", into another friends
 * group, and create new groups. onCreate reads the friend's current group id and builds the
 * handler in initView before registering it with the IM manager. It then loads every group from
 * the local database and marks the friend's current group. The title-bar button and list clicks
 * only send requests. The handler applies their acks: an add ack completes the pending addGroup,
 * and a move ack saves the friend's new group, updates the black-list cache, returns result 2002
 * and finishes.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.MoveToGroupAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.List;

/**
 * @Description: 移动好友分组
 * 
 */
@ContentView(R.layout.move_to_group_layout)
public class MoveToGroupActivity extends BaseActivity
{
	@ViewInject(R.id.txtTitle)
	private TextView txtTitle;

	@ViewInject(R.id.list_view)
	private ListView lsvGroup;

	/**
	 * Group being created, held between the add request and its ack, which fills in the server id.
	 */
	private FriendsGroupVo addGroup;
	private List<FriendsGroupVo> arrayGroup;
	private MoveToGroupAdapter adapter;

	private int groupId = 0;
	private FriendsVo friendsVo = null;
	/**
	 * Group last clicked in the list; the move ack reads it, so it always refers to the most
	 * recent move request.
	 */
	private FriendsGroupVo selectVo;

	private Iecim mIecIm;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String title = getString(R.string.move_group_title);
		setCustomerTitle(true, true, title, null, R.drawable.icon_add);
		Bundle bundle = getIntent().getExtras();
		if (ObjectUtil.isNotEmpty(bundle))
		{
			friendsVo = (FriendsVo) bundle.getSerializable("friendsVo");
			groupId = friendsVo.getGroupId();
		}
		// initView must run first: it assigns handler, which registerHandler then passes to the IM
		// manager.
		initView();
		bindEvent();
		mIecIm = IecimManager.getInstance();
		mIecIm.registerHandler(handler, getClass());
		showGroupList();
	}

	/**
	 * 查询分组列表并显示
	 */
	private void showGroupList()
	{
		adapter = new MoveToGroupAdapter(this);
		lsvGroup.setAdapter(adapter);
		// 分组列表
		arrayGroup = DbIMUtils.findAll(FriendsGroupVo.class);
		// The list is shown before selection is marked, then set again below once the current
		// group is flagged.
		adapter.setList(arrayGroup);
		if (ObjectUtil.isNotEmpty(arrayGroup))
		{
			// Marks each group whose id equals the friend's group id; with no extras groupId stays
			// 0, so only a group with id 0 would be marked.
			for (int i = 0; i < arrayGroup.size(); i++)
			{
				if (arrayGroup.get(i).getGroup_id() == groupId)
				{
					arrayGroup.get(i).setSelected(true);
				}
			}
			adapter.setList(arrayGroup);
		}
	}

	@Override
	public void bindEvent()
	{
		// 添加好友分组
		setOnRightBtnClick(new RightBtnOnClick()
		{
			@Override
			public void onRightClick()
			{
				String title = getString(R.string.add_group);
				AlertUtils.showDialog(MoveToGroupActivity.this, title, null, null, true, true);
				AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener()
				{
					@Override
					public void onPositiveClick(String edit)
					{
						// Removes every space, not just the ends, so " my group " becomes
						// "mygroup"; an all-space entry ends up empty and is ignored without a
						// message.
						String groupName = edit.replace(" ", "");
						if (ObjectUtil.isNotEmpty(groupName))
						{
							// The 9-character limit applies to the name after spaces are removed.
							if (groupName.length() <= 9)
							{
								addGroup = new FriendsGroupVo();
								addGroup.setGroup_name(groupName);
								if (!ObjectUtil.isNotEmpty(App.getLoginUser()))
								{
									Tools.openToastLong(MoveToGroupActivity.this, getResources().getString(R.string.user_error));
								} else
								{
									mIecIm.friendsGroupAdd(App.getLoginUser().getUserId(), groupName);
								}
							} else
							{
								Tools.openToastLong(MoveToGroupActivity.this, "分组名称不能大于9个字符");
							}
						}
					}
				});
			}
		});
		// 移动好友分组
		lsvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectVo = (FriendsGroupVo) adapter.getItem(position);
				int groupId = selectVo.getGroup_id();
				// This local groupId shadows the field and is compared with the friend's stored
				// group, so tapping the current group only shows a toast.
				if (groupId != friendsVo.getGroupId())
				{
					if (!ObjectUtil.isNotEmpty(App.getLoginUser()))
					{
						Tools.openToastLong(MoveToGroupActivity.this, getResources().getString(R.string.user_error));
					} else
					{
						mIecIm.friendsGroupMove(App.getLoginUser().getUserId(), friendsVo.getFriendId(), groupId);
					}
				} else
				{
					Tools.openToastShort(MoveToGroupActivity.this, R.string.select_other_group);
				}
			}
		});
	}

	private void initView()
	{
		// Acks arrive as messages whose bundle may carry a serialized ReceiveData under
		// "receiveData"; ret 0 means success in both cases.
		handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				ReceiveData data = null;
				Bundle bundle = msg.getData();
				if (ObjectUtil.isNotEmpty(bundle))
				{
					data = (ReceiveData) bundle.getSerializable("receiveData");
				}
				switch (msg.what)
				{
				// 添加分组的响应
				case IecimAckCmd.CMD_GROUPINFO_MOD_ACK:
					if (ObjectUtil.isNotEmpty(data) && data.getRet() == 0)
					{
						// Reads the new id from the ack JSON, defaulting to 0 when "group_id" is
						// missing, before the group is put at the top of the list and saved.
						int gid = JsonTools.getInt(data.getData(), "group_id", 0);
						addGroup.setGroup_id(gid);
						adapter.setFristList(addGroup);
						DbIMUtils.saveOrUpdate(addGroup);
					} else
					{
						Tools.openToastLong(MoveToGroupActivity.this, "添加分组失败");
					}
					break;
				// 移动分组的响应
				case IecimAckCmd.CMD_FRIENDGROUP_MOD_ACK:
					if (ObjectUtil.isNotEmpty(data) && data.getRet() == 0)
					{
						Tools.openToastLong(MoveToGroupActivity.this, "移动分组成功");
						adapter.updateItem(selectVo);
						friendsVo.setGroupId(selectVo.getGroup_id());
						DbIMUtils.saveOrUpdate(friendsVo);
						// Moving into group id 2 sets the black-list flag on the type-1 cache row
						// for this friend, creating the row if none exists; any other group clears
						// the flag through ChatMsgUtil.
						if (selectVo.getGroup_id() == 2)
						{
							CacheVo cacheVo = DbIMUtils.findFirst(Selector.from(CacheVo.class).where("type", "=", 1).and("operate_id", "=",friendsVo.getFriendId()));
							if (ObjectUtil.isNotEmpty(cacheVo))
							{
								cacheVo.setBlackList(1);
							} else
							{
								cacheVo = new CacheVo();
								cacheVo.setType(1);
								cacheVo.setBlackList(1);
								cacheVo.setOperateId(friendsVo.getFriendId());
							}
							DbIMUtils.saveOrUpdate(cacheVo);
						} else
						{
							ChatMsgUtil.setBlackFlase(friendsVo.getFriendId());
						}
						setResult(2002);
						finish();
					} else
					{
						Tools.openToastLong(MoveToGroupActivity.this, "移动分组失败");
					}
					break;
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
	}
}
