/*
 * Robolectric tests of the sync the IM service runs after login: friend groups, friends fetched
 * page by page, and clusters stored in the local database; the heartbeat and its reply; teardown
 * of the heartbeat on destroy; and the fetch after a forced re-login. Each test logs in with
 * login, starts the service with runService, then polls with waitFor until the stored rows or
 * recorded times appear. The heartbeat tests move time forward by idling the main looper, so the
 * heartbeat must be scheduled on that looper for them to pass.
 */
package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.OtherLoginDialogActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.UdpClientSocket;
import com.gardarel.imserver.Seeds;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SyncTest extends ImTestBase {

	@Test
	public void serviceStoresFriendGroupsFriendsPageByPageAndClusters() {
		// 31 more friends in zhangsan's group 我的好友, which then takes two pages of 30
		List<String> seed = new ArrayList<>();
		// Adds users 30100 to 30130 and a friend row from 10001 to each, written as pipe-separated
		// records for Seeds.
		for (int i = 0; i < 31; i++) {
			seed.add("user|" + (30100 + i) + "|user" + i + "|123456|用户" + i + "|1390000" + (1000 + i) + "|1|北京|0|");
			seed.add("friend|10001|" + (30100 + i) + "|0|");
		}
		Seeds.add(server, seed);
		login("zhangsan", "123456");
		runService();
		// 33 is the 31 seeded friends, plus the friend already in group 0, plus lisi (10002) in
		// group 101. Group 0 then holds 32 friends, so the count is only reached once the second
		// page of 30 has been stored.
		waitFor(() -> DbIMUtils.findAll(FriendsVo.class).size() == 33);
		// The false flag sorts ascending, which gives the order 0, 1, 2, 101 in the expected
		// string.
		List<FriendsGroupVo> groups = DbIMUtils.findAll(Selector.from(FriendsGroupVo.class).orderBy("group_id", false));
		assertEquals("[0 我的好友, 1 陌生人, 2 黑名单, 101 同事]", groups.stream().map(g -> g.getGroup_id() + " " + g.getGroup_name()).toList().toString());
		assertEquals(32, DbIMUtils.findAll(Selector.from(FriendsVo.class).where("group_id", "=", 0)).size());
		FriendsVo lisi = DbIMUtils.findById(FriendsVo.class, 10002);
		assertEquals(101, lisi.getGroupId().intValue());
		assertEquals("小李", lisi.getAliasName());
		assertEquals("项目组", DbIMUtils.findById(ClusterVo.class, 20001).getClusterName());
	}

	@Test
	public void heartbeatEveryThirtySecondsRecordsItsReply() {
		login("zhangsan", "123456");
		// Both fields are reset before the service starts. The wait below can then only pass on a
		// reply received after the start, and the assert shows that reply set the failure count of
		// 2 back to 0.
		UdpClientSocket.lastRevHeartTime = 0L;
		UdpClientSocket.heartFailureCount = 2;
		runService();
		waitFor(() -> UdpClientSocket.lastRevHeartTime > 0);
		assertEquals(0, UdpClientSocket.heartFailureCount);

		UdpClientSocket.lastSendHeartTime = 0L;
		UdpClientSocket.lastRevHeartTime = 0L;
		// Once the first exchange is done, 28 seconds of looper time must send nothing and the
		// next 2 seconds must send, so the next heartbeat falls between 28 and 30 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
		assertEquals(0L, UdpClientSocket.lastSendHeartTime.longValue());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(UdpClientSocket.lastSendHeartTime > 0);
		waitFor(() -> UdpClientSocket.lastRevHeartTime > 0);
	}

	/** A destroyed service leaves no heartbeat loop and no reply handler behind for the one restarted. */
	@Test
	public void destroyedServiceStopsItsHeartbeatAndHandler() {
		login("zhangsan", "123456");
		// onDestroy must both remove the service's handler from UdpClientSocket and cancel the
		// pending heartbeat; otherwise the 30-second idle below would set lastSendHeartTime.
		runService().onDestroy();
		assertFalse(UdpClientSocket.getInstance().getCallerHandler().containsKey(IecimService.class));
		UdpClientSocket.lastSendHeartTime = 0L;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(0L, UdpClientSocket.lastSendHeartTime.longValue());
	}

	@Test
	public void reloginAfterAnOtherPlaceLoginFetchesWhatCameMeanwhile() throws Exception {
		login("zhangsan", "123456");
		List<Integer> replies = new ArrayList<>();
		// Records the what of every reply with ret 0 that IecimManager delivers. The handler is
		// registered under this test class, so it sits beside the service's own handler.
		IecimManager.getInstance().registerHandler(new Handler(Looper.getMainLooper(), m -> {
			if (((ReceiveData) m.getData().getSerializable("receiveData")).getRet() == 0) {
				replies.add(m.what);
			}
			return true;
		}), SyncTest.class);
		// zhangsan signs in elsewhere, that client then becomes lisi and writes to the now offline zhangsan
		try (RawClient other = new RawClient("zhangsan")) {
			// The raw client first connects as zhangsan, then logs in as lisi and writes to 10001.
			// It is closed when the try block ends.
			other.login("lisi");
			other.p2p(10002, "李四", 10001, "你掉线了吗");
		}
		// Waits until a successful reply with what 13 has reached the handler before the notice
		// screen is built.
		waitFor(() -> replies.contains(13));

		// the notice the host opens on the other-login broadcast: it stops the client, 重新登录 starts it
		OtherLoginDialogActivity dialog = Robolectric.buildActivity(OtherLoginDialogActivity.class).setup().get();
		// The confirm button starts the client again. The session with 10002 only appears once the
		// message sent while zhangsan was away has been fetched.
		dialog.findViewById(R.id.btnConfirm).performClick();
		waitFor(() -> session(10002) != null);
		// Both 1558 and 1796 must have come back with ret 0 after the re-login; the list is the
		// failure message.
		assertTrue(replies.toString(), replies.containsAll(List.of(1558, 1796)));
	}
}
