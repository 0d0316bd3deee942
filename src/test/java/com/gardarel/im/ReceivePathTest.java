package com.gardarel.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.PreferencesUtil;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** The receive path: UDP reply, revDataAck, ReceiveData, saving and the handlers (issue 3). */
public class ReceivePathTest extends ImTestBase {

	static List<ChatHistoryVo> history(String msgIdentify) {
		return DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", msgIdentify));
	}

	@Test
	public void splashLoginGets530WithUserIdAndWrongPasswordCloses() {
		List<ReceiveData> got = listen(ReceivePathTest.class);
		SplashActivity wrong = splash(splashIntent("zhangsan", "654321"));
		waitFor(wrong::isFinishing);
		assertEquals(530, got.get(0).getCmd());
		assertTrue(got.get(0).getRet() != 0);
		assertNull(App.getUser_2());

		got.clear();
		SplashActivity splash = splash(splashIntent("zhangsan", "123456"));
		waitFor(() -> App.getUser_2() != null && App.getUser_2().getNickName() != null);
		assertEquals(530, got.get(0).getCmd());
		assertEquals(0, got.get(0).getRet());
		assertTrue(got.get(0).getData().contains("\"user_id\":10001"));
		assertEquals(10001, App.getUser_2().getUserId());
		assertEquals("张三", App.getUser_2().getNickName());
		// the profile is kept for the next start under the user name, with the password
		UserInfoVo kept = (UserInfoVo) PreferencesUtil.getObjectPreferences(splash, "zhangsan");
		assertEquals("123456", kept.getPassword());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void messageFromSecondClientIsSavedAsUnreadWhenItsChatIsNotOpen() throws Exception {
		login("zhangsan", "123456");
		List<ReceiveData> got = listen(ReceivePathTest.class);
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.p2pTaken(10002, "李四", 10001, "你好");
			lisi.p2pTaken(10002, "李四", 10001, "在吗");
			waitFor(() -> cmds(got).lastIndexOf(1547) == 1);
		}
		List<ChatHistoryVo> rows = history("10001|10002");
		assertEquals(2, rows.size());
		assertEquals("你好", rows.get(0).getContent());
		assertEquals("李四", rows.get(0).getFromNickname());
		assertEquals(1, (int) rows.get(0).getMsgInOut());
		SessionVo session = session(10002);
		assertEquals(2, (int) session.getCount());
		assertEquals(0, (int) session.getIsRead());
		assertEquals(rows.get(1).getMsgId(), session.getMsgId());
	}

	@Test
	public void messageForTheOpenChatIsLeftToTheChatScreen() throws Exception {
		login("zhangsan", "123456");
		FriendsVo friend = new FriendsVo();
		friend.setFriendId(10002);
		friend.setNickName("李四");
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class,
				new Intent().putExtra("friendsVo", friend)).setup().get();
		List<ReceiveData> got = listen(ReceivePathTest.class);
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.p2pTaken(10002, "李四", 10001, "你好");
			waitFor(() -> cmds(got).contains(1547));
		}
		// saved once, by the chat screen, and read
		assertEquals(1, history("10001|10002").size());
		assertEquals(0, (int) session(10002).getCount());
		assertEquals(1, (int) session(10002).getIsRead());
		ListView list = chat.findViewById(R.id.lsvChat);
		assertEquals(1, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void messageSentWhileOfflineArrivesAs5643AfterTheOfflineRequest() throws Exception {
		try (RawClient lisi = new RawClient("lisi")) {
			lisi.p2pTaken(10002, "李四", 10001, "离线消息");
		}
		List<ReceiveData> got = listen(ReceivePathTest.class);
		login("zhangsan", "123456");
		waitFor(() -> cmds(got).contains(5643));
		List<Integer> cmds = cmds(got);
		assertTrue(cmds.indexOf(1796) < cmds.indexOf(5643));
		assertFalse(cmds.contains(1547));
		assertEquals("离线消息", history("10001|10002").get(0).getContent());
		assertEquals(1, (int) session(10002).getCount());
	}
}
