/*
 * Robolectric tests of group chat: opening a group from the contacts tab, from the sessions tab or
 * from a SplashActivity intent, then sending, receiving and loading older pages. The static
 * helpers form a chain that later tests and BroadcastTest reuse: loginSynced logs in and waits
 * until the group and both friends are in the database, openList and openChat then walk into the
 * first group. A second account talks to the server through RawClient, sending raw requests and
 * reading replies by number. Each test then checks the chat's adapter, the ChatHistoryVo rows and
 * the SessionVo rows.
 */
package com.gardarel.im.cluster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.RawClient;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.ClusterListActivity;
import com.gardarel.im.ui.activity.ClusterSettingActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.lidroid.xutils.db.sqlite.Selector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16–19: opening a group chat, sending, receiving and loading older messages. */
public class ClusterChatTest extends ImTestBase {

	/** The user logged in, group 20001 项目组 and both friends synced, the contacts tab shown. */
	static MainActivity loginSynced(String user) {
		// The service is run after login so the group and the friend list get synced; the contacts
		// tab is clicked only once one ClusterVo and two FriendsVo rows exist.
		MainActivity main = login(user, "123456");
		runService();
		waitFor(() -> count(ClusterVo.class) == 1 && count(FriendsVo.class) == 2);
		main.findViewById(R.id.radio_contacts).performClick();
		waitFor(() -> main.findViewById(R.id.linearMyGroup) != null);
		return main;
	}

	static MainActivity loginSynced() {
		return loginSynced("zhangsan");
	}

	/** 我的群 on the contacts tab. */
	static ClusterListActivity openList(MainActivity main) {
		// Opens 我的群 from the contacts tab and returns the started ClusterListActivity.
		main.findViewById(R.id.linearMyGroup).performClick();
		return follow(main, ClusterListActivity.class);
	}

	/** The first row of the group list, once the server's list is shown. */
	static ClusterChatActivity openChat(ClusterListActivity list) {
		ListView rows = list.findViewById(R.id.lsvGroup);
		// The group list fills in from the server asynchronously, so the row is clicked only once
		// it holds exactly one group.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		ClusterChatActivity chat = follow(list, ClusterChatActivity.class);
		// The window focus change is called by hand because the test activity gets no real focus.
		chat.onWindowFocusChanged(true);
		return chat;
	}

	static ClusterChatActivity openChat(MainActivity main) {
		return openChat(openList(main));
	}

	static long count(Class<?> cls) {
		try {
			// Returns -1 when the query throws, so a waitFor on a count simply keeps waiting.
			return App.db.count(Selector.from(cls));
		} catch (Exception e) {
			return -1;
		}
	}

	static void send(View screen, String text) {
		((EditText) screen.findViewById(R.id.edtInput)).setText(text);
		screen.findViewById(R.id.imbSendOrAdd).performClick();
	}

	static SessionVo session() throws Exception {
		return App.db.findFirst(Selector.from(SessionVo.class));
	}

	static String text(ListView list, int row) {
		// Position 0 of the chat adapter is the pull-down header, so message rows start at 1.
		return ((MessageVo) list.getAdapter().getItem(row)).getMsg_data();
	}

