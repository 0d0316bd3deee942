/*
 * Gives each Robolectric test a fresh server on the app's port before it runs, and tears down both
 * that server and the app's UDP socket after it, so tests share nothing through the socket. The
 * static helpers drive the app the way the system would. start and follow open the screen an
 * activity last asked for, runService runs the service Robolectric only recorded, and login chains
 * the form, the splash and the main screen. Replies arrive off the main thread, so every check
 * that depends on them goes through waitFor, which keeps the main looper running while it polls.
 * The other helpers read the database, the handlers' traffic and the shown view tree.
 */
package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.UdpClientSocket;
import com.gardarel.imserver.ImServer;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Each test runs the app as the manifest joins it (App, its UDP client and the native protocol
 * library) against a fresh IM server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
	/**
	 * Set anew in startServer before every test and stopped in stopServer after it.
	 */
	protected ImServer server;

	@Before
	public void startServer() throws Exception {
		// Bound to IConstant.SERVERPORT, the port that both the app and RawClient send to, and
		// given a new temporary directory on every start.
		server = ImServer.start(IConstant.SERVERPORT, 10080, Paths.get("stubs/imserver/seed.txt"),
				Files.createTempDirectory("imserver"));
	}

	/** Closes the app's socket too, so that the next test's App can bind it again. */
	@After
	public void stopServer() {
		// Clears the socket's caller handlers before the socket stops, so no handler registered in
		// this test is still there in the next.
		UdpClientSocket.getInstance().getCallerHandler().clear();
		UdpClientSocket.getInstance().stop(RuntimeEnvironment.getApplication());
		// The server stops last, once the app's socket no longer sends to it.
		server.stop();
	}

	/**
	 * Runs the main looper, its clock moving with real time, until the condition holds: replies come
	 * in on the receive thread.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// Ten seconds of real time; with a 20 ms looper step and a 20 ms sleep, the condition is
		// checked roughly every 40 ms.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advances the looper clock by 20 ms and runs whatever falls due, so handler messages
			// posted by the receive thread run before the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met on the last pass
			// still passes.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				// Gives the receive thread real time to deliver datagrams between looper steps.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interruption fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the screen that {@code from} started last, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		return start(from, cls).get();
	}

	/** The controller of the screen that {@code from} started last, set up as the system would. */
	public static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
		// getNextStartedActivity takes the intent off the queue, so a second call sees the start
		// after it; there must be a started activity, or the intent is null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test if the last start was for a different screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs the lifecycle up to resumed with the recorded intent, so the screen reads the
		// same extras it would get from the system.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Runs the IecimService the app started last (Robolectric records service starts but runs
	 * none), as the system would, and lets later bindService calls reach it.
	 */
	public static IecimService runService() {
		Application app = RuntimeEnvironment.getApplication();
		// Like activity starts, the recorded service start is consumed, so each runService takes
		// the next one.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(IecimService.class.getName(), intent.getComponent().getClassName());
		// create and then one startCommand (flags 0, startId 1), which is the single start the
		// system would deliver.
		IecimService service = Robolectric.buildService(IecimService.class, intent).create().startCommand(0, 1).get();
		// Registers this instance's binder for the started component, so a later bindService to it
		// connects to this service.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		return service;
	}

	/** The login form, filled in and submitted. */
	public static LoginActivity submitLogin(String username, String password) {
		// A new login screen on every call, set up to resumed before its fields are filled in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtUsername)).setText(username);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		// The click starts the login; the screen is returned so the caller can read what it
		// started.
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	/** The standalone start: the login form, the splash login, then the main screen. */
	public static MainActivity login(String username, String password) {
		ActivityController<SplashActivity> splash = start(submitLogin(username, password), SplashActivity.class);
		// peek leaves the intent queued, so follow can still take it; the wait ends once the
		// splash has started its next screen.
		waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		MainActivity main = follow(splash.get(), MainActivity.class);
		// The system destroys the finished splash; left registered, its 1555 handler would take
		// every profile asked for later (a friend's) for the logged-in user's own.
		splash.pause().stop().destroy();
		return main;
	}

	/** SplashActivity as a host starts it for the user. */
	public static Intent splashIntent(String username, String password) {
		// The extras are keyed "username" and "password", the keys the splash is started with
		// here.
		return new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
				.putExtra("username", username).putExtra("password", password);
	}

	public static SplashActivity splash(Intent intent) {
		return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
	}

	/** Every reply and push the app's handlers get, in order (a handler the way a host registers one). */
	public static List<ReceiveData> listen(Class<?> caller) {
		// The handler adds on the main looper while the test reads through waitFor and cmds; a
		// copy-on-write list lets a read iterate while an add happens.
		List<ReceiveData> got = new CopyOnWriteArrayList<>();
		// Messages for this handler run only while the main looper is run, as in waitFor's idle
		// steps; returning true marks each as handled.
		IecimManager.getInstance().registerHandler(new Handler(Looper.getMainLooper(), m -> {
			// A message with no "receiveData" entry adds null.
			got.add((ReceiveData) m.getData().getSerializable("receiveData"));
			return true;
		}), caller);
		return got;
	}

	public static List<Integer> cmds(List<ReceiveData> got) {
		// Command codes in arrival order, e.g. [530, ...] after a login.
		return got.stream().map(ReceiveData::getCmd).collect(Collectors.toList());
	}

	/** Runs IecimService until friends and groups are synced. */
	public static void syncContacts() {
		runService();
		// Both rows must exist, so the wait covers the friend sync and the group sync whichever
		// finishes first.
		waitFor(() -> DbIMUtils.findById(ClusterVo.class, 20001) != null && DbIMUtils.findById(FriendsVo.class, 10002) != null);
	}

	public static SessionVo session(int fromId) {
		// The first session row whose from_id matches, or null while none is saved yet.
		return DbIMUtils.findFirst(Selector.from(SessionVo.class).where("from_id", "=", fromId));
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Types into the latest AlertUtils dialog (when input is not null), taps its confirm button; returns its question. */
	public static String confirm(String input) {
		// The latest dialog shown anywhere in the test, not only one from a given screen.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (input != null) {
			((EditText) d.findViewById(R.id.edtDialog)).setText(input);
		}
		// The question is read before the click, while the dialog is still in place.
		String asked = text(d.getWindow().getDecorView(), R.id.txtDialogDesc);
		d.findViewById(R.id.txtDialogConfirm).performClick();
		return asked;
	}

	/** The texts of the shown TextViews under v, in layout order, each followed by '|'. */
	public static String shownText(View v) {
		StringBuilder b = new StringBuilder();
		// Invisible and gone views are skipped together with all of their children.
		if (v.getVisibility() == View.VISIBLE) {
			if (v instanceof TextView) {
				b.append(((TextView) v).getText()).append('|');
			}
			// Depth first, parent before children: a visible layout holding TextViews "a" and "b"
			// gives "a|b|".
			for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(shownText(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}

	/** The first shown view under v whose text is text, or null. */
	public static View shownView(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals compares characters, so styled text matches as well; the first match in
		// depth-first order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = shownView(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
