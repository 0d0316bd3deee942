/*
 * Robolectric tests of the entry points a host app uses, run against the server that the test base
 * provides. They cover the signed-in-elsewhere dialog, SplashActivity deep links, screens opened
 * with extras, UdpClientSocket start and stop, and the Iecim request API with registered handlers.
 * login, listen, RawClient and waitFor are inherited helpers. started() takes intents off the
 * shadow's queue of started activities, so every call uses them up. The @After hook clears the
 * host package constant, so a test that sets it cannot affect the next one.
 */
package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.LoginVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.FriendsInvoteActivity;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.OtherLoginDialogActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.UdpClientSocket;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

/** What a host app uses: SplashActivity deep links, the screens, the socket, the request API. */
public class HostTest extends ImTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void standalone() {
		// An empty package puts OtherLoginDialogActivity back to its standalone behaviour for the
		// next test.
		IConstant.MAIN_APP_PACKAGE = "";
	}

	/** The next activity of that class started by anyone (intents of other classes are skipped). */
	static Intent started(Class<? extends Activity> cls) {
		// A one-slot array lets the lambda hand the matching intent back.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent i;
			// Non-matching intents are taken off the queue too, so a later started() call cannot
			// find them.
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The title bar, set when the window gets the focus. */
	private static String title(Class<? extends Activity> cls, Intent intent) {
		return text(Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get(), R.id.txtTitle);
	}

	@Test
	public void signedInElsewhereOpensTheDialogAndReloginStartsTheClientAgain() throws Exception {
		login("zhangsan", "123456");
		waitFor(() -> App.getLoginUser().getNickName() != null);
		// A second client logging in as the same user makes the app receive the sign-out, which
		// opens the dialog with a new-task flag.
		try (RawClient elsewhere = new RawClient("zhangsan")) {
			Intent intent = started(OtherLoginDialogActivity.class);
			assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
			OtherLoginDialogActivity dialog = Robolectric.buildActivity(OtherLoginDialogActivity.class, intent).setup().get();
			assertEquals("下线通知", text(dialog, R.id.txtDialogTitle));
			assertEquals("您的账号已在其他设备登录", text(dialog, R.id.txtContent));
			// By the time the dialog appears, the socket is closed and the service has been
			// stopped.
			assertNull(UdpClientSocket.getInstance().getSocket());
			assertEquals(IecimService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

			// Confirm finishes the dialog and opens the socket again.
			dialog.findViewById(R.id.btnConfirm).performClick();
			assertTrue(dialog.isFinishing());
			assertNotNull(UdpClientSocket.getInstance().getSocket());
			// the app logged in again with its stored user, which signs the other address out
			elsewhere.receive(13);
		}
	}

	@Test
	public void givingUpOpensLoginStandaloneOrTellsTheHost() {
		// Built without an intent. In standalone mode, cancel opens LoginActivity and finishes the
		// dialog.
		OtherLoginDialogActivity dialog = Robolectric.buildActivity(OtherLoginDialogActivity.class).setup().get();
		dialog.findViewById(R.id.btnCancel).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
		assertTrue(dialog.isFinishing());

		// With a host package set, the dialog title changes, and cancel broadcasts that package's
		// OTHER_LOGIN action instead of starting any activity.
		IConstant.MAIN_APP_PACKAGE = "com.gardarel.agency";
		dialog = Robolectric.buildActivity(OtherLoginDialogActivity.class).setup().get();
		assertEquals("世联集客下线通知", text(dialog, R.id.txtDialogTitle));
		dialog.findViewById(R.id.btnCancel).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.gardarel.agency.OTHER_LOGIN", sent.get(sent.size() - 1).getAction());
		assertNull(shadowOf(dialog).getNextStartedActivity());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void givingUpStandaloneStartsTheClientForTheLoginForm() throws Exception {
		login("zhangsan", "123456");
		waitFor(() -> App.getLoginUser().getNickName() != null);
		try (RawClient elsewhere = new RawClient("zhangsan")) {
			OtherLoginDialogActivity dialog = Robolectric.buildActivity(OtherLoginDialogActivity.class, started(OtherLoginDialogActivity.class)).setup().get();
			dialog.findViewById(R.id.btnCancel).performClick();
			assertEquals(LoginActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
			// Giving up also clears the logged-in user.
			assertNull(App.getLoginUser());
		}
		List<ReceiveData> got = listen(HostTest.class);
		login("zhangsan", "123456");
		// Command 530 with ret 0 is the login reply, as read in
		// hostHandlerGetsTheRepliesOfItsRequests. It shows that the client started for the login
		// form can still log in.
		waitFor(() -> got.stream().anyMatch(r -> r.getCmd() == 530 && r.getRet() == 0));
		try (RawClient lisi = new RawClient("lisi")) {
			// A message sent from another client has to reach the registered handler as command
			// 1547.
			lisi.p2pTaken(10002, "李四", 10001, "你好");
			waitFor(() -> cmds(got).contains(1547));
		}
	}

	@Test
	public void deepLinksOpenTheChatOrTheInvitationsForAKnownUser() {
		login("zhangsan", "123456");
		waitFor(() -> App.getLoginUser().getNickName() != null);
		// The friend has to be known before the deep link names them.
		syncContacts();

		SplashActivity splash = splash(splashIntent("zhangsan", "123456").putExtra("friUserName", "lisi"));
		// The splash forwards to the target screen and finishes at once.
		assertTrue(splash.isFinishing());
		follow(splash, SingleChatActivity.class);
		// The chat's static friendsVo is filled in later, so the test waits until it holds the
		// friend with id 10002.
		waitFor(() -> SingleChatActivity.friendsVo != null && SingleChatActivity.friendsVo.getFriendId() == 10002);

		splash = splash(splashIntent("zhangsan", "123456").putExtra("isFriApply", true));
		follow(splash, FriendsInvoteActivity.class);
	}

	@Test
	public void screensOpenDirectlyWithTheirExtras() {
		login("zhangsan", "123456");
		FriendsVo friend = new FriendsVo();
		friend.setFriendId(10009);
		friend.setNickName("客服小美");
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
				new Intent().putExtra("friendsVo", friend).putExtra("my_service", 1)).setup().windowFocusChanged(true).get();
		assertEquals("客服小美", text(chat, R.id.txtTitle));
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.txtRight).getVisibility());

		ClusterVo cluster = new ClusterVo();
		cluster.setClusterID(20001);
		cluster.setClusterName("项目组");
		assertEquals("项目组", title(ClusterChatActivity.class, new Intent().putExtra("clusterVo", cluster)));

		// A crashFlag of Y makes MainActivity show the crash toast.
		Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("crashFlag", "Y")).setup();
		assertEquals("程序出错，返回主页!", ShadowToast.getTextOfLatestToast());
		runService();
		assertEquals("新的朋友", title(FriendsInvoteActivity.class, new Intent()));
	}

	@Test
	public void socketStartsWithALoginThroughSplashAndStops() throws Exception {
		// The three-argument start does not log in directly. It starts SplashActivity with a
		// new-task flag, and there is no login user until that splash runs.
		UdpClientSocket.getInstance().start(app, "zhangsan", "123456");
		Intent intent = started(SplashActivity.class);
		assertEquals("zhangsan", intent.getStringExtra("username"));
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertNull(App.getLoginUser());
		splash(intent);
		waitFor(() -> App.getLoginUser() != null && App.getLoginUser().getNickName() != null);
		List<ReceiveData> got = listen(HostTest.class);
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.p2pTaken(10002, "李四", 10001, "你好");
			waitFor(() -> cmds(got).contains(1547));
		}

		// stop closes the socket and stops IecimService.
		UdpClientSocket.getInstance().stop(app);
		assertNull(UdpClientSocket.getInstance().getSocket());
		assertEquals(IecimService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	/** A first start while another program holds the local port neither throws nor logs success. */
	@Test
	public void firstStartWithThePortTakenReportsFailure() throws Exception {
		// The earlier socket is stopped first. The loop then retries until this test can bind the
		// local port itself and hold it.
		UdpClientSocket.getInstance().stop(app);
		DatagramSocket[] taken = new DatagramSocket[1];
		waitFor(() -> {
			try {
				taken[0] = new DatagramSocket(IConstant.LOCALPORT);
				return true;
			} catch (SocketException e) {
				return false;
			}
		});
		// The singleton field is swapped out so that getInstance builds a new client whose first
		// start finds the port taken. The running instance is put back in the finally block.
		Field single = UdpClientSocket.class.getDeclaredField("udpClientSocket");
		single.setAccessible(true);
		Object running = single.get(null);
		single.set(null, null);
		try {
			UdpClientSocket.getInstance().start();
			// The failure is only logged under the UdpClientSocket tag, and start must not throw.
			assertTrue(ShadowLog.getLogsForTag("UdpClientSocket").stream().anyMatch(l -> l.msg.equals("IM通讯Socket启动失败")));
		} finally {
			UdpClientSocket.getInstance().stop(app);
			single.set(null, running);
			taken[0].close();
		}
	}

	@Test
	public void hostStartWhileRunningReturnsAndLogsInOnTheNewSocket() throws Exception {
		login("zhangsan", "123456");
		waitFor(() -> App.getLoginUser().getNickName() != null);
		List<ReceiveData> got = listen(HostTest.class);
		// the login's replies have been handled, so the receive thread now waits in receive()
		Thread.sleep(500);
		// A host start while the client is running must return within five seconds, not wait on
		// the receiving thread.
		Thread host = new Thread(() -> UdpClientSocket.getInstance().start(app, "zhangsan", "123456"));
		host.start();
		host.join(5000);
		assertFalse("start() returns", host.isAlive());
		// The restart goes through the splash again, and its login must succeed on the new socket.
		splash(started(SplashActivity.class));
		waitFor(() -> got.stream().anyMatch(r -> r.getCmd() == 530 && r.getRet() == 0));
	}

	@Test
	public void hostHandlerGetsTheRepliesOfItsRequests() {
		List<ReceiveData> got = listen(HostTest.class);
		Iecim iecim = IecimManager.getInstance();
		// Requests need no screens; their replies reach the handler registered under the test
		// class.
		iecim.login("zhangsan", "123456");
		waitFor(() -> got.size() == 1);
		// the data read with the models the app's own screens read it with
		assertEquals(530, got.get(0).getCmd());
		assertEquals(10001, JsonTools.getObject(got.get(0).getData(), LoginVo.class).getUser_id().intValue());
		iecim.getFriInfoByUserName("lisi");
		waitFor(() -> got.size() == 2);
		assertEquals(1603, got.get(1).getCmd());
		assertEquals(10002, JsonTools.getObject(got.get(1).getData(), UserInfoVo.class).getUserId());
	}

	@Test
	public void noNetworkDropsTheRequestAndAnUnregisteredHandlerGetsNothing() {
		List<ReceiveData> got = listen(HostTest.class);
		Iecim iecim = IecimManager.getInstance();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the request is refused locally with a toast, so the server never
		// sees it.
		shadowOf(cm).setActiveNetworkInfo(null);
		iecim.login("zhangsan", "123456");
		assertEquals("网络连接已断开", ShadowToast.getTextOfLatestToast());
		shadowOf(cm).setActiveNetworkInfo(network);
		iecim.getFriInfoByUserName("lisi");
		waitFor(() -> got.size() == 1);
		// the login was never sent, so the server answers that no one is logged in
		assertEquals(1603, got.get(0).getCmd());
		assertEquals(1, got.get(0).getRet());

		// After unregistering, only the handler for String.class gets the next reply, and the
		// first list stays at one.
		iecim.unRegisterHandler(HostTest.class);
		List<ReceiveData> other = listen(String.class);
		iecim.login("zhangsan", "123456");
		waitFor(() -> other.size() == 1);
		assertEquals(1, got.size());
	}
}
