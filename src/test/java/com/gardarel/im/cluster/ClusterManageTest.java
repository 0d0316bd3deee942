/*
 * Drives the group screens against the seeded server under Robolectric: the list sync, creating a
 * group from a single chat, renaming and nicknames in settings, removing and adding members,
 * dismissing and leaving, and membership pushes that arrive while logged in. Each test logs in
 * through ClusterChatTest's helpers, walks from screen to screen by clicking views and following
 * the started activity, and waits on toasts, adapter counts or database rows because the server's
 * replies arrive asynchronously. RawClient connections act as the other accounts, either reading
 * the pushes the app's actions cause or sending requests the app must react to.
 */
package com.gardarel.im.cluster;

import static com.gardarel.im.cluster.ClusterChatTest.count;
import static com.gardarel.im.cluster.ClusterChatTest.loginSynced;
import static com.gardarel.im.cluster.ClusterChatTest.openChat;
import static com.gardarel.im.cluster.ClusterChatTest.openList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.RawClient;

import com.gardarel.im.R;
import com.gardarel.im.adapter.ClusterSettingAdapter;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.ClusterLaunchActivity;
import com.gardarel.im.ui.activity.ClusterListActivity;
import com.gardarel.im.ui.activity.ClusterSettingActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SingleChatSettingActivity;
import com.gardarel.imserver.Seeds;
import com.lidroid.xutils.db.sqlite.Selector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 36–42, 44 and 64: the group list, creating groups, settings, members, leaving, pushes. */
public class ClusterManageTest extends ImTestBase {

	/**
	 * Opens the settings from the chat's right title button and returns only once the member grid
	 * holds more than one tile, so callers read loaded members; tests that need an exact count
	 * still wait again.
	 */
	static ClusterSettingActivity openSettings(ClusterChatActivity chat) {
		chat.txtRight.performClick();
		ClusterSettingActivity set = follow(chat, ClusterSettingActivity.class);
		GridView grid = set.findViewById(R.id.gridFsendSetting);
		waitFor(() -> grid.getAdapter().getCount() > 1);
		return set;
	}

	/**
	 * The cast fails if the id names a view that is not a TextView, and an id missing from the
	 * dialog ends in a NullPointerException on getText.
	 */
	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Compares against the latest toast only, so an earlier toast with the same text satisfies it
	 * at once; callers wait for a text that differs from the last one shown.
	 */
	static void awaitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The picker's list once loaded, with the title bar the system would show. */
	static ListView pickerList(ClusterLaunchActivity picker) {
		// Robolectric never gives the window focus, so the callback is invoked directly; the wait
		// returns once at least one candidate row is present.
		picker.onWindowFocusChanged(true);
		ListView list = picker.findViewById(R.id.listData);
		waitFor(() -> list.getAdapter().getCount() > 0);
		return list;
	}