	@Test
	public void sendTextAndFace() throws Exception {
		ClusterChatActivity chat = openChat(loginSynced());
		View screen = chat.getWindow().getDecorView();
		assertEquals("项目组", chat.txtTitle.getText().toString());
		try (RawClient lisi = new RawClient("lisi")) {
			send(screen, "大家好");
			JSONObject m = new JSONObject(lisi.receive(2321));
			assertEquals("大家好", m.getString("msg_data"));
			assertEquals("张三", m.getString("from_nickname"));
			// lisi, online in the group, gets the message under 2321 with the group id 20001 and
			// the sender's nickname.
			assertEquals(20001, m.getInt("cluster_id"));
			chat.findViewById(R.id.imbFace).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			GridView faces = (GridView) ((ViewPager) chat.findViewById(R.id.viewPager)).getChildAt(0);
			// Position 1 on the first face page is sent as <image:2/>.
			faces.performItemClick(null, 1, 0);
			chat.findViewById(R.id.imbSendOrAdd).performClick();
			assertEquals("<image:2/>", new JSONObject(lisi.receive(2321)).getString("msg_data"));
		}
		// wangwu was offline: both come after his offline-message request
		try (RawClient wangwu = new RawClient("wangwu")) {
			// wangwu connects only after both sends, so both messages reach him as 6417 replies to
			// his offline-message request, in the order they were sent.
			wangwu.send("sendOffLineMsgReq", 10003);
			assertEquals("大家好", new JSONObject(wangwu.receive(6417)).getString("msg_data"));
			assertEquals("<image:2/>", new JSONObject(wangwu.receive(6417)).getString("msg_data"));
		}
		ListView lsv = chat.findViewById(R.id.lsvChat);
		assertEquals(3, lsv.getAdapter().getCount()); // the pull-down header and both messages
		// Both messages are saved once each, with msg_class 1 for group 20001.
		assertEquals(2, App.db.count(Selector.from(ChatHistoryVo.class).where("cluster_id", "=", 20001).and("msg_class", "=", 1)));
		SessionVo s = App.db.findFirst(Selector.from(SessionVo.class).where("from_id", "=", 20001));
		// The group's session has type 1 and stays read while the chat is open.
		assertEquals(1, s.getType().intValue());
		assertEquals(1, s.getIsRead().intValue());

		send(screen, "   ");
		assertEquals("输入的内容不能为空!", ShadowToast.getTextOfLatestToast());
		// The blank send is refused and the list keeps its three entries.
		assertEquals(3, lsv.getAdapter().getCount());
	}

	@Test
	public void receiveAndLoadOlder() throws Exception {
		try (RawClient lisi = new RawClient("lisi")) {
			for (int i = 1; i <= 12; i++) {
				// Names and texts are sent with a trailing space, and the app shows them trimmed;
				// the short sleep keeps the twelve send times apart, so their order stays fixed.
				lisi.send("sendClusterMsgReq", 10002, 20001, "李四 ", "m" + i + " ");
				Thread.sleep(3);
			}
			// zhangsan was offline: they come as 6417 after the login, saved as unread
			MainActivity main = login("zhangsan", "123456");
			runService();
			waitFor(() -> count(ChatHistoryVo.class) == 12 && count(ClusterVo.class) == 1);
			ListView sessions = main.findViewById(R.id.slvSession);
			waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
			// All twelve count as unread until the chat is opened from the session row.
			assertEquals(12, session().getCount().intValue());
			sessions.performItemClick(null, 0, 0);
			ClusterChatActivity chat = follow(main, ClusterChatActivity.class);
			assertEquals(0, session().getCount().intValue());

			ListView lsv = chat.findViewById(R.id.lsvChat);
			// The first page shows the header plus the newest ten, m3 to m12.
			assertEquals(11, lsv.getAdapter().getCount());
			assertEquals("m3", text(lsv, 1));
			lsv.getAdapter().getView(0, null, lsv).performClick(); // the pull-down header
			// The older page adds m1 and m2 on top: 13 entries, with m1 at 1 and m12 at 12.
			assertEquals(13, lsv.getAdapter().getCount());
			assertEquals("m1", text(lsv, 1));
			assertEquals("m12", text(lsv, 12));

			lisi.send("sendClusterMsgReq", 10002, 20001, "李四 ", "新消息 ");
			// The new message comes live and is appended at position 13, saved once, and the
			// session stays read.
			waitFor(() -> lsv.getAdapter().getCount() == 14);
			View row = lsv.getAdapter().getView(13, null, lsv);
			assertEquals("李四", ((TextView) row.findViewById(R.id.txtSendName)).getText().toString());
			assertEquals(13, count(ChatHistoryVo.class));
			assertEquals(1, session().getIsRead().intValue());
		}
	}

