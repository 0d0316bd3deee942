/*
 * Static helpers shared by the contacts tests drive the app through Robolectric. loginSynced logs
 * in and then waits until the friend sync has stored a given friend. contacts opens the contacts
 * tab, and tapFriend, lisiProfile, addFriend and findUser act on the screens reached from there.
 * row, rows, count and toast read back what the screens, the database and the toasts show. notices
 * switches new-message notifications on before returning the shadow manager that records them.
 * Every helper needs the MainActivity that a login helper returns, so a test starts with
 * loginSynced.
 */
package com.gardarel.im.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.ui.activity.FriendAddActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** What the contacts tests share: the contacts tab after the sync, its rows. */
abstract class FriendsTestBase extends ImTestBase {

	/** zhangsan's main screen once the service has stored his friends (10002 lisi, 10003 wangwu). */
	static MainActivity loginSynced() {
		return loginSynced("zhangsan", 10003);
	}

	/** The user's main screen once the service has stored the friend with that id. */
	static MainActivity loginSynced(String user, int friendId) {
		MainActivity main = login(user, "123456");
		runService();
		// Logging in does not mean the friends are stored yet. Waiting for that friend's row keeps
		// later reads of the contacts list from racing the sync.
		waitFor(() -> DbIMUtils.findById(FriendsVo.class, friendId) != null);
		return main;
	}

	/** Opens the contacts tab and returns its friend list. */
	static ExpandableListView contacts(MainActivity main) {
		main.findViewById(R.id.radio_contacts).performClick();
		// Idling the main looper runs the work the tab switch posted, so the list is filled before
		// it is returned.
		shadowOf(main.getMainLooper()).idle();
		return main.findViewById(R.id.list);
	}

	/** The text a group row (child -1) or a friend row of the contacts list shows. */
	static String row(ExpandableListView list, int group, int child) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// A negative child selects the group header. Any child of 0 or more is read as a friend
		// row, so it must be below that group's child count.
		return child < 0 ? text(a.getGroupView(group, false, null, list), R.id.txtGropTitle)
				: text(a.getChildView(group, child, false, null, list), R.id.txtName);
	}

	/** Taps a friend row as the user does. */
	static void tapFriend(ExpandableListView list, int group, int child) {
		// Expanding first lets the packed child position map to a flat list position for
		// performItemClick.
		list.expandGroup(group);
		View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		// For group 1, child 0, the packed position becomes a flat index that counts the group
		// headers and expanded children above it.
		list.performItemClick(v, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** lisi's profile, opened from his row in group 同事 of the contacts tab. */
	static InfoFriendsActivity lisiProfile(MainActivity main) {
		// Group 1, child 0 is lisi's row.
		tapFriend(contacts(main), 1, 0);
		InfoFriendsActivity info = follow(main, InfoFriendsActivity.class);
		waitFor(() -> "李四".equals(text(info, R.id.txtAvatarName)));
		return info;
	}

	/** The rows of a list, without the header and footer a DropDownListView adds. */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// An adapter that is not wrapped is returned as it is, so callers always see only the data
		// rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The contacts tab's "+": FriendAddActivity. */
	static FriendAddActivity addFriend(MainActivity main) {
		contacts(main);
		main.findViewById(R.id.imbRight).performClick();
		return follow(main, FriendAddActivity.class);
	}

	/** Types a number into FriendAddActivity's search box and taps search. */
	static void findUser(FriendAddActivity add, String text) {
		((EditText) add.findViewById(R.id.edtPageSearch)).setText(text);
		add.findViewById(R.id.btnPageSearch).performClick();
	}

	/** Turns new-message notices on (a host setting nothing in the app sets) and returns the posted ones. */
	static ShadowNotificationManager notices() {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the flag is stored before any message arrives.
		app.getSharedPreferences("gardarel_im_prefs", Context.MODE_PRIVATE).edit().putBoolean("isReceiveNewMessage", true).commit();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Stored rows of the table whose column holds the id. */
	static int count(Class<?> table, String column, int id) {
		// Counts the rows whose column equals id, for example ChatHistoryVo rows with from_id
		// 10003.
		return DbIMUtils.findAll(Selector.from(table).where(column, "=", id)).size();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
