package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.ClusterLaunchMsgActivity;
import com.gardarel.im.ui.activity.ClusterMsgHistoryActivity;
import com.gardarel.im.ui.activity.ClusterSettingActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SingleChatSettingActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.widget.SwipeListView;
import com.gardarel.imserver.Seeds;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SessionsTest extends ImTestBase {

	/** zhangsan's main screen, with the friends and groups the sync service stores. */
	private static SwipeListView start() {
		MainActivity main = login("zhangsan", "123456");
		syncContacts();
		return main.findViewById(R.id.slvSession);
	}

	/** The main screen once 李四 (小李) has said 你好 and his row shows. */
	private static SwipeListView startWithLisisHello() throws Exception {
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.p2p(10002, "李四", 10001, "你好");
		}
		waitFor(() -> row(list, "小李") != null);
		return list;
	}

	/** The row of the list showing the name, or null. */
	private static View row(SwipeListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.txtName))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The unread badge on the row's avatar, or null when hidden or no row shows the name. */
	private static String badge(SwipeListView list, String name) {
		View row = row(list, name);
		TextView badge = row == null ? null : (TextView) ((ViewGroup) row.findViewById(R.id.imgHead).getParent()).getChildAt(1);
		return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
	}

	/** Opens the search bar of the chat tab and searches for the text. */
	private static void search(SwipeListView list, String text) {
		View tab = (View) list.getParent();
		tab.findViewById(R.id.imbRight).performClick();
		((EditText) tab.findViewById(R.id.edtSearch)).setText(text);
		tab.findViewById(R.id.imgbtnSearch).performClick();
	}

	private static MainActivity tap(SwipeListView list, String name) {
		View row = row(list, name);
		list.performItemClick(row, list.getPositionForView(row), 0);
		return (MainActivity) list.getContext();
	}

	/** Swipes the row left by hand, then taps the delete area it uncovers. */
	private static void swipeDelete(SwipeListView list, String name) {
		View row = row(list, name);
		float x = list.getWidth() - 10, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, x - list.getRightViewWidth(), y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x - list.getRightViewWidth(), y, 0));
		assertEquals(list.getRightViewWidth(), row.getScrollX());
		row.findViewById(R.id.txtSwipeDel).performClick();
	}

	/** A broadcast (群发) from its send screen to wangwu, the friend picked for it. */
	private static void broadcast(String text) {
		Bundle extras = new Bundle();
		extras.putSerializable("cluster_info_select", new ArrayList<>(List.of(DbIMUtils.findById(FriendsVo.class, 10003))));
		ClusterLaunchMsgActivity send = Robolectric.buildActivity(ClusterLaunchMsgActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ClusterLaunchMsgActivity.class).putExtras(extras)).setup().get();
		((EditText) send.findViewById(R.id.edtInput)).setText(text);
		send.findViewById(R.id.imbSendOrAdd).performClick();
	}

	@Test
	public void incomingMessagesForClosedChatsAreSavedAsUnreadSessions() throws Exception {
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.p2p(10002, "李四", 10001, "第一条");
			lisi.p2p(10002, "李四", 10001, "第二条");
			wangwu.cluster(10003, 20001, "王五", "开会了");
		}
		waitFor(() -> "2".equals(badge(list, "小李")) && "1".equals(badge(list, "项目组")));
		assertEquals(2, DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002")).size());
		assertEquals("开会了", ((ChatHistoryVo) DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("cluster_id", "=", 20001))).getContent());
		assertEquals(0, session(20001).getIsRead().intValue());
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("OSGIPrefs.ini", Context.MODE_PRIVATE).getInt("unRread", 0));
	}

	@Test
	public void rowsShowNamePreviewTimeAndBadge() throws Exception {
		SwipeListView list = start();
		String voice = UUID.randomUUID() + ".amr";
		RawClient.upload("20260101", voice, new byte[] { 1, 2, 3 });
		try (RawClient kefu = new RawClient("kefu"); RawClient wangwu = new RawClient("wangwu"); RawClient zhaoliu = new RawClient("zhaoliu");
				RawClient lisi = new RawClient("lisi")) {
			for (int i = 0; i < 100; i++) {
				lisi.p2p(10002, "李四", 10001, "消息" + i);
			}
			kefu.p2p(10009, "客服小美", 10001, "您好<image:5/>");
			wangwu.p2p(10003, "王五", 10001, media("video", "a.mp4"));
			wangwu.cluster(10003, 20001, "王五", media("file", "a.doc"));
			zhaoliu.p2p(10004, "赵六", 10001, RawClient.media("audio", voice, 3, 2, IConstant.IM_DOWNLOAD_PRE + "/20260101/" + voice));
		}
		waitFor(() -> row(list, "客服小美") != null && row(list, "王五") != null && row(list, "项目组") != null && row(list, "赵六") != null);
		CharSequence face = ((TextView) row(list, "客服小美").findViewById(R.id.txtMessage)).getText();
		assertEquals("您好<image:5/>", face.toString());
		assertEquals(1, ((Spanned) face).getSpans(0, face.length(), ImageSpan.class).length);
		assertEquals("[视频]", text(row(list, "王五"), R.id.txtMessage));
		assertEquals("[文件]", text(row(list, "项目组"), R.id.txtMessage));
		assertEquals("[语音]", text(row(list, "赵六"), R.id.txtMessage));
		assertTrue(new File(IConstant.DISKCACHE + "/audio/" + voice).exists());
		assertTrue(text(row(list, "王五"), R.id.txtTime).matches("(早上|上午|下午|晚上)  \\d\\d:\\d\\d"));
		assertEquals("1", badge(list, "王五"));
		waitFor(() -> "99+".equals(badge(list, "小李")));
	}

	@Test
	public void searchFiltersByNameOrLastMessage() throws Exception {
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.p2p(10002, "李四", 10001, "明天见");
			wangwu.cluster(10003, 20001, "王五", "开会了");
		}
		waitFor(() -> row(list, "小李") != null && row(list, "项目组") != null);
		search(list, "项目");
		waitFor(() -> list.getChildCount() == 1 && row(list, "项目组") != null);
		search(list, "明天");
		waitFor(() -> list.getChildCount() == 1 && row(list, "小李") != null);
		search(list, "没有这个");
		assertEquals("没有查询到结果", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getChildCount() == 0);
		((View) list.getParent()).findViewById(R.id.txtSearchCancel).performClick();
		waitFor(() -> list.getChildCount() == 2);
	}

	@Test
	public void swipeLeftAndDeleteRemovesTheSessionButKeepsItsHistory() throws Exception {
		SwipeListView list = startWithLisisHello();
		swipeDelete(list, "小李");
		waitFor(() -> list.getChildCount() == 0);
		assertNull(session(10002));
		assertEquals(1, DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002")).size());
	}

	/** Sessions removed elsewhere leave the list at its next load. */
	@Test
	public void reloadShowsThatNoSessionIsLeft() throws Exception {
		SwipeListView list = startWithLisisHello();
		DbIMUtils.delete(SessionVo.class, WhereBuilder.b("from_id", "==", 10002));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.gardarel.im.action.IM_NEW_SESSION"));
		waitFor(() -> list.getChildCount() == 0);
	}

	/** A friend and a group of the same id keep a session each; opening the chat reads only the friend's. */
	@Test
	public void friendAndGroupOfTheSameIdKeepTheirOwnSessions() throws Exception {
		Seeds.add(server, List.of("cluster|10002|家庭群|10003|10001,10003"));
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			wangwu.cluster(10003, 10002, "王五", "开会了");
			waitFor(() -> row(list, "家庭群") != null);
			lisi.p2p(10002, "李四", 10001, "你好");
		}
		waitFor(() -> "1".equals(badge(list, "小李")) && "1".equals(badge(list, "家庭群")));
		follow(tap(list, "小李"), SingleChatActivity.class).finish();
		assertEquals(0, session(10002, 0).getCount().intValue());
		assertEquals(1, session(10002, 1).getCount().intValue());
	}

	private static SessionVo session(int fromId, int type) {
		return DbIMUtils.findFirst(Selector.from(SessionVo.class).where("from_id", "=", fromId).and("type", "=", type));
	}

	@Test
	public void tappingRowsOpensTheirScreensAndClearsTheUnreadCount() throws Exception {
		SwipeListView list = start();
		broadcast("周末加班");
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			wangwu.cluster(10003, 20001, "王五", "开会了");
			lisi.p2p(10002, "李四", 10001, "你好");
		}
		waitFor(() -> "1".equals(badge(list, "小李")) && "1".equals(badge(list, "项目组")) && row(list, "群发消息记录") != null);

		follow(tap(list, "小李"), SingleChatActivity.class).finish();
		assertEquals(10002, SingleChatActivity.friendsVo.getFriendId().intValue());
		assertEquals(0, session(10002).getCount().intValue());
		follow(tap(list, "项目组"), ClusterChatActivity.class).finish();
		assertEquals(20001, ClusterChatActivity.clusterVo.getClusterID().intValue());
		assertEquals(1, session(20001).getIsRead().intValue());
		ClusterMsgHistoryActivity record = follow(tap(list, "群发消息记录"), ClusterMsgHistoryActivity.class);
		waitFor(() -> text(record.getWindow().getDecorView(), R.id.txtFSendContent).equals("周末加班"));
		assertEquals("1位收信人：\n王五", text(record.getWindow().getDecorView(), R.id.txtFSendFriendsName));
	}

	/** The chat a row opens passes its friend to the settings, which name them. */
	@Test
	public void chatSettingsOpenedFromARowNameTheFriend() throws Exception {
		SwipeListView list = startWithLisisHello();
		SingleChatActivity chat = start(tap(list, "小李"), SingleChatActivity.class).windowFocusChanged(true).get();
		chat.findViewById(R.id.txtRight).performClick();
		SingleChatSettingActivity settings = follow(chat, SingleChatSettingActivity.class);
		GridView tiles = settings.findViewById(R.id.gdvSingleSetting);
		assertEquals("小李", text(tiles.getAdapter().getView(0, null, tiles), R.id.txtAvatarName));
		settings.findViewById(R.id.relSingleCharClearHistory).performClick();
		assertEquals("确定删除和小李的聊天记录吗?", confirm(null));
	}

	@Test
	public void afterASearchTapAndSwipeDeleteUseTheFilteredRows() throws Exception {
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			wangwu.cluster(10003, 20001, "王五", "开会了");
			waitFor(() -> row(list, "项目组") != null);
			lisi.p2p(10002, "李四", 10001, "你好");
		}
		// the full list shows 小李 first, the filtered one only 项目组
		waitFor(() -> list.getChildCount() == 2 && row(list, "小李") == list.getChildAt(0));
		search(list, "项目");
		waitFor(() -> list.getChildCount() == 1);
		follow(tap(list, "项目组"), ClusterChatActivity.class).finish();
		swipeDelete(list, "项目组");
		waitFor(() -> list.getChildCount() == 0);
		assertNull(session(20001));
		assertEquals(1, session(10002).getCount().intValue());
	}

	@Test
	public void withoutSyncedContactsRowsFallBackAndAnOpenChatLeavesOtherSessionsUnread() throws Exception {
		SwipeListView list = login("zhangsan", "123456").findViewById(R.id.slvSession);
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.p2p(10002, "李四", 10001, "你好");
			wangwu.cluster(10003, 20001, "王五", "开会了");
			// a stranger is named from the message, an unknown group not at all
			waitFor(() -> row(list, "李四") != null && row(list, "陌生人") != null);
			tap(list, "陌生人");
			assertEquals("群资料获取失败", ShadowToast.getTextOfLatestToast());

			SingleChatActivity chat = follow(tap(list, "李四"), SingleChatActivity.class);
			wangwu.cluster(10003, 20001, "王五", "来了");
			waitFor(() -> session(20001).getCount() == 2);
			waitFor(() -> "2".equals(badge(list, "陌生人")) && row(list, "李四") != null);
			assertNull(badge(list, "李四"));
			chat.finish();
		}
	}

	@Test
	public void messagesFromABlockedGroupAreDropped() throws Exception {
		SwipeListView list = start();
		// 项目组 switched off on its settings screen
		Robolectric.buildActivity(ClusterSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), ClusterSettingActivity.class)
				.putExtra("fimaryId", 20001)).setup().get().findViewById(R.id.btnIsReceive).performClick();

		try (RawClient wangwu = new RawClient("wangwu"); RawClient kefu = new RawClient("kefu")) {
			wangwu.cluster(10003, 20001, "王五", "开会了");
			kefu.p2p(10009, "客服小美", 10001, "您好");
		}
		waitFor(() -> row(list, "客服小美") != null);
		assertEquals(1, list.getChildCount());
		assertEquals(1, DbIMUtils.findAll(ChatHistoryVo.class).size());
	}

	private static String media(String type, String name) {
		return RawClient.media(type, name, 3, 0, IConstant.IM_DOWNLOAD_PRE + "/20260101/" + name);
	}
}
