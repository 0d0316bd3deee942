package com.gardarel.im.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.service.IecimService;
import com.gardarel.im.ui.activity.FriendAddActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SplashActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** What the contacts tests share: the contacts tab after the sync, its rows, the app's dialogs. */
abstract class FriendsTestBase extends ImTestBase {

	/** zhangsan's main screen once the service has stored his friends (10002 lisi, 10003 wangwu). */
	static MainActivity loginSynced() {
		return loginSynced("zhangsan", 10003);
	}

	/** The user's main screen once the service has stored the friend with that id. */
	static MainActivity loginSynced(String user, int friendId) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtUsername)).setText(user);
		((EditText) login.findViewById(R.id.edtPassword)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
				shadowOf(login).getNextStartedActivity()).setup();
		waitFor(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
		MainActivity main = follow(splash.get(), MainActivity.class);
		// The system destroys the finished splash; left registered, its 1555 handler would take
		// every profile asked for later (a friend's) for the logged-in user's own.
		splash.pause().stop().destroy();
		startService();
		waitFor(() -> DbIMUtils.findById(FriendsVo.class, friendId) != null);
		return main;
	}

	/** Runs the IecimService the login started, as the system would, also for the screens that bind it. */
	static void startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		IecimService service = Robolectric.buildService(IecimService.class, intent).create().startCommand(0, 1).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
	}

	/** Opens the contacts tab and returns its friend list. */
	static ExpandableListView contacts(MainActivity main) {
		main.findViewById(R.id.radio_contacts).performClick();
		shadowOf(main.getMainLooper()).idle();
		return main.findViewById(R.id.list);
	}

	/** The text a group row (child -1) or a friend row of the contacts list shows. */
	static String row(ExpandableListView list, int group, int child) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		return child < 0 ? label(a.getGroupView(group, false, null, list), R.id.txtGropTitle)
				: label(a.getChildView(group, child, false, null, list), R.id.txtName);
	}

	/** Taps a friend row as the user does. */
	static void tapFriend(ExpandableListView list, int group, int child) {
		list.expandGroup(group);
		View v = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		list.performItemClick(v, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** lisi's profile, opened from his row in group 同事 of the contacts tab. */
	static InfoFriendsActivity lisiProfile(MainActivity main) {
		tapFriend(contacts(main), 1, 0);
		InfoFriendsActivity info = follow(main, InfoFriendsActivity.class);
		waitFor(() -> "李四".equals(text(info, R.id.txtAvatarName)));
		return info;
	}

	/** The rows of a list, without the header and footer a DropDownListView adds. */
	static ListAdapter rows(ListView list) {
		ListAdapter a = list.getAdapter();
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

	/** Types into the latest AlertUtils dialog (when text is not null) and taps its confirm button. */
	static void confirm(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (text != null) {
			((EditText) d.findViewById(R.id.edtDialog)).setText(text);
		}
		d.findViewById(R.id.txtDialogConfirm).performClick();
	}

	static String text(android.app.Activity a, int id) {
		return label(a.getWindow().getDecorView(), id);
	}

	static String label(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Turns new-message notices on (a host setting nothing in the app sets) and returns the posted ones. */
	static ShadowNotificationManager notices() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("gardarel_im_prefs", Context.MODE_PRIVATE).edit().putBoolean("isReceiveNewMessage", true).commit();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Stored rows of the table whose column holds the id. */
	static int count(Class<?> table, String column, int id) {
		return DbIMUtils.findAll(Selector.from(table).where(column, "=", id)).size();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
