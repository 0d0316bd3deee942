/*
 * Shows the chat sessions stored in the local database and keeps the list current. getSessionList
 * reads the sessions on a background thread and fills in names, avatars and last message text from
 * the friend, temporary friend, chat history and cluster tables. It then posts the list through
 * the handler, which makes it listSession and rebinds the adapter on the UI thread. onResume
 * registers a receiver that reloads the list on new-session broadcasts, and onStop unregisters it.
 * Search filters listSession in memory, swipe-delete removes a session from the database and from
 * both lists, and tapping a row opens a screen chosen by the session type.
 */
package com.gardarel.im.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.SessionAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.ClusterMsgHistoryActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.SwipeListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @Description:会话列表fragment
 */
public class ChatSessionFragment extends BaseFragment {
	private View root;

	@ViewInject(R.id.imbRight)
	private ImageButton imbRight;
	@ViewInject(R.id.relSearch)
	private RelativeLayout relSearch;// 查询框整个布局
	@ViewInject(R.id.relSearchEdit)
	private RelativeLayout relSearchEdit;
	@ViewInject(R.id.edtSearch)
	private EditText edtSearch;

	@ViewInject(R.id.imgbtnSearch)
	private ImageButton imgbtnSearch;
	@ViewInject(R.id.txtSearchCancel)
	private TextView txtSearchCancel;

	@ViewInject(R.id.slvSession)
	private SwipeListView slvSession;// 会话列表
	private SessionAdapter chatAdapter;
	/**
	 * Holds the last loaded sessions. Message 0 replaces it as a whole; only delete and
	 * onActivityResult's sort change it in place.
	 */
	private List<SessionVo> listSession = new ArrayList<SessionVo>();
	/**
	 * Reused by each search: it is cleared and refilled, and the adapter shows it until the search
	 * is cancelled.
	 */
	private List<SessionVo> listSearch = new ArrayList<SessionVo>();
	/**
	 * Null means no receiver is registered. onResume checks this and onStop sets it back to null,
	 * so each resume after a stop registers again.
	 */
	private NewMsgReceiver newMsgReceiver = null;

