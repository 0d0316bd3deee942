package com.gardarel.im.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** zhangsan (10001) logged in, with the service the splash starts and the contacts it loads. */
public abstract class ChatTestBase extends ImTestBase {
	protected MainActivity main;

	@Before
	public void startApp() {
		main = login("zhangsan", "123456");
		// The finished splash would be destroyed, unregistering its handler (Robolectric keeps it).
		IecimManager.getInstance().unRegisterHandler(SplashActivity.class);
		Intent service = shadowOf(App.getInstance()).getNextStartedService();
		Robolectric.buildService(IecimService.class, service).create().startCommand(0, 1);
		waitFor(() -> DbIMUtils.findById(FriendsVo.class, 10002) != null && App.getUser_2().getNickName() != null);
	}

	/** Starts a screen and gives its window focus, as the system does. */
	public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
	}

	/** Opens the screen that from started last. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (!intent.getComponent().getClassName().equals(cls.getName())) {
			throw new AssertionError(intent.getComponent().getClassName());
		}
		return open(cls, intent);
	}

	/** The chat with a stored friend, opened with its FriendsVo as the contacts and profile screens pass it. */
	public static SingleChatActivity openChat(int friendId) {
		FriendsVo friend = DbIMUtils.findById(FriendsVo.class, friendId);
		friend.setName(friend.getAliasName());
		Bundle extras = new Bundle();
		extras.putSerializable("friendsVo", friend);
		return open(SingleChatActivity.class, new Intent(App.getInstance(), SingleChatActivity.class).putExtras(extras)).get();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static ListView chatList(Activity chat) {
		return chat.findViewById(R.id.lsvChat);
	}

	/** The messages the chat list shows. */
	public static List<MessageVo> shown(Activity chat) {
		ListView lsv = chatList(chat);
		List<MessageVo> l = new ArrayList<>();
		for (int i = lsv.getHeaderViewsCount(); i < lsv.getAdapter().getCount() - lsv.getFooterViewsCount(); i++) {
			l.add((MessageVo) lsv.getAdapter().getItem(i));
		}
		return l;
	}

	/** The row view of the i-th message, as the list draws it. */
	public static View row(Activity chat, int i) {
		ListView lsv = chatList(chat);
		return lsv.getAdapter().getView(lsv.getHeaderViewsCount() + i, null, lsv);
	}
}
