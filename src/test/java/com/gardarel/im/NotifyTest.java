/*
 * Logs the app in, has RawClient users send it messages, friend requests and a second sign-in, and
 * checks the notifications the shadow NotificationManager recorded, the broadcasts the app sent
 * and the SMS invitation intent. A test that acts for a host sets the host fields of IConstant
 * first, and standalone puts them back after. The notice switches are written to preferences
 * before the messages they should govern. Every test waits for the count of posted notices or
 * handled replies to rise before it asserts, because messages reach the app through the server on
 * another thread.
 */
package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.ui.activity.MobileContactsActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.PreferencesUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Notifications, the broadcasts and shared state offered to a host, and the host's settings. */
public class NotifyTest extends ImTestBase {
	/**
	 * Robolectric's application: its shadow holds the sent broadcasts, and its NotificationManager
	 * holds the posted notices.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void standalone() {
		// These statics outlive the test, so they are reset to the values the tests that set no
		// host rely on; otherwise one test's host would carry into the next.
		IConstant.MAIN_APP_PACKAGE = "";
		IConstant.MAIN_APPICONID = null;
		IConstant.MAIN_APP_DOWNLOAD_URL = "";
	}

	/** The switches a host's settings screen writes. */
	private void notices(boolean receive, boolean sound, boolean shake) {
		// Keys spelled as the app's settings use them; each message is governed by the values
		// written before it arrives.
		PreferencesUtil.setBooleanPreferences(app, "isReceiveNewMessage", receive);
		PreferencesUtil.setBooleanPreferences(app, "isHintSound", sound);
		PreferencesUtil.setBooleanPreferences(app, "isShakeSond", shake);
	}

	private List<Notification> posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private Notification last() {
		List<Notification> posted = posted();
		// Fails on an empty list, so it is called only after a waitFor on posted().
		return posted.get(posted.size() - 1);
	}

	private static String text(Notification n, String key) {
		// Requires the extra to be present; a missing key throws instead of returning.
		return n.extras.getCharSequence(key).toString();
	}

	/** What a tap on the notice does: a broadcast for the host. */
	private static Intent tap(Notification n) {
		// The pending intent must be a broadcast, not an activity start.
		assertTrue(shadowOf(n.contentIntent).isBroadcast());
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void newMessageIsNotifiedWithSoundAndVibration() throws Exception {
		// With a host package set, the tap's action carries that package as its prefix, as the
		// last asserts show.
		IConstant.MAIN_APP_PACKAGE = "com.host";
		notices(true, true, true);
		login("zhangsan", "123456");
		runService();
		// The friend row is waited for before any message is sent.
		waitFor(() -> DbIMUtils.findById(FriendsVo.class, 10002) != null);
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			// p2pTaken returns only after the server has taken lisi's message, so it comes in
			// before wangwu's.
			lisi.p2pTaken(10002, "李四", 10001, "你好<image:1/>");
			waitFor(() -> posted().size() == 1);
			wangwu.p2pTaken(10003, "王五", 10001, "在吗");
			waitFor(() -> posted().size() == 2);
		}
		// lisi's notice still opens lisi's chat after wangwu's
		Notification n = posted().stream().filter(p -> "李四".equals(text(p, Notification.EXTRA_TITLE))).findFirst().get();
		assertEquals("李四", text(n, Notification.EXTRA_TITLE));
		// The image tag in the text becomes the bracketed placeholder; a media body gives a
		// different one in the next test.
		assertEquals("你好[表情]", text(n, Notification.EXTRA_TEXT));
		// Sound and vibration both on gives both defaults; the next test traces (on, off, on) to
		// vibrate only and (on, on, off) to sound only.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		// With no MAIN_APPICONID set, the notice uses the launcher icon.
		assertEquals(R.drawable.ic_launcher, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals("com.host.BerIMNofitySingle", tap(n).getAction());
		assertEquals("lisi", tap(n).getStringExtra("friUserName"));
	}

	@Test
	public void preferencesChooseSoundOrVibrationOrNoNoticeAtAll() throws Exception {
		IConstant.MAIN_APPICONID = R.drawable.icon_avatar;
		login("zhangsan", "123456");
		// Handled replies are counted because, once receiving is switched off, the number of posts
		// no longer shows that a message arrived.
		List<ReceiveData> got = listen(NotifyTest.class);
		int sessionBroadcasts;
		try (RawClient lisi = new RawClient("lisi")) {
			notices(true, false, true);
			// A media body without a duration attribute.
			lisi.p2pTaken(10002, "李四", 10001, "<media type=\"image\" size=\"10\" name=\"a.jpg\" path=\"x\"/>");
			waitFor(() -> posted().size() == 1);
			assertEquals(Notification.DEFAULT_VIBRATE, last().defaults);
			assertEquals("[图片]", text(last(), Notification.EXTRA_TEXT));
			assertEquals(R.drawable.icon_avatar, last().getSmallIcon().getResId());
			// standalone: the tap has no action
			assertNull(tap(last()).getAction());

			notices(true, true, false);
			lisi.p2pTaken(10002, "李四", 10001, "二");
			waitFor(() -> posted().size() == 2);
			assertEquals(Notification.DEFAULT_SOUND, last().defaults);

			// Receiving off: no third notice is posted, so the wait is on the handler count
			// reaching three instead.
			notices(false, true, true);
			// Counted just before the third message, so the difference is that message alone.
			sessionBroadcasts = sessionBroadcasts();
			lisi.p2pTaken(10002, "李四", 10001, "三");
			waitFor(() -> got.size() == 3);
		}
		assertEquals(2, posted().size());
		// the sessions are told of it all the same
		assertEquals(sessionBroadcasts + 1, sessionBroadcasts());
	}

	private int sessionBroadcasts() {
		// With no host package, the session broadcast carries the app's own action, which is what
		// this counts.
		return (int) shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> "com.gardarel.im.action.IM_NEW_SESSION".equals(i.getAction())).count();
	}