	@Test
	public void blockedGroupIsDropped() throws Exception {
		ClusterListActivity list = openList(loginSynced());
		ClusterSettingActivity set = ClusterManageTest.openSettings(openChat(list));
		// btnIsReceive blocks the group, recorded as a CacheVo of type 2 with isReceive 1 for
		// operate_id 20001.
		set.findViewById(R.id.btnIsReceive).performClick();
		CacheVo cache = App.db.findFirst(Selector.from(CacheVo.class).where("type", "=", 2).and("operate_id", "=", 20001));
		assertEquals(1, cache.getIsReceive().intValue());
		set.finish();
		ClusterChatActivity chat = openChat(list);
		ListView lsv = chat.findViewById(R.id.lsvChat);
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.send("createGroupReq", "周末", "");
			// lisi creates a second group, reads its id from nFamilyID in the 2306 reply and adds
			// 10001 to it, giving a message that is not blocked.
			int other = new JSONObject(lisi.receive(2306)).getInt("nFamilyID");
			lisi.send("clusterMemberManageReq", other, 0, "10001");
			lisi.send("sendClusterMsgReq", 10002, 20001, "李四 ", "屏蔽 ");
			lisi.send("sendClusterMsgReq", 10002, other, "李四 ", "别的群 ");
			// only the other group's message, after it, is saved; the open chat shows neither
			waitFor(() -> count(ChatHistoryVo.class) == 1);
			// The looper is idled so any pending UI update is applied before checking that the
			// open chat added nothing.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(other, ((ChatHistoryVo) App.db.findFirst(Selector.from(ChatHistoryVo.class))).getClusterId().intValue());
			assertEquals(1, lsv.getAdapter().getCount()); // just the pull-down header

			set = ClusterManageTest.openSettings(chat);
			// Clicking again unblocks the group, and the next message shows in the chat still open
			// under the settings screen.
			set.findViewById(R.id.btnIsReceive).performClick();
			lisi.send("sendClusterMsgReq", 10002, 20001, "李四 ", "恢复 ");
			waitFor(() -> lsv.getAdapter().getCount() == 2); // shown in the chat under its settings
			assertEquals(2, count(ChatHistoryVo.class)); // and saved once
		}
	}

	@Test
	public void otherGroupMessageStaysOut() throws Exception {
		ClusterChatActivity chat = openChat(loginSynced());
		ListView lsv = chat.findViewById(R.id.lsvChat);
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.send("createGroupReq", "周末", "");
			int other = new JSONObject(lisi.receive(2306)).getInt("nFamilyID");
			lisi.send("clusterMemberManageReq", other, 0, "10001");
			lisi.send("sendClusterMsgReq", 10002, other, "李四 ", "别的群 ");
			// The other group's message goes first; waiting for two saved rows makes sure both
			// were handled.
			lisi.send("sendClusterMsgReq", 10002, 20001, "李四 ", "本群 ");
			waitFor(() -> count(ChatHistoryVo.class) == 2);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, lsv.getAdapter().getCount()); // the pull-down header and 本群
			assertEquals("本群", text(lsv, 1));
			// The other group's message is saved as unread on its own session.
			assertEquals(1, session(other).getCount().intValue()); // unread
		}
	}

	@Test
	public void deepLinkOpensGroupChat() {
		loginSynced();
		// SplashActivity gets the login and a long clusterId; it signs in and goes straight to
		// ClusterChatActivity.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
		intent.putExtra("username", "zhangsan");
		intent.putExtra("password", "123456");
		intent.putExtra("clusterId", 20001L);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		ClusterChatActivity chat = follow(splash, ClusterChatActivity.class);
		// The group to open is held in the static clusterVo.
		assertEquals(20001, ClusterChatActivity.clusterVo.getClusterID().intValue());
		chat.onWindowFocusChanged(true);
		assertEquals("项目组", chat.txtTitle.getText().toString());
	}
}
