/*
 * The tests drive MoveToGroupActivity, opened from lisi's profile through openMove. Rows are
 * picked by group name through position and pick. Results are checked in three places: the latest
 * toast, the stored FriendsVo, CacheVo or FriendsGroupVo rows, and the profile once the picker's
 * result is handed back with receiveResult. blacklistFriend also sends raw messages as two other
 * accounts. It checks that only the sender outside the blacklist gets a stored message and a
 * notification.
 */
package com.gardarel.im.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.MoveToGroupActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Moving a friend to another group or the blacklist, and new friend groups. */
public class MoveToGroupTest extends FriendsTestBase {

	/** lisi's group is marked; another group is saved by the server (1542) and the profile shows it. */
	@Test
	public void moveFriendToGroup() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		MoveToGroupActivity move = openMove(info);
		ListView groups = move.findViewById(R.id.list_view);
		// Only the current group's row shows its arrow, which is how the marked group is told
		// apart.
		assertEquals(View.VISIBLE, groups.getAdapter().getView(position(groups, "同事"), null, groups).findViewById(R.id.right_arrow_img).getVisibility());
		pick(groups, "同事");
		// Picking the current group only shows a toast and leaves the picker open, so the next
		// pick can follow at once.
		assertEquals("已在该分组，请选择其他分组", toast());
		pick(groups, "我的好友");
		waitFor(move::isFinishing);
		assertEquals("移动分组成功", toast());
		// After the move to 我的好友, lisi's stored row (10002) holds group id 0.
		assertEquals(0, DbIMUtils.findById(FriendsVo.class, 10002).getGroupId().intValue());
		// Robolectric does not deliver the picker's result by itself. Passing its intent and
		// result code to the profile is what refreshes txtFriendsGrouping.
		shadowOf(info).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), null);
		assertEquals("我的好友", text(info, R.id.txtFriendsGrouping));
	}

	/**
	 * 黑名单, tapped twice before the reply: one blacklist row, found and reused by the second
	 * reply; the chat is refused; lisi's messages are neither saved nor notified, wangwu's are.
	 */
	@Test
	public void blacklistFriend() throws Exception {
		ShadowNotificationManager notices = notices();
		InfoFriendsActivity info = lisiProfile(loginSynced());
		MoveToGroupActivity move = openMove(info);
		ListView groups = move.findViewById(R.id.list_view);
		pick(groups, "黑名单");
		pick(groups, "黑名单");
		// Each reply shows one toast, so two toasts mean both replies were handled.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		// type 1 and operate_id 10002 select lisi's blacklist entries. A count of 1 shows that the
		// second reply inserted no new row.
		List<CacheVo> rows = DbIMUtils.findAll(Selector.from(CacheVo.class).where("type", "=", 1).and("operate_id", "=", 10002));
		assertEquals(1, rows.size());
		assertEquals(1, rows.get(0).getBlackList().intValue());
		shadowOf(info).receiveResult(move.getIntent(), shadowOf(move).getResultCode(), null);
		assertEquals("黑名单", text(info, R.id.txtFriendsGrouping));
		info.findViewById(R.id.btnFriendsSendMsg).performClick();
		assertEquals("该好友在黑名单中", toast());
		// No started activity means the refusal also blocked navigation, not just showed a toast.
		assertNull(shadowOf(info).getNextStartedActivity());

		// Both messages are sent before the clients close at the end of the block.
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.send("sendP2PMsgReq", 10002, "李四 ", 10001, "张三", "在吗 ");
			wangwu.send("sendP2PMsgReq", 10003, "王五 ", 10001, "张三", "你好 ");
		}
		waitFor(() -> !notices.getAllNotifications().isEmpty());
		List<Notification> notes = notices.getAllNotifications();
		assertEquals(1, notes.size());
		// The title is checked without the trailing space that was sent in the sender name.
		assertEquals("王五", notes.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(1, count(ChatHistoryVo.class, "from_id", 10003));
		// 10002 is lisi's id, so neither a history row nor a session exists for him.
		assertEquals(0, count(ChatHistoryVo.class, "from_id", 10002));
		assertEquals(0, count(SessionVo.class, "from_id", 10002));
	}

	/** "+" adds a group (1282): checks first, then the new group tops the list, is stored and can be chosen. */
	@Test
	public void createFriendGroup() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		MoveToGroupActivity move = openMove(info);
		ListView groups = move.findViewById(R.id.list_view);
		// The count is read before any group is added, so the later wait compares against the
		// original size.
		int before = groups.getAdapter().getCount();
		move.findViewById(R.id.txtRight).performClick();
		confirm("一二三四五六七八九十");
		// Ten characters is one over the limit the toast states.
		assertEquals("分组名称不能大于9个字符", toast());
		move.findViewById(R.id.txtRight).performClick();
		confirm("   ");
		// The blank name adds no toast, so the count stays at the one from the over-long name.
		assertEquals(1, ShadowToast.shownToastCount());
		move.findViewById(R.id.txtRight).performClick();
		// The inner spaces are removed, so the name that is shown and stored is 好朋友.
		confirm("好 朋 友");
		waitFor(() -> groups.getAdapter().getCount() == before + 1);
		// The new group is placed at position 0.
		assertEquals("好朋友", text(groups.getAdapter().getView(0, null, groups), R.id.group_name));
		FriendsGroupVo stored = DbIMUtils.findFirst(Selector.from(FriendsGroupVo.class).where("group_name", "=", "好朋友"));
		pick(groups, "好朋友");
		waitFor(move::isFinishing);
		// The id looked up by name before the pick is the group id that lisi's row now carries.
		assertEquals(stored.getGroup_id(), DbIMUtils.findById(FriendsVo.class, 10002).getGroupId().intValue());
	}

	private static MoveToGroupActivity openMove(InfoFriendsActivity info) {
		info.findViewById(R.id.relFriendsGrouping).performClick();
		MoveToGroupActivity move = follow(info, MoveToGroupActivity.class);
		// The window gains focus, as on a device: BaseActivity wires the title bar's "+" then.
		move.onWindowFocusChanged(true);
		return move;
	}

	private static int position(ListView groups, String name) {
		// The loop stops only on a match, so callers must pass a name that is in the list.
		for (int i = 0; ; i++) {
			if (name.equals(((FriendsGroupVo) groups.getAdapter().getItem(i)).getGroup_name())) {
				return i;
			}
		}
	}

	private static void pick(ListView groups, String name) {
		// Only the position reaches the list's item listener; no row view is passed.
		groups.performItemClick(null, position(groups, name), 0);
	}
}
