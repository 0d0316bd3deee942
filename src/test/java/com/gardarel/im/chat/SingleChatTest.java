/*
 * Robolectric tests of the one-to-one chat screen, driven through its views while partner accounts
 * connect as RawClient sockets and the local database is read back through DbIMUtils. Each test
 * first sets up history, blacklist rows or incoming messages, then opens the chat with openChat or
 * byName. It then acts on list rows, the composer or the settings screen, and checks the texts
 * shown, toasts, started intents and saved ChatHistoryVo and session rows. The static helpers read
 * a history row by its key, open a chat by user name, click a view inside a row and return the
 * intent it started, and read the friend id out of a profile intent.
 */
package com.gardarel.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.ui.activity.ChatHistoryActivity;
import com.gardarel.im.ui.activity.ClusterLaunchActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.InfoStrangerActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SingleChatSettingActivity;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SingleChatTest extends ChatTestBase {

	/**
	 * Finds the saved history row by its msg_identify; the tests pass pair keys such as
	 * 10001|10002, used alike for sent and received messages, and get null when nothing was saved,
	 * which blacklistedPartnerIgnored relies on.
	 */
	static ChatHistoryVo history(String identify) {
		return DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", identify));
	}

	/**
	 * Opens the chat with only the friUserName extra and no friend id, so the partner has to be
	 * resolved by name; callers then wait on the title or on friendsVo before asserting.
	 */
	static SingleChatActivity byName(String userName) {
		return open(SingleChatActivity.class, intent(SingleChatActivity.class).putExtra("friUserName", userName)).get();
	}

	/**
	 * The intent comes from the shadow's queue of started activities, so it is null if the click
	 * started nothing.
	 */
	static Intent started(SingleChatActivity chat, int row, int view) {
		row(chat, row).findViewById(view).performClick();
		return shadowOf(chat).getNextStartedActivity();
	}

	/**
	 * Both the avatar click and the first settings tile carry the partner as a serialized
	 * FriendsVo under the friendsVo extra.
	 */
	static int friendId(Intent profile) {
		return ((FriendsVo) profile.getSerializableExtra("friendsVo")).getFriendId();
	}

	/** The chat opens with the title (the remark) and the earlier messages, and reads the session. */
	@Test
	public void chatOpensWithItsHistoryAndReadsTheSession() throws Exception {
		lisiSends("早上好", "在吗");
		SingleChatActivity chat = openChat(10002);
		assertEquals("小李", text(chat, R.id.txtTitle));
		assertEquals(List.of("早上好", "在吗"), texts(chat));
		// Opening the chat leaves session 10002 with a count of 0, so reading the screen marks the
		// two earlier messages as read.
		assertEquals(0, (int) session(10002).getCount());
	}

	/** A time header stands above the first message and above gaps of more than 5 minutes. */
	@Test
	public void timeHeadersBeforeGaps() {
		// The second offset is exactly 300000 ms after the first and gets no header; the third is
		// 300001 ms after the second, just over 5 minutes, so it gets one.
		for (long t : new long[] { 0, 300000, 600001 }) {
			MessageVo m = new MessageVo();
			m.setFrom_id(10002);
			m.setTo_id(10001);
			m.setMsg_type(1);
			m.setMsg_data("t" + t);
			m.setSend_time(1700000000000L + t);
			// Each message is written straight into local history, so the chat builds these rows
			// from the database alone.
			ChatMsgUtil.saveChatHis(m, 0, false);
		}
		SingleChatActivity chat = openChat(10002);
		assertEquals(List.of("t0", "t300000", "t600001"), texts(chat));
		// A row with a time header has one child more than a row without, so rows 0 and 2 carry
		// headers and row 1 does not.
		assertEquals(2, ((ViewGroup) row(chat, 0)).getChildCount());
		assertEquals(1, ((ViewGroup) row(chat, 1)).getChildCount());
		assertEquals(2, ((ViewGroup) row(chat, 2)).getChildCount());
	}

	/** By user name: 1603 finds the user, kept as a temporary contact found locally next time; an unknown name shows nothing and sends nothing. */
	@Test
	public void chatByUserName() {
		SingleChatActivity chat = byName("zhaoliu");
		// The title starts empty and is filled only once the name lookup answers, hence the wait.
		waitFor(() -> text(chat, R.id.txtTitle).equals("赵六"));
		FriendsTmpVo tmp = DbIMUtils.findFirst(Selector.from(FriendsTmpVo.class).where("username", "=", "zhaoliu"));
		assertEquals(10004, (int) tmp.getFriendId());
		// This second activity only runs create() and nothing waits, yet friendsVo is already
		// 10004 right after, so the second lookup is served from the temporary contact saved
		// above.
		Robolectric.buildActivity(SingleChatActivity.class, intent(SingleChatActivity.class).putExtra("friUserName", "zhaoliu")).create();
		assertEquals(10004, (int) SingleChatActivity.friendsVo.getFriendId());
		SingleChatActivity nobody = byName("nobody");
		// settle lets the pending lookup for the unknown name finish before checking that
		// friendsVo is still null.
		settle();
		assertNull(SingleChatActivity.friendsVo);
		assertEquals("", text(nobody, R.id.txtTitle));
		send(nobody, "你好");
		// With no partner resolved, sending saves no history at all.
		assertEquals(0, DbIMUtils.findAll(ChatHistoryVo.class).size());
	}

	/** A text with a face goes to the partner, shows the face as an image and is saved with its session. */
	@Test
	public void sendTextAndFace() throws Exception {
		SingleChatActivity chat = openChat(10002);
		chat.findViewById(R.id.imbFace).performClick();
		// The face panel shows up asynchronously, so the grid is clicked only once frameFace is
		// visible; position 2 on the first page is sent as <image:3/>.
		waitFor(() -> chat.findViewById(R.id.frameFace).isShown());
		((GridView) ((ViewGroup) chat.findViewById(R.id.viewPager)).getChildAt(0)).performItemClick(null, 2, 2);
		EditText input = chat.findViewById(R.id.edtInput);
		input.getText().append("你好");
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		// A successful send empties the input.
		assertEquals("", input.getText().toString());
		String got = lisi.receive(1547);
		// The partner's socket gets the message under 1547 with sender 10001, and the face tag
		// comes before the text, in the order they were entered.
		assertTrue(got, got.contains("\"from_id\":10001") && got.contains("\"msg_data\":\"<image:3/>你好\""));
		Spanned bubble = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.txtContent)).getText();
		// In the own bubble the face tag appears as exactly one ImageSpan instead of as literal
		// text.
		assertEquals(1, bubble.getSpans(0, bubble.length(), ImageSpan.class).length);
		// Own messages are saved under the same pair key as received ones, and the session stays
		// read.
		ChatHistoryVo his = history("10001|10002");
		assertEquals("<image:3/>你好", his.getContent());
		assertEquals(1, (int) session(10002).getIsRead());
	}

	/** The composer's checks: blank text, the + menu, no network (text kept). */
	@Test
	public void composerChecks() {
		SingleChatActivity chat = openChat(10002);
		send(chat, "  ");
		assertEquals("输入的内容不能为空!", ShadowToast.getTextOfLatestToast());
		// Whitespace-only text is refused with a toast and adds no row.
		assertEquals(0, shown(chat).size());
		send(chat, "");
		// An empty composer makes the same button toggle the + menu: the first press shows
		// linearMenu and the second hides it.
		assertEquals(View.VISIBLE, chat.findViewById(R.id.linearMenu).getVisibility());
		send(chat, "");
		assertEquals(View.GONE, chat.findViewById(R.id.linearMenu).getVisibility());
		// With no active network the send is refused with a toast, and the typed text stays in the
		// input so it can be sent again.
		shadowOf((ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(chat, "离线");
		assertEquals("网络连接失败，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals("离线", text(chat, R.id.edtInput));
	}

	/** The composer's check of a banned account (wujiu, banned on the server): told so, nothing is sent. */
	@Test
	public void bannedAccountCannotSend() {
		SingleChatActivity chat = bannedChat();
		send(chat, "你好");
		assertEquals("您的账号已被禁言", ShadowToast.getTextOfLatestToast());
		// The refused message is not added to the list either.
		assertEquals(0, shown(chat).size());
	}

	/** Pulling down puts older messages above, page by page; an empty page changes nothing. */
	@Test
	public void pullDownLoadsOlderPages() throws Exception {
		lisiSends("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12");
		SingleChatActivity chat = openChat(10002);
		assertEquals(10, texts(chat).size());
		// Of twelve messages, the first page holds the newest ten (m3 to m12), so the list starts
		// at m3.
		assertEquals("m3", texts(chat).get(0));
		ListView lsv = chat.findViewById(R.id.lsvChat);
		// Adapter position 0 is the pull-down header; clicking it triggers the same load as
		// pulling down.
		View header = lsv.getAdapter().getView(0, null, lsv);
		header.performClick();
		// The next page holds only m1 and m2, which go on top and bring the list to all 12.
		assertEquals(List.of("m1", "m2", "m3"), texts(chat).subList(0, 3));
		assertEquals(12, texts(chat).size());
		header.performClick();
		// A further click finds no older page and leaves the 12 rows unchanged.
		assertEquals(12, texts(chat).size());
	}

	/** A message coming in while the chat is open is appended and saved as read. */
	@Test
	public void receiveInOpenChat() throws Exception {
		SingleChatActivity chat = openChat(10002);
		lisi.p2p(10002, "李四", 10001, "新消息");
		waitFor(() -> texts(chat).equals(List.of("新消息")));
		// saved once, by the chat screen
		assertEquals(1, DbIMUtils.findAll(ChatHistoryVo.class).size());
		// The row is saved with msgInOut 1.
		assertEquals(1, (int) history("10001|10002").getMsgInOut());
		// Because the chat is open, the session stays read and gets no unread count.
		assertEquals(0, (int) session(10002).getCount());
		assertEquals(1, (int) session(10002).getIsRead());
	}

	/** A message from someone else while the chat is open stays out of it and is saved unread. */
	@Test
	public void otherSenderKeptOutOfOpenChat() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (RawClient wangwu = new RawClient("wangwu")) {
			// wangwu's message goes out and his socket closes before lisi sends, so by the time
			// lisi's row shows, wangwu's message has been handled.
			wangwu.p2p(10003, "王五", 10001, "王五的");
		}
		lisi.p2p(10002, "李四", 10001, "李四的");
		waitFor(() -> texts(chat).contains("李四的"));
		assertEquals(List.of("李四的"), texts(chat));
		// wangwu's message stays out of the list but counts as one unread message on session
		// 10003.
		assertEquals(1, (int) session(10003).getCount());
	}

	/** The open partner blacklisted: its messages are neither shown nor saved. */
	@Test
	public void blacklistedPartnerIgnored() throws Exception {
		CacheVo black = new CacheVo();
		// A CacheVo of type 1 with blackList 1 for operateId 10002 blacklists lisi before the chat
		// opens.
		black.setType(1);
		black.setOperateId(10002);
		black.setBlackList(1);
		DbIMUtils.save(black);
		SingleChatActivity chat = openChat(10002);
		lisi.p2p(10002, "李四", 10001, "拉黑了");
		try (RawClient wangwu = new RawClient("wangwu")) {
			wangwu.p2p(10003, "王五", 10001, "后发的");
		}
		// wangwu's later message gives the test something to wait on: once its row exists, lisi's
		// earlier one has had its chance and must still be missing.
		waitFor(() -> history("10001|10003") != null);
		assertNull(history("10001|10002"));
		assertFalse(texts(chat).contains("拉黑了"));
	}

	/** Long press on a text, confirm: the text is on the clipboard. */
	@Test
	public void longPressCopiesText() {
		SingleChatActivity chat = openChat(10002);
		send(chat, "复制我");
		// Row 0 is the message just sent; a long press on its text asks 是否复制? and confirming
		// copies that text.
		row(chat, 0).findViewById(R.id.txtContent).performLongClick();
		assertEquals("是否复制?", confirm(null));
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制我", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** Avatars open profiles: the friend's the friend screen, a stranger's the stranger screen. */
	@Test
	public void avatarOpensProfile() throws Exception {
		SingleChatActivity chat = openChat(10002);
		lisi.p2p(10002, "李四", 10001, "hi");
		waitFor(() -> shown(chat).size() == 1);
		// A received message gives row 0 the partner's avatar, and clicking it opens a profile
		// carrying FriendsVo 10002.
		assertEquals(10002, friendId(started(chat, 0, R.id.imgAvatar)));

		SingleChatActivity stranger = byName("zhaoliu");
		// The wait on friendsVo makes sure the name lookup has finished before zhaoliu's message
		// comes in.
		waitFor(() -> SingleChatActivity.friendsVo != null);
		try (RawClient zhaoliu = new RawClient("zhaoliu")) {
			zhaoliu.p2p(10004, "赵六", 10001, "你好");
		}
		waitFor(() -> shown(stranger).size() == 1);
		Intent info = started(stranger, 0, R.id.imgAvatar);
		// For a partner reached by name who is not a friend, the avatar opens InfoStrangerActivity
		// with a plain userId extra instead of a FriendsVo.
		assertEquals(InfoStrangerActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(10004, info.getIntExtra("userId", 0));
	}

	static SingleChatSettingActivity settings(SingleChatActivity chat) {
		// txtRight on the chat starts the settings screen, which is returned as a live activity so
		// its views can be clicked.
		chat.findViewById(R.id.txtRight).performClick();
		return next(chat, SingleChatSettingActivity.class).get();
	}

	static Intent tile(SingleChatActivity chat, int position) {
		SingleChatSettingActivity settings = settings(chat);
		((GridView) settings.findViewById(R.id.gdvSingleSetting)).performItemClick(null, position, position);
		assertTrue(settings.isFinishing());
		return shadowOf(settings).getNextStartedActivity();
	}

	/** Chat settings: tile 0 opens the partner's profile, + the group picker, history the history screen. */
	@Test
	public void settingsScreen() {
		SingleChatActivity chat = openChat(10002);
		Intent profile = tile(chat, 0);
		assertEquals(InfoFriendsActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(10002, friendId(profile));
		Intent picker = tile(chat, 1);
		assertEquals(ClusterLaunchActivity.class.getName(), picker.getComponent().getClassName());
		// The + tile opens the group picker with cluster_add 2.
		assertEquals(2, picker.getIntExtra("cluster_add", 0));
		SingleChatSettingActivity settings = settings(chat);
		// Chat history is a separate row, not a tile, and passes the partner as a plain friendId
		// extra.
		settings.findViewById(R.id.relSingleCharHistory).performClick();
		Intent history = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChatHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(10002, history.getIntExtra("friendId", 0));
	}
}