	@Test
	public void listGroups() throws Exception {
		MainActivity main = loginSynced();
		// A group with id 99 is saved locally before the list opens, so the test can show it
		// vanishing when the server's list replaces the stored rows.
		ClusterVo old = new ClusterVo();
		old.setClusterID(99);
		old.setClusterName("旧群");
		App.db.save(old);
		ClusterListActivity list = openList(main);
		ListView rows = list.findViewById(R.id.lsvGroup);
		// the stored groups are shown, then replaced by the server's list: 旧群 is deleted
		waitFor(() -> rows.getAdapter().getCount() == 1 && count(ClusterVo.class) == 1);
		// getView with a null convertView inflates a fresh row, so the name is read straight from
		// the adapter's first item.
		assertEquals("项目组", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.txtGroupName)).getText().toString());
	}

	@Test
	public void createFromSingleChat() throws Exception {
		loginSynced();
		// The friend 10002 comes from the database and is passed as the extra the chat screen
		// reads.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleChatActivity.class);
		intent.putExtra("friendsVo", App.db.findById(FriendsVo.class, 10002));
		SingleChatActivity single = Robolectric.buildActivity(SingleChatActivity.class, intent).setup().get();
		single.onWindowFocusChanged(true);
		single.findViewById(R.id.txtRight).performClick();
		SingleChatSettingActivity singleSet = follow(single, SingleChatSettingActivity.class);
		GridView tiles = singleSet.findViewById(R.id.gdvSingleSetting);
		tiles.performItemClick(null, 1, 0); // the "+" tile after the partner
		ClusterLaunchActivity picker = follow(singleSet, ClusterLaunchActivity.class);
		ListView list = pickerList(picker);
		assertEquals("创建群", text(picker, R.id.txtRight));
		// Confirming with nothing picked only toasts and starts no screen.
		assertEquals(1, list.getAdapter().getCount()); // lisi, the partner, is left out
		picker.findViewById(R.id.txtRight).performClick();
		assertEquals("请选择你要发送的好友", ShadowToast.getTextOfLatestToast());

		// Picks the only remaining friend; wangwu's connection is opened before the create so the
		// push it causes is caught.
		list.performItemClick(null, 0, 0);
		try (RawClient wangwu = new RawClient("wangwu")) {
			picker.findViewById(R.id.txtRight).performClick();
			// The creation reply is asynchronous, so the toast is checked only after the chat
			// screen has been started.
			waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
			assertEquals("创建群成功!", ShadowToast.getTextOfLatestToast());
			ClusterChatActivity chat = follow(picker, ClusterChatActivity.class);
			chat.onWindowFocusChanged(true);
			// The title joins the chosen members' names with 、; the creator's own name is not part
			// of it.
			assertEquals("李四、王五", chat.txtTitle.getText().toString());
			assertTrue(picker.isFinishing());
			// wangwu's 2307 push carries action 0 and the new group's name.
			JSONObject added = new JSONObject(wangwu.receive(2307));
			assertEquals(0, added.getInt("action"));
			assertEquals("李四、王五", added.getString("clustername"));
		}
		// Two groups means the seeded 项目组 plus the new one.
		waitFor(() -> count(ClusterVo.class) == 2); // the service's next list sync
	}

	@Test
	public void settingsNameAndNickname() throws Exception {
		ClusterChatActivity chat = openChat(loginSynced());
		ClusterSettingActivity set = openSettings(chat);
		GridView grid = set.findViewById(R.id.gridFsendSetting);
		waitFor(() -> grid.getAdapter().getCount() == 5); // 3 members, then "+" and "−" for the creator
		assertEquals("项目组", text(set, R.id.txtFSendName));
		assertEquals("解散群", text(set, R.id.btnGroupExitDismiss));
		// The first tile is the creator, user 10001, and the three stored members of group 20001
		// match the three member tiles before "+" and "−".
		assertEquals(10001, ((ClusterMemberVo) grid.getAdapter().getItem(0)).getUserId().intValue());
		assertEquals(3, App.db.count(Selector.from(ClusterMemberVo.class).where("cluster_id", "=", 20001)));
		grid.performItemClick(null, 1, 0); // lisi, a friend
		assertEquals(InfoFriendsActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());

		// The name dialog refuses two spaces as blank and 50 characters as over the 49 limit; the
		// accepted name loses its inner space, so 研发 项目组 is shown and stored in ClusterVo 20001 as
		// 研发项目组.
		set.findViewById(R.id.relFSendName).performClick();
		confirm("  ");
		assertEquals("请输入修改的名称", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.relFSendName).performClick();
		// Replacing each NUL of a 50-char array with 名 gives a 50-character name.
		confirm(new String(new char[50]).replace('\0', '名'));
		assertEquals("群名称不能大于49个字符", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.relFSendName).performClick();
		confirm("研发 项目组");
		awaitToast("群名称修改成功!");
		assertEquals("研发项目组", text(set, R.id.txtFSendName));
		assertEquals("研发项目组", App.db.findById(ClusterVo.class, 20001).getClusterName());

		// The nickname has its own checks: empty is refused and ten characters exceed the
		// 9-character limit.
		set.findViewById(R.id.relFSendMyName).performClick();
		confirm("");
		assertEquals("请输入修改的备注名称", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.relFSendMyName).performClick();
		confirm("一二三四五六七八九十");
		assertEquals("备注不能大于9个字符", ShadowToast.getTextOfLatestToast());
		set.findViewById(R.id.relFSendMyName).performClick();
		confirm("老张");
		awaitToast("群备注修改成功!");
		assertEquals("老张", text(set, R.id.txtFSendMyName));
		ClusterSettingActivity again = openSettings(chat); // the member list now carries it
		// A second settings screen is opened so the nickname is read from reloaded member data,
		// not from the field set on the first screen.
		waitFor(() -> "老张".equals(text(again, R.id.txtFSendMyName)));
	}

	@Test
	public void removeAndAddMember() throws Exception {
		ClusterSettingActivity set = openSettings(openChat(loginSynced()));
		GridView grid = set.findViewById(R.id.gridFsendSetting);
		// With three members the tiles are 0 creator, 1 lisi, 2 wangwu, 3 "+", 4 "−".
		waitFor(() -> grid.getAdapter().getCount() == 5);
		try (RawClient wangwu = new RawClient("wangwu")) {
			grid.performItemClick(null, 4, 0); // "−": delete mode
			// In delete mode the creator's own tile is refused with a toast and nothing is sent.
			grid.performItemClick(null, 0, 0);
			assertEquals("不能移除自己", ShadowToast.getTextOfLatestToast());
			grid.performItemClick(null, 2, 0);
			awaitToast("移除王五成员成功!");
			// After the removal the grid is 0 creator, 1 lisi, 2 "+", 3 "−", which is why the next
			// tap at 2 opens the picker.
			assertEquals(4, grid.getAdapter().getCount());
			// The removal's 2307 push carries action 1, against action 0 for the add below.
			assertEquals(1, new JSONObject(wangwu.receive(2307)).getInt("action"));

			grid.performItemClick(null, 2, 0); // "+"
			// The picker is started for a result, and its intent is kept because the result has to
			// be handed back to the settings screen by hand.
			Intent toPicker = shadowOf(set).peekNextStartedActivityForResult().intent;
			ClusterLaunchActivity picker = follow(set, ClusterLaunchActivity.class);
			ListView list = pickerList(picker);
			assertEquals("添加成员", text(picker, R.id.txtTitle));
			assertEquals(1, list.getAdapter().getCount()); // members are left out
			picker.findViewById(R.id.txtRight).performClick();
			assertEquals("请选择你要添加的好友", ShadowToast.getTextOfLatestToast());
			list.performItemClick(null, 0, 0);
			picker.findViewById(R.id.txtRight).performClick();
			assertTrue(picker.isFinishing());
			// Passes the picker's result code and intent to the settings screen, which then sends
			// the add; the grid returns to five tiles.
			shadowOf(set).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
			awaitToast("添加成员成功!");
			assertEquals(5, grid.getAdapter().getCount());
			assertEquals(0, new JSONObject(wangwu.receive(2307)).getInt("action"));
		}
	}

	/** A failed add leaves the next 2308 reply to the removal; the picker lets go of the service when destroyed. */
	@Test
	public void removeAfterFailedAdd() throws Exception {
		ClusterSettingActivity set = openSettings(openChat(loginSynced()));
		GridView grid = set.findViewById(R.id.gridFsendSetting);
		waitFor(() -> grid.getAdapter().getCount() == 5);
		grid.performItemClick(null, 4, 0); // "−"
		grid.performItemClick(null, 2, 0);
		awaitToast("移除王五成员成功!");
		grid.performItemClick(null, 2, 0); // "+"
		Intent toPicker = shadowOf(set).peekNextStartedActivityForResult().intent;
		// start keeps the controller so the picker can be driven through pause, stop and destroy
		// after its confirm.
		ActivityController<ClusterLaunchActivity> picker = start(set, ClusterLaunchActivity.class);
		pickerList(picker.get()).performItemClick(null, 0, 0);
		picker.get().findViewById(R.id.txtRight).performClick();
		// Destroying the picker must unbind exactly one service connection.
		picker.pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		// The last field lists the members, so with only 10002 the add sent once the result
		// arrives is refused with the server's error.
		Seeds.add(server, List.of("cluster|20001|项目组|10001|10002")); // zhangsan is out when the add comes
		shadowOf(set).receiveResult(toPicker, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		awaitToast("群不存在或您不在群中");
		// Restores 10001 as a member so the following removal succeeds, and its toast proves the
		// removal got its own reply.
		Seeds.add(server, List.of("cluster|20001|项目组|10001|10001,10002"));
		// After wangwu's removal the tiles are 0 creator, 1 lisi, 2 "+", 3 "−"; 3 enters delete
		// mode, 1 removes lisi, leaving three tiles.
		grid.performItemClick(null, 3, 0); // "−"
		grid.performItemClick(null, 1, 0);
		awaitToast("移除李四成员成功!");
		assertEquals(3, grid.getAdapter().getCount());
	}

	/** A tile that showed a member without a photo loads the photo of the next member with one. */
	@Test
	public void recycledAvatarTile() {
		// The adapter gets a null second argument; only setList and getView are exercised.
		ClusterSettingAdapter adapter = new ClusterSettingAdapter(RuntimeEnvironment.getApplication(), null);
		ClusterMemberVo photo = new ClusterMemberVo();
		// The head URL names a bundled drawable by resource id, so the load needs no network.
		photo.setHeadUrl("drawable://" + R.drawable.icon_coworker);
		View tile = null;
		// The same tile is passed back as convertView each round: photo, no photo, photo again, so
		// the third round must load even though the tile last showed a member without one.
		for (ClusterMemberVo m : new ClusterMemberVo[] { photo, new ClusterMemberVo(), photo }) {
			adapter.setList(Arrays.asList(m));
			tile = adapter.getView(0, tile, null);
			ImageView img = tile.findViewById(R.id.imgAvatar);
			Drawable before = img.getDrawable();
			// Only photo rounds are awaited: the image must change from what the recycled tile
			// held before getView.
			if (m == photo) {
				waitFor(() -> img.getDrawable() != before);
			}
		}
	}

	/** Hands back the result a screen finished with, as the system would. */
	static void returnTo(Activity caller, Class<?> started, int resultCode) {
		// The result carries no data intent, so only the result code reaches the caller.
		shadowOf(caller).receiveResult(new Intent(caller, started), resultCode, null);
	}

	@Test
	public void dismissAsCreator() throws Exception {
		ClusterListActivity list = openList(loginSynced());
		ClusterChatActivity chat = openChat(list);
		// One message is sent first so that a session and a history row exist and their deletion
		// can be checked.
		ClusterChatTest.send(chat.getWindow().getDecorView(), "再见");
		ClusterSettingActivity set = openSettings(chat);
		waitFor(() -> "解散群".equals(text(set, R.id.btnGroupExitDismiss)));
		// lisi's connection is open during the dismiss to catch the 2325 push naming group 20001.
		try (RawClient lisi = new RawClient("lisi")) {
			set.findViewById(R.id.btnGroupExitDismiss).performClick();
			assertEquals("确定解散群吗？", text(ShadowDialog.getLatestDialog(), R.id.txtDialogDesc));
			// The dismiss dialog has no input field, so no text is given.
			confirm(null);
			awaitToast("解散群成功!");
			assertEquals(20001, new JSONObject(lisi.receive(2325)).getInt("cluster_id"));
		}
		assertTrue(set.isFinishing());
		// Dismissing deletes the group, its session and its chat history locally, so all three
		// counts reach zero.
		assertEquals(0, count(ClusterVo.class));
		assertEquals(0, count(SessionVo.class));
		assertEquals(0, count(ChatHistoryVo.class));
		// the chat closes with it, and the group list reloads
		returnTo(chat, ClusterSettingActivity.class, shadowOf(set).getResultCode());
		assertTrue(chat.isFinishing());
		// The list's reload finds no groups, toasts 没有加入群 and leaves the list empty.
		returnTo(list, ClusterChatActivity.class, shadowOf(chat).getResultCode());
		awaitToast("没有加入群");
		assertEquals(0, ((ListView) list.findViewById(R.id.lsvGroup)).getAdapter().getCount());
	}

	@Test
	public void leaveAsMember() throws Exception {
		ClusterSettingActivity set = openSettings(openChat(loginSynced("lisi")));
		GridView grid = set.findViewById(R.id.gridFsendSetting);
		waitFor(() -> "退出群".equals(text(set, R.id.btnGroupExitDismiss)));
		waitFor(() -> grid.getAdapter().getCount() == 3); // no "+" and "−" tiles
		set.findViewById(R.id.relFSendName).performClick();
		assertNull(ShadowDialog.getLatestDialog()); // only the creator renames
		set.findViewById(R.id.btnGroupExitDismiss).performClick();
		assertEquals("退出群后,将不再接收此群消息。", text(ShadowDialog.getLatestDialog(), R.id.txtDialogDesc));
		confirm(null);
		awaitToast("退出群成功!");
		assertEquals(0, count(ClusterVo.class));
		// 4444 is the result code the settings screen sets when a member leaves.
		assertEquals(4444, shadowOf(set).getResultCode());
		assertTrue(set.isFinishing());
	}

	@Test
	public void membershipPushes() throws Exception {
		// wangwu is the logged-in app; lisi and zhangsan act through raw clients.
		loginSynced("wangwu");
		try (RawClient lisi = new RawClient("lisi"); RawClient zhangsan = new RawClient("zhangsan")) {
			// lisi creates 周末, reads the new id from nFamilyID in the 2306 reply, then adds 10003,
			// which the app announces with a toast and stores.
			lisi.send("createGroupReq", "周末", "");
			int id = new JSONObject(lisi.receive(2306)).getInt("nFamilyID");
			lisi.send("clusterMemberManageReq", id, 0, "10003");
			awaitToast("您被加入\"周末\"群");
			assertEquals("周末", App.db.findById(ClusterVo.class, id).getClusterName());
			// A group message to 周末 gives one history row and one session.
			lisi.send("sendClusterMsgReq", 10002, id, "李四 ", "周末好 ");
			waitFor(() -> count(ChatHistoryVo.class) == 1 && count(SessionVo.class) == 1);

			// Removing 10003 deletes 周末 locally with its history and session, leaving only the
			// seeded 项目组.
			lisi.send("clusterMemberManageReq", id, 1, "10003");
			waitFor(() -> count(ClusterVo.class) == 1);
			assertEquals(0, count(ChatHistoryVo.class));
			assertEquals(0, count(SessionVo.class));

			// zhangsan dismisses 20001 and the app drops its last stored group.
			zhangsan.send("dissmissGroupReq", 20001);
			awaitToast("\"项目组\"被解散了");
			assertEquals(0, count(ClusterVo.class));
		}
	}
}