	@Test
	public void friendRequestIsNotified() throws Exception {
		IConstant.MAIN_APP_PACKAGE = "com.host";
		notices(true, false, false);
		login("zhangsan", "123456");
		try (RawClient zhaoliu = new RawClient("zhaoliu")) {
			// Sent from 10004 to 10001 with the note as the last field; that note becomes the
			// notice text.
			zhaoliu.send("friendsManageReq", 10004, 10001, 0, 0, 0, "我是赵六");
			// Waits for zhaoliu's 1544 reply before polling the notices.
			zhaoliu.receive(1544);
			waitFor(() -> posted().size() == 1);
		}
		Notification n = last();
		assertEquals("好友申请通知：赵六", text(n, Notification.EXTRA_TITLE));
		assertEquals("我是赵六", text(n, Notification.EXTRA_TEXT));
		// Sound and vibration both switched off leaves no defaults at all.
		assertEquals(0, n.defaults);
		assertEquals("com.host.BerIMNofityFriApply", tap(n).getAction());
		// false as the default makes a missing extra fail the test.
		assertTrue(tap(n).getBooleanExtra("isFriApply", false));
	}

	@Test
	public void signInElsewhereIsNotified() throws Exception {
		notices(true, false, false);
		login("zhangsan", "123456");
		// The login user's nickname must be filled in before a second client signs in under the
		// same name.
		waitFor(() -> com.gardarel.im.app.App.getLoginUser().getNickName() != null);
		// A second login as zhangsan from a different socket, closed once the notice is posted.
		try (RawClient elsewhere = new RawClient("zhangsan")) {
			waitFor(() -> posted().size() == 1);
		}
		assertEquals("异地登录通知", text(last(), Notification.EXTRA_TITLE));
		assertEquals("您的账号在其他地方登录。", text(last(), Notification.EXTRA_TEXT));
	}

	@Test
	public void newSessionBroadcastForTheHost() throws Exception {
		IConstant.MAIN_APP_PACKAGE = "com.host";
		// A mutable holder the receiver can bump and the waitFor lambda can read, since a lambda
		// can capture only effectively final locals.
		AtomicInteger told = new AtomicInteger();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.incrementAndGet();
			}
		}, new IntentFilter("com.host.IM_NEW_SESSION"));
		login("zhangsan", "123456");
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.p2pTaken(10002, "李四", 10001, "一");
			lisi.p2pTaken(10002, "李四", 10001, "二");
			wangwu.p2pTaken(10003, "王五", 10001, "三");
			// Three messages, two of them from the same sender, must give three broadcasts: one
			// per message, not one per session.
			waitFor(() -> told.get() == 3);
		}
	}

	@Test
	public void smsInviteCarriesTheHostsDownloadAddress() {
		IConstant.MAIN_APP_PACKAGE = "com.gardarel.agency";
		IConstant.MAIN_APP_DOWNLOAD_URL = "http://host.example/agency.apk";
		// Registered under the contacts authority, so every query the contacts screen makes
		// returns the one row below.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
				// Columns come from the caller's projection; the row holds four values, and
				// MatrixCursor rejects a row that does not match the projection's width.
				MatrixCursor c = new MatrixCursor(projection);
				c.addRow(new Object[] {"老王", "13900000000", 0, 1});
				return c;
			}
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		login("zhangsan", "123456");
		MobileContactsActivity contacts = Robolectric.buildActivity(MobileContactsActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.list);
		// Total count minus header and footer views is the number of contact rows; the list fills
		// in later, so this waits for it.
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		// Builds the view for the first contact row (the position just after the headers) and taps
		// its invite link.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.txt_invitation).performClick();
		Intent sms = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number is taken from the contact row.
		assertEquals("smsto:13900000000", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		// The body is passed as the failure message, so a mismatch shows the full text.
		assertTrue(body, body.contains("安家客") && body.contains("推荐码：zhangsan") && body.endsWith("下载地址：http://host.example/agency.apk"));
	}
}
