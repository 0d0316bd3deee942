/*
 * Checks what the app does with server replies: the splash login's reply reaching a registered
 * handler and filling in the logged-in user, and a message sent while the user was offline being
 * saved as history and an unread session after the login.
 */
package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.PreferencesUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;

import java.util.List;

/** The receive path: UDP reply, revDataAck, ReceiveData, saving and the handlers. */
public class ReceivePathTest extends ImTestBase {

	static List<ChatHistoryVo> history(String msgIdentify) {
		// All history rows whose msg_identify matches, e.g. "10001|10002" for the chat between
		// those two ids.
		return DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", msgIdentify));
	}

	@Test
	public void splashLoginReplyReachesTheHandlersAndGivesTheUserItsId() {
		// Registered before the splash is created, so the 530 login reply is the first entry
		// recorded.
		List<ReceiveData> got = listen(ReceivePathTest.class);
		SplashActivity splash = splash(splashIntent("zhangsan", "123456"));
		waitFor(() -> App.getLoginUser() != null && App.getLoginUser().getNickName() != null);
		assertEquals(530, got.get(0).getCmd());
		assertEquals(0, got.get(0).getRet());
		assertEquals(10001, App.getLoginUser().getUserId());
		assertEquals("张三", App.getLoginUser().getNickName());
		// the profile is kept for the next start under the user name, with the password
		UserInfoVo kept = (UserInfoVo) PreferencesUtil.getObjectPreferences(splash, "zhangsan");
		assertEquals("123456", kept.getPassword());
		// Started with a host's intent, the splash is still open after the login.
		assertFalse(splash.isFinishing());
	}

	@Test
	public void messageSentWhileOfflineIsSavedAsUnreadAfterTheLogin() throws Exception {
		try (RawClient lisi = new RawClient("lisi")) {
			// The server holds the message before zhangsan logs in; lisi's socket closes once it
			// has been taken.
			lisi.p2pTaken(10002, "李四", 10001, "离线消息");
		}
		login("zhangsan", "123456");
		waitFor(() -> session(10002) != null);
		assertEquals("离线消息", history("10001|10002").get(0).getContent());
		// One offline message gives an unread count of 1.
		assertEquals(1, (int) session(10002).getCount());
	}
}
