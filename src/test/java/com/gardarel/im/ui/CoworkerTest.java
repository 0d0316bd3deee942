/*
 * The tests cover MyCoListActivity, the work-group list opened from the contacts tab, and the
 * checks that keep it from users with no login data. openFromContacts is shared with the other UI
 * tests: it logs in, opens the contacts tab and follows the tapped row to the expected activity.
 * Groups are read through the expandable adapter's counts and through the shown text. Members load
 * ten at a time when a group is first expanded, with a 查看更多 row for the next page. Taps use flat
 * positions, so an expanded group shifts every position below it.
 */
package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.MyCoListActivity;
import com.gardarel.im.ui.activity.MyCoSearchActivity;
import com.gardarel.im.ui.activity.MyCusServiceActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** 我的工作群: work groups and their members. */
public class CoworkerTest extends ImTestBase {

	/** Logs the user in and taps a row of the contacts tab, which must be shown. */
	static <T extends Activity> T openFromContacts(String user, int row, Class<T> cls) {
		MainActivity main = login(user, "123456");
		main.findViewById(R.id.radio_contacts).performClick();
		// Idling lets the tab's rows take their final visibility before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		View v = main.findViewById(row);
		// Checking visibility first makes a hidden row fail here rather than in follow.
		assertEquals(View.VISIBLE, v.getVisibility());
		v.performClick();
		return follow(main, cls);
	}

	@Test
	public void browseGroupMembersAndChatWithCoworker() {
		MyCoListActivity list = openFromContacts("zhangsan", R.id.linearMyWorkGroup, MyCoListActivity.class);
		ExpandableListView groups = list.findViewById(R.id.elsvMyCoworker);
		waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("研发部(2)|全体员工(11)|", shownText(groups));
		// Flat position 0 is the first group's header, and clicking it expands the group.
		groups.performItemClick(null, 0, 0);
		waitFor(() -> groups.getExpandableListAdapter().getChildrenCount(0) == 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("研发部(2)|张三|李四|全体员工(11)|", shownText(groups));

		// Flat position 2 is the second member of the expanded first group: the header is at 0 and
		// the members at 1 and 2.
		groups.performItemClick(null, 2, 0);
		SingleChatActivity chat = follow(list, SingleChatActivity.class);
		// Focus is given before the title is read, as it would be on a device.
		chat.onWindowFocusChanged(true);
		assertEquals("小李", chat.txtTitle.getText().toString());
		((EditText) chat.findViewById(R.id.edtInput)).setText("你好");
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		// msg_identify joins the two ids, 10001 and 10002, with a bar.
		ChatHistoryVo row = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002"));
		assertEquals("你好", row.getContent());
		// A direction value of 2 is what this test expects for a message the user sent.
		assertEquals(2, (int) row.getMsgInOut());
	}

	@Test
	public void membersComeTenAPageAndOnlyOnce() {
		MyCoListActivity list = openFromContacts("zhangsan", R.id.linearMyWorkGroup, MyCoListActivity.class);
		ExpandableListView groups = list.findViewById(R.id.elsvMyCoworker);
		ExpandableListAdapter a = groups.getExpandableListAdapter();
		waitFor(() -> a.getGroupCount() == 2);
		// With group 0 collapsed, flat position 1 is the second group's header.
		groups.performItemClick(null, 1, 1); // 全体员工(11)
		waitFor(() -> a.getChildrenCount(1) == 10);
		// Members sit at positions 2 to 11, so selecting 11 brings the load-more row into view.
		groups.setSelection(11);
		shadowOf(Looper.getMainLooper()).idle();
		shownView(groups, "查看更多").performClick();
		waitFor(() -> a.getChildrenCount(1) == 11);
		// After the eleventh member arrives, position 12 is the last one.
		groups.setSelection(12);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shownText(groups).endsWith("员工八|赵六|"));
		// All eleven members came on two pages, so no further page is offered.
		assertNull(shownView(groups, "查看更多"));

		// Collapsed and opened again, the group keeps its members without a new request: the
		// next reply is the other group's.
		groups.performItemClick(null, 1, 1);
		groups.performItemClick(null, 1, 1);
		groups.performItemClick(null, 0, 0);
		waitFor(() -> a.getChildrenCount(0) > 0);
		// Group 0 getting its 2 members while group 1 stays at 11 shows that reopening group 1
		// sent no request of its own.
		assertEquals(2, a.getChildrenCount(0));
		assertEquals(11, a.getChildrenCount(1));

		// A member from page 2 opens a chat with him; tapping another member closes that chat.
		groups.performItemClick(null, 3 + 11, 0);
		SingleChatActivity chat = follow(list, SingleChatActivity.class);
		assertEquals(Integer.valueOf(10004), SingleChatActivity.friendsVo.getFriendId());
		// Position 4 is group 1's first member; opening his chat finishes the one already open.
		groups.performItemClick(null, 4, 0);
		assertTrue(chat.isFinishing());
		follow(list, SingleChatActivity.class);
		// The friend id is read from SingleChatActivity's static field, which holds the friend of
		// the latest chat.
		assertEquals(Integer.valueOf(10001), SingleChatActivity.friendsVo.getFriendId());
	}

	@Test
	public void openGroupAfterSearchFetchesMembers() {
		MyCoListActivity list = openFromContacts("zhangsan", R.id.linearMyWorkGroup, MyCoListActivity.class);
		ExpandableListView groups = list.findViewById(R.id.elsvMyCoworker);
		ExpandableListAdapter a = groups.getExpandableListAdapter();
		waitFor(() -> a.getGroupCount() == 2);
		groups.performItemClick(null, 0, 0);
		waitFor(() -> a.getChildrenCount(0) == 2);
		list.findViewById(R.id.edtPageSearch).performClick();
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		waitFor(() -> a.getChildrenCount(0) == 0); // the reloaded list
		groups.performItemClick(null, 0, 0);
		waitFor(() -> a.getChildrenCount(0) == 2);
	}

	@Test
	public void onlyLoggedInUsersOfType1ReachWorkGroups() {
		// Built without a login, the list screen shows the user-data toast.
		Robolectric.buildActivity(MyCoListActivity.class).setup();
		assertEquals("用户信息异常，请重新登录", ShadowToast.getTextOfLatestToast());
		Robolectric.buildActivity(MyCusServiceActivity.class).setup();
		// The second toast comes from the customer-service screen, also opened without a login.
		assertEquals(2, ShadowToast.shownToastCount());
		MyCoSearchActivity search = Robolectric.buildActivity(MyCoSearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edtSearch)).setText("研发");
		search.findViewById(R.id.imgbtnSearch).performClick();
		// The search screen opens but refuses the search itself, raising the toast count to three.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("用户信息异常，请重新登录", ShadowToast.getTextOfLatestToast());

		MainActivity main = login("lisi", "123456");
		main.findViewById(R.id.radio_contacts).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// For this account the contacts tab hides the work groups and shows the service row.
		assertEquals(View.GONE, main.findViewById(R.id.linearMyWorkGroup).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearMyService).getVisibility());
	}
}