	/**
	 * Orders by the read flag, ascending. Any exception, such as lhs having no read flag, gives 0,
	 * so that pair counts as equal. Collections.sort is stable, so sessions with the same read
	 * state keep their newest-first order.
	 */
	Comparator<SessionVo> comparator = new Comparator<SessionVo>() {
		@Override
		public int compare(SessionVo lhs, SessionVo rhs) {
			int result = 0;
			try {
				result = lhs.getIsRead().compareTo(rhs.getIsRead());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	// mActivity is set here so that the adapter, toasts and receiver registration later have a
    	// context.
    	this.mActivity = activity;
    	super.onAttach(activity);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragementManager = getActivity().getSupportFragmentManager();
		root = inflater.inflate(R.layout.fragment_chat_layout, container, false);
		// Fills the @ViewInject fields and wires the @OnClick method. It must run before initView,
		// which uses imbRight and slvSession.
		ViewUtils.inject(this, root);
		
		// The handler must exist before any load, because the load thread posts its result to it.
		// Loading starts in onResume, after the view is built.
		initHandler();// 初始化handler
		initView(root);// 初始化view
		return root;
	}

	private void initView(View view) {
		((ImageView) view.findViewById(R.id.imgBack)).setVisibility(View.GONE);
		txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(R.string.chat_session_title);
		 
		imbRight.setVisibility(View.VISIBLE);
		imbRight.setImageResource(R.drawable.icon_search_white);

		chatAdapter = new SessionAdapter(mActivity);
		// Passes the width of the list's swipe-revealed right area to the adapter. Taps in that
		// area reach the right-item listener set in bindEvent().
		chatAdapter.setRightWidth(slvSession.getRightViewWidth());
		
	}
	
	/**
	 * 获取会话列表
	 */
	private void getSessionList() {
		// All database queries and enrichment happen here, off the UI thread. The UI sees the list
		// only after message 0 arrives.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 按更新时间倒序排列
				List<SessionVo> list = DbIMUtils.findAll(Selector.from(SessionVo.class)
						.orderBy("update_date", true));
				// Message 0 carries the filled list (an empty one when no sessions are stored) and
				// makes it listSession on the UI thread, so a load never shows or hands the search
				// a list that is still being filled.
				if (ObjectUtil.isNotEmpty(list)) {
					for (SessionVo sessionVo : list) {
						// A session with a null type skips all enrichment, including the last
						// message text, but stays in the list.
						Integer type = sessionVo.getType();
						if (type != null) {
							if (type == 0) {// 单聊会话
								// For single chats the name is looked up in this order: friends
								// table, then temporary friends, then chat history. An alias, when
								// present, is set instead of the nickname, and never both.
								FriendsVo friendVo = DbIMUtils.findById(FriendsVo.class, sessionVo.getFromId());
								if (ObjectUtil.isNotEmpty(friendVo)) {// 好友列表中存在

									String aliasName = friendVo.getAliasName();
									if (ObjectUtil.isNotEmpty(aliasName)) {
										sessionVo.setAliasName(aliasName);
									} else {
										sessionVo.setNickname(friendVo.getNickName());
									}
									sessionVo.setHeadUrl(friendVo.getHeadUrl());
								} else {// 不在好友列表中
									FriendsTmpVo friendTmpVo = DbIMUtils.findById(FriendsTmpVo.class, sessionVo.getFromId());
									if (ObjectUtil.isNotEmpty(friendTmpVo)) {
										String aliasName = friendTmpVo.getAliasName();
										if (ObjectUtil.isNotEmpty(aliasName)) {
											sessionVo.setAliasName(aliasName);
										} else {
											sessionVo.setNickname(friendTmpVo.getNickName());
										}
										sessionVo.setHeadUrl(friendTmpVo.getHeadUrl());
									} else {// 我是陌生人
										// Finds the first single-chat history row for this pair.
										// For example, login user 7 and fromId 42 give
										// msg_identify "7|42". Both name fields then take that
										// sender's nickname.
										ChatHistoryVo chat = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class)
												.where("msg_class", "=", Integer.valueOf(0)).and("msg_identify", "=", App.getLoginUser().getUserId()+ "|" + sessionVo.getFromId()));
										if (ObjectUtil.isNotEmpty(chat)) {
											sessionVo.setAliasName(chat.getFromNickname());
											sessionVo.setNickname(chat.getFromNickname());
										}
									}
								}
							} else if (type == 1) {// 群聊会话
								List<ClusterVo> listCluster = DbIMUtils.findAll(Selector.from(ClusterVo.class)
										.where("id", "=", sessionVo.getFromId()));
								// Only the first cluster matching the id supplies the name and
								// avatar.
								if (ObjectUtil.isNotEmpty(listCluster)) {
									sessionVo.setAliasName(listCluster.get(0).getClusterName());
									sessionVo.setHeadUrl(listCluster.get(0).getClusterUrl());
								}
							} else if (type == 2) {// 群发消息会话
								sessionVo.setNickname("群发消息记录");
							}
							// The last message comes from the history row whose id equals the
							// session's msgId. msgIdentify is copied too, because tapping a type 2
							// row passes it on.
							List<ChatHistoryVo> listHistory = DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("id", "=", sessionVo.getMsgId()));
							if (ObjectUtil.isNotEmpty(listHistory)) {
								ChatHistoryVo chatHistoryVo = listHistory.get(0);
								sessionVo.setContent(chatHistoryVo.getContent());
								sessionVo.setMsgIdentify(chatHistoryVo.getMsgIdentify());
							}
						}
					}
					handler.obtainMessage(0, list).sendToTarget();
				} else {
					handler.obtainMessage(0, new ArrayList<SessionVo>()).sendToTarget();
				}
			}

		}).start();

		// Runs at once on the calling thread, so the previous list may show until message 0
		// arrives.
		slvSession.setAdapter(chatAdapter);
	}

	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Only what 0 is handled. It carries a finished list and is sent both for empty
				// and for non-empty loads.
				switch (msg.what) {// 查询最新消息成功
				case 0:
					listSession = (List<SessionVo>) msg.obj;
					chatAdapter.setList(listSession);
					// Rebinding is posted to the list view, so it runs after the current UI work.
					// The adapter already holds the new list at that point.
					slvSession.post(new Runnable() {
						@Override
						public void run() {
							slvSession.setAdapter(chatAdapter);
						}
					});
					break;
				default:
					break;
				}
				return false;
			}
		});
	}

	/**
	 * 绑定事件
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		bindEvent();
	}

	/**
	 * 绑定事件
	 */
	@OnClick(value = { R.id.imbRight, R.id.txtSearchCancel, R.id.imgbtnSearch })
	private void bindEvent(View v) {
		// xUtils calls this method for clicks on the three ids named in @OnClick.
		switch (v.getId()) {
		case R.id.imbRight:// 查找会话
			relSearch.setVisibility(View.GONE);
			relSearchEdit.setVisibility(View.VISIBLE);
			// Opening search only clears the field. The shown list stays the same until a search
			// runs.
			edtSearch.setText("");
			break;
		case R.id.txtSearchCancel:// 取消查询会话
			relSearch.setVisibility(View.VISIBLE);
			relSearchEdit.setVisibility(View.GONE);
			// Cancel restores the full list even if a search had narrowed it.
			chatAdapter.setList(listSession);
			break;
		case R.id.imgbtnSearch:// 执行查询会话操作
			String strValue = edtSearch.getText().toString();
			// A session matches on the alias, then the nickname, then the content, using a
			// case-sensitive substring test. Each continue stops after the first hit, so a session
			// is added at most once. For example, "Ann" matches the alias "Anna".
			if (ObjectUtil.isNotEmpty(strValue)) {
				listSearch.clear();
				String aliasName = null;
				String stranger = null;
				String content = null;
				for (SessionVo sessionVo : listSession) {
					aliasName = sessionVo.getAliasName();
					if (ObjectUtil.isNotEmpty(aliasName)) {
						if (aliasName.contains(strValue)) {
							listSearch.add(sessionVo);
							continue;
						}
					}
					stranger = sessionVo.getNickname();
					if (ObjectUtil.isNotEmpty(stranger)) {
						if (stranger.contains(strValue)) {
							listSearch.add(sessionVo);
							continue;
						}
					}
					content = sessionVo.getContent();
					if (ObjectUtil.isNotEmpty(content)) {
						if (content.contains(strValue)) {
							listSearch.add(sessionVo);
						}
					}
				}
				chatAdapter.setList(listSearch);
				if (!ObjectUtil.isNotEmpty(listSearch)) {
					Tools.openToastLong(mActivity, "没有查询到结果");
				}
			} else {
				// Searching with empty input shows the full list again.
				chatAdapter.setList(listSession);
			}
			break;
		}
	}

	private void bindEvent() {
		chatAdapter.setOnRightItemClickListener(new SessionAdapter.onRightItemClickListener() {// 点击删除，清除会话操作
					@Override
					public void onRightItemClick(View v, int position) {

						// 1、执行删除会话操作
						SessionVo chatVo = (SessionVo) chatAdapter.getItem(position);
						// getItem uses the list the adapter currently shows. The row is deleted
						// from the database by sessionId, then removed from both lists, so it
						// disappears whether a search is active or not.
						DbIMUtils.deleteById(SessionVo.class, chatVo.getSessionId());

						// 2、移除集合中的数据
						listSession.remove(chatVo);
						listSearch.remove(chatVo);
						// Closes the swiped-open right area of the row before the adapter
						// refreshes.
						slvSession.hiddenRight(v.getRootView());
						// 3、刷新Adapter
						chatAdapter.notifyDataSetChanged();
					}
				});

		slvSession.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SessionVo sessionVo = (SessionVo) chatAdapter.getItem(position);
				if (sessionVo.getType() == 0) {
					AppManager.getInstance().finishActivity(SingleChatActivity.class);
					Intent intent = new Intent(mActivity, SingleChatActivity.class);

					// For a non-friend, a FriendsVo is built with the same fallback order as the
					// load: temporary friend, then history nickname, then the fixed "陌生人" label.
					FriendsVo friendsVo = DbIMUtils.findById(FriendsVo.class, sessionVo.getFromId());
					if (!ObjectUtil.isNotEmpty(friendsVo)) {// 非好友
						friendsVo = new FriendsVo();
						FriendsTmpVo friendTmpVo = DbIMUtils.findById(FriendsTmpVo.class, sessionVo.getFromId());
						ChatHistoryVo chat = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_class", "=", Integer.valueOf(0))
								.and("msg_identify", "=", App.getLoginUser().getUserId() + "|" + sessionVo.getFromId()));
						if (ObjectUtil.isNotEmpty(friendTmpVo)) {
							friendsVo.setUserName(friendTmpVo.getUserName());
							friendsVo.setFriendId(friendTmpVo.getFriendId());
							friendsVo.setAliasName(friendTmpVo.getAliasName());
							friendsVo.setNickName(friendTmpVo.getNickName());
							friendsVo.setHeadUrl(friendTmpVo.getHeadUrl());
						} else if (ObjectUtil.isNotEmpty(chat)) {
							friendsVo.setFriendId(sessionVo.getFromId());
							friendsVo.setAliasName(chat.getFromNickname());
							friendsVo.setNickName(chat.getFromNickname());
						} else {
							friendsVo.setFriendId(sessionVo.getFromId());
							friendsVo.setAliasName("陌生人");
							friendsVo.setNickName("陌生人");
						}
					}

					Bundle bundle = new Bundle();
					bundle.putSerializable("friendsVo", friendsVo);
					intent.putExtras(bundle);
					// The result comes back in onActivityResult, which re-sorts for any request
					// code.
					startActivityForResult(intent, 5000);
				} else if (sessionVo.getType() == 1) {
					AppManager.getInstance().finishActivity(ClusterChatActivity.class);
					Bundle bundle = new Bundle();
					// 群聊
					ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, sessionVo.getFromId());
					// If the cluster record is missing, the user sees a toast and no screen opens.
					if (ObjectUtil.isNotEmpty(clusterVo)) {
						bundle.putSerializable("clusterVo", clusterVo);
						Tools.changeActivityForResult(mActivity, ClusterChatActivity.class, bundle, 5555);
					} else {
						Tools.openToastLong(mActivity, "群资料获取失败");
					}
				} else if (sessionVo.getType() == 2) {// 群发消息记录
					LogUtils.s("msgIdentify---------------->" + sessionVo.getMsgIdentify());
					Bundle bundle = new Bundle();
					// The group-send history screen receives the message identifier, the last
					// content and the session's update time.
					bundle.putString("msgIdentify", sessionVo.getMsgIdentify());
					bundle.putString("content", sessionVo.getContent());
					bundle.putLong("cluster_time", sessionVo.getUpdate_date());
					Tools.changeActivity(mActivity, ClusterMsgHistoryActivity.class, bundle);
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request and result code. It re-sorts listSession in place so sessions keep
		// newest-first order within each read state, then rebinds the adapter.
		Collections.sort(listSession, comparator);
		chatAdapter.setList(listSession);
	}

	@Override
	public void onResume() {
		// Registering only when no receiver is held prevents a second registration on repeated
		// resumes without a stop.
		if (!ObjectUtil.isNotEmpty(newMsgReceiver)) {
			newMsgReceiver = new NewMsgReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.gardarel.im.action.IM_NEW_SESSION");
			// The second action is added only when MAIN_APP_PACKAGE is not empty, matching the
			// check in onReceive.
			if (ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)) {
				intentFilter.addAction(IConstant.MAIN_APP_PACKAGE + ".IM_NEW_SESSION");
			}
			mActivity.registerReceiver(newMsgReceiver, intentFilter);
		}

		// The list reloads on every resume, and the unread counts are saved each time.
		getSessionList();// 获取会话列表
		ChatMsgUtil.saveUnReadNums(getActivity());
		super.onResume();
	}

	/**
	 * 新会话消息广播
	 * 
	 */
	class NewMsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String mainAPPAction = "";
			if (ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)) {
				mainAPPAction = IConstant.MAIN_APP_PACKAGE + "." + "IM_NEW_SESSION";
			}
			// Accepts the fixed action or the package-based one built the same way as in onResume.
			if ("com.gardarel.im.action.IM_NEW_SESSION".equals(action) || action.equals(mainAPPAction)) {
				LogUtils.i(ChatSessionFragment.class, "新会话消息广播,action:" + action);
				// Each broadcast starts its own load thread. Results arrive as separate message
				// 0s, and the last one to arrive replaces listSession.
				getSessionList();// 获取会话列表
			}

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregistering here pairs with the registration in onResume. Clearing the field lets the
		// next onResume register a fresh receiver.
		if (ObjectUtil.isNotEmpty(newMsgReceiver)) {
			mActivity.unregisterReceiver(newMsgReceiver);
			newMsgReceiver = null;
		}
	}
}
