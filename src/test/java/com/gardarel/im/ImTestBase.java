package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.UdpClientSocket;
import com.gardarel.imserver.ImServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Each test runs the app as the manifest joins it (App, its UDP client and the native protocol
 * library) against a fresh IM server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
	protected ImServer server;

	@Before
	public void startServer() throws Exception {
		server = ImServer.start(IConstant.SERVERPORT, 10080, Paths.get("stubs/imserver/seed.txt"),
				Files.createTempDirectory("imserver"));
	}

	/** Closes the app's socket too, so that the next test's App can bind it again. */
	@After
	public void stopServer() {
		UdpClientSocket.getInstance().getCallerHandler().clear();
		UdpClientSocket.getInstance().stop(RuntimeEnvironment.getApplication());
		server.stop();
	}

	/**
	 * Runs the main looper, its clock moving with real time, until the condition holds: replies come
	 * in on the receive thread.
	 */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the screen that {@code from} started last, as the system would. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The standalone start: the login form, the splash login, then the main screen. */
	public static MainActivity login(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtUsername)).setText(username);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		SplashActivity splash = follow(login, SplashActivity.class);
		waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return follow(splash, MainActivity.class);
	}

	/**
	 * Runs IecimService as the system would once the login started it (it syncs friends and groups
	 * and handles the membership pushes); screens that bind it get this instance.
	 */
	public static IecimService startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(IecimService.class.getName(), intent.getComponent().getClassName());
		IecimService service = Robolectric.buildService(IecimService.class, intent).create().startCommand(0, 1).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(),
				service.onBind(intent));
		return service;
	}
}
