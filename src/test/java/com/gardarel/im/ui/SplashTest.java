package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.RadioButton;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.ClusterChatActivity;
import com.gardarel.im.ui.activity.FriendsInvoteActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.ui.fragment.ChatSessionFragment;
import com.gardarel.im.ui.fragment.ContactsFragment;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.PreferencesUtil;
import com.gardarel.imserver.Seeds;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashTest extends ImTestBase {

	@Test
	public void firstLoginStoresProfileOpensDatabaseAndStartsService() {
		Application app = RuntimeEnvironment.getApplication();
		login("zhangsan", "123456");
		runService();
		assertTrue(app.getDatabasePath("Gardarel_IM_10001").exists());
		UserInfoVo me = App.getLoginUser();
		assertEquals("张三", me.getNickName());
		assertEquals("123456", me.getPassword());
		assertEquals("zhangsan", ((UserInfoVo) PreferencesUtil.getObjectPreferences(app, "zhangsan")).getUserName());
		assertEquals("张三", DbIMUtils.findById(UserInfoVo.class, 10001).getNickName());
	}

	@Test
	public void storedUserTakesTheFastPathAndIsRoutedByTheExtras() {
		login("zhangsan", "123456");
		runService();
		waitFor(() -> DbIMUtils.findById(ClusterVo.class, 20001) != null);

		// the stored profile opens the database and starts the service at once, with no reply awaited
		App.db = null;
		SplashActivity plain = splash(splashIntent("zhangsan", "123456"));
		assertTrue(plain.isFinishing());
		assertNotNull(App.db);
		assertEquals(IecimService.class.getName(), shadowOf(plain).getNextStartedService().getComponent().getClassName());
		follow(plain, MainActivity.class);

		SplashActivity chat = splash(splashIntent("zhangsan", "123456").putExtra("friUserName", "lisi"));
		assertEquals("lisi", shadowOf(chat).getNextStartedActivity().getStringExtra("friUserName"));
		follow(splash(splashIntent("zhangsan", "123456").putExtra("isFriApply", true)), FriendsInvoteActivity.class);
		// a group not stored yet
		follow(splash(splashIntent("zhangsan", "123456").putExtra("clusterId", 29999L)), ClusterChatActivity.class);
	}

	/** A start without a password extra logs in with no built-in password. */
	@Test
	public void noPasswordLogsNoOneIn() {
		Seeds.add(server, List.of("user|10020|host|123.com|宿主|13800000020|1|北京|0|"));
		SplashActivity splash = splash(new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class).putExtra("username", "host"));
		waitFor(splash::isFinishing);
		assertNull(App.getLoginUser());
	}

	@Test
	public void wrongPasswordClosesTheSplash() {
		SplashActivity splash = splash(splashIntent("zhangsan", "654321"));
		waitFor(splash::isFinishing);
		assertNull(App.getLoginUser());
		assertNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// the splash timer no longer opens the main screen
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}

	@Test
	public void mainScreenTabsSwitchFragments() {
		MainActivity main = login("zhangsan", "123456");
		shadowOf(main.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabContent) instanceof ChatSessionFragment);
		ChatSessionFragment chat = (ChatSessionFragment) main.getSupportFragmentManager().findFragmentById(R.id.tabContent);
		((RadioButton) main.findViewById(R.id.radio_contacts)).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabContent) instanceof ContactsFragment);
		((RadioButton) main.findViewById(R.id.radio_chat)).performClick();
		shadowOf(main.getMainLooper()).idle();
		assertSame(chat, main.getSupportFragmentManager().findFragmentById(R.id.tabContent));
	}
}
