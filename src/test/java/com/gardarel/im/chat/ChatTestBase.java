/*
 * Shared setup and helpers for the chat tests. Before each test, zhangsan logs in and the service
 * runs until lisi is stored as a friend and the login user's nickname has arrived; then a
 * RawClient connects as lisi, and it is closed after each test. Helpers open screens with focused
 * windows, open a chat from a stored FriendsVo, send lisi's messages and wait until the local
 * history holds them. Others read the chat list's messages and rows, counting past its header
 * views so index 0 is always the first message.
 */
package com.gardarel.im.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** zhangsan (10001) logged in with the service the splash starts; lisi (10002) online as the partner. */
public abstract class ChatTestBase extends ImTestBase {
	/**
	 * Partner connection created in startApp and closed in closePartner. Tests send through it and
	 * read with receive what zhangsan sends.
	 */
	protected RawClient lisi;

	@Before
	public void startApp() throws Exception {
		login("zhangsan", "123456");
		runService();
		// openChat reads lisi's FriendsVo from the database, so it must be stored. The nickname
		// shows the profile has been loaded.
		waitFor(() -> DbIMUtils.findById(FriendsVo.class, 10002) != null && App.getLoginUser().getNickName() != null);
		lisi = new RawClient("lisi");
	}

	@After
	public void closePartner() {
		lisi.close();
	}

	public static Intent intent(Class<?> cls) {
		return new Intent(App.getInstance(), cls);
	}

	/** Starts a screen and gives its window focus, as the system does. */
	public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		// The focus change comes after setup, so the screen sees it only once it is resumed.
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
	}

	/** Opens the screen that from started last, its window focused. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		return start(from, cls).windowFocusChanged(true);
	}

	/** The chat with a stored friend, opened with its stored FriendsVo (FriendsVo names it by remark, else nickname). */
	public static SingleChatActivity openChat(int friendId) {
		FriendsVo friend = DbIMUtils.findById(FriendsVo.class, friendId);
		Bundle extras = new Bundle();
		// The chat screen reads the friend from the extra named friendsVo.
		extras.putSerializable("friendsVo", friend);
		return open(SingleChatActivity.class, intent(SingleChatActivity.class).putExtras(extras)).get();
	}

	/** Runs the main looper for about a second, for things that must not happen. */
	public static void settle() {
		// The deadline is fixed before polling, so the condition turns true once a second of wall
		// time has passed.
		long end = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** lisi's messages, kept by the server and, no chat with lisi being open, in the local history. */
	public void lisiSends(String... texts) throws Exception {
		for (String t : texts) {
			// Sent from 10002 with the name 李四 to 10001.
			lisi.p2p(10002, "李四", 10001, t);
			// Keeps the send times apart, so the history order follows the order of texts.
			Thread.sleep(3);
		}
		// waitSaved compares the total row count, so this expects the local history to hold no
		// other rows beforehand.
		waitSaved(texts.length);
	}

	public static void waitSaved(int rows) {
		// Counts every ChatHistoryVo row, whichever chat it belongs to.
		waitFor(() -> DbIMUtils.findAll(ChatHistoryVo.class).size() == rows);
	}

	/** wujiu, whom the server's profile marks banned, logged in in zhangsan's place, in a chat with lisi opened by user name. */
	public static SingleChatActivity bannedChat() {
		login("wujiu", "123456");
		// The login is only done once App.getLoginUser carries wujiu's user name.
		waitFor(() -> "wujiu".equals(App.getLoginUser().getUserName()));
		// Opened with a user name instead of a FriendsVo. The title showing 李四 shows the chat has
		// looked up that user.
		SingleChatActivity chat = open(SingleChatActivity.class, intent(SingleChatActivity.class).putExtra("friUserName", "lisi")).get();
		waitFor(() -> "李四".equals(text(chat, R.id.txtTitle)));
		return chat;
	}

	/** The messages the chat list shows. */
	public static List<MessageVo> shown(Activity chat) {
		ListView lsv = chat.findViewById(R.id.lsvChat);
		List<MessageVo> l = new ArrayList<>();
		// Starts after the header views so that item 0 is the first message.
		for (int i = lsv.getHeaderViewsCount(); i < lsv.getAdapter().getCount(); i++) {
			l.add((MessageVo) lsv.getAdapter().getItem(i));
		}
		return l;
	}

	public static List<String> texts(Activity chat) {
		List<String> l = new ArrayList<>();
		shown(chat).forEach(m -> l.add(m.getMsg_data()));
		return l;
	}

	/** The row of the i-th message, as the list draws it. */
	public static View row(Activity chat, int i) {
		ListView lsv = chat.findViewById(R.id.lsvChat);
		// Adds the header count so that i counts messages only, as in shown.
		return lsv.getAdapter().getView(lsv.getHeaderViewsCount() + i, null, lsv);
	}

	/** Types a text and taps send. */
	public static void send(Activity chat, String text) {
		((TextView) chat.findViewById(R.id.edtInput)).setText(text);
		// The same button that opens the + menu in MediaTest sends once text is typed.
		chat.findViewById(R.id.imbSendOrAdd).performClick();
	}
}
