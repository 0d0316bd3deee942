/*
 * Checks the contacts tab against the seeded server: the grouped friend list with its new-friend
 * badge, the search screen opened from the title icon, and finding users by staff number or phone.
 * Tests log in, reach each screen by clicking, and read views and toasts through FriendsTestBase
 * helpers.
 */
package com.gardarel.im.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.ui.activity.FriendAddActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.InfoStrangerActivity;
import com.gardarel.im.ui.activity.SearchContactsActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.Test;

/** The contacts tab: friends by group, the new-friend badge, profiles, search and find. */
public class ContactsTest extends FriendsTestBase {

	/** groups in order with their counts, the remark before the nickname, the badge. */
	@Test
	public void browseFriendsByGroupWithNewFriendBadge() throws Exception {
		MainActivity main = loginSynced();
		try (RawClient zhaoliu = new RawClient("zhaoliu")) {
			// zhaoliu's request is sent before the tab opens, and the wait on the stored
			// invitation ensures the badge has something to show.
			zhaoliu.send("friendsManageReq", 10004, 10001, 0, 0, 0, "我是赵六 ");
			waitFor(() -> DbIMUtils.findById(FriendInvoteVo.class, 10004) != null);
		}
		ExpandableListView list = contacts(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgNewFriend).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.linearMyWorkGroup).getVisibility());
		// A child index of -1 reads a group header; 王五 shows by name while lisi shows by the
		// remark 小李.
		assertEquals("我的好友(1)", row(list, 0, -1));
		assertEquals("同事(1)", row(list, 1, -1));
		assertEquals("陌生人", row(list, 2, -1));
		assertEquals("黑名单", row(list, 3, -1));
		assertEquals("王五", row(list, 0, 0));
		assertEquals("小李", row(list, 1, 0));
	}

	/** the title search icon finds my friends by remark, nickname or user name; a hit opens the profile. */
	@Test
	public void searchMyFriends() {
		SearchContactsActivity search = openSearch(loginSynced());
		ListView result = search.findViewById(R.id.lsvGroup);
		// "wang" matches by user name and 李 by nickname, one friend each; the row shows the remark
		// 小李 while the opened profile shows the nickname 李四.
		searchFor(search, "wang");
		assertEquals(1, result.getAdapter().getCount());
		searchFor(search, "李");
		assertEquals(1, result.getAdapter().getCount());
		assertEquals("小李", text(result.getAdapter().getView(0, null, result), R.id.txtName));
		result.performItemClick(null, 0, 0);
		InfoFriendsActivity info = follow(search, InfoFriendsActivity.class);
		assertTrue(search.isFinishing());
		waitFor(() -> "李四".equals(text(info, R.id.txtAvatarName)));
	}

	/** checks: empty text, no match (the old results go). */
	@Test
	public void searchChecksItsInput() {
		SearchContactsActivity search = openSearch(loginSynced());
		searchFor(search, "");
		assertEquals("请输入搜索内容", toast());
		// A search for 王 first fills the list, so the empty list after 赵 shows the old rows were
		// cleared.
		searchFor(search, "王");
		searchFor(search, "赵");
		assertEquals("没有搜索到好友", toast());
		assertEquals(0, ((ListView) search.findViewById(R.id.lsvGroup)).getAdapter().getCount());
	}

	private static SearchContactsActivity openSearch(MainActivity main) {
		contacts(main);
		main.findViewById(R.id.imbSearch).performClick();
		return follow(main, SearchContactsActivity.class);
	}

	private static void searchFor(SearchContactsActivity search, String text) {
		((EditText) search.findViewById(R.id.edtSearch)).setText(text);
		search.findViewById(R.id.imgbtnSearch).performClick();
	}

	/** a stored friend's staff number opens the profile at once; a phone number asks the server (1540): a stranger. */
	@Test
	public void findUserByStaffNumberOrPhone() {
		MainActivity main = loginSynced("zhaoliu", 10005);
		FriendAddActivity add = addFriend(main);
		// 8001 is a stored friend's staff number; the profile shows 孙七, whose missing mobile makes
		// the phone button toast instead of dialing.
		findUser(add, "8001");
		InfoFriendsActivity info = follow(add, InfoFriendsActivity.class);
		waitFor(() -> "孙七".equals(text(info, R.id.txtAvatarName)));
		info.findViewById(R.id.imbFriendsPhone).performClick(); // check: 孙七 gives no mobile
		assertEquals("电话为空！", toast());
		// The phone number is padded with spaces and still resolves to user 10001, so the input is
		// trimmed before the lookup.
		findUser(add, " 13800000001 ");
		// The stranger screen starts only after the server replies, hence the wait before
		// following it.
		waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		InfoStrangerActivity stranger = follow(add, InfoStrangerActivity.class);
		assertEquals(10001, stranger.getIntent().getIntExtra("userId", 0));
		waitFor(() -> "张三".equals(text(stranger, R.id.txtAvatarName)));
	}

	/** checks: empty, my own account, not a number or too long, nobody found. */
	@Test
	public void findUserChecksItsInput() {
		MainActivity main = loginSynced();
		FriendAddActivity add = addFriend(main);
		findUser(add, "  ");
		assertEquals("请输入搜索账号或昵称", toast());
		// Each of these only toasts: the own account name, a non-numeric name, and a twelve-digit
		// number; the eleven-digit 13900000000 reaches the server, finds nobody and starts no
		// screen.
		findUser(add, "zhangsan");
		assertEquals("此账号为自己账号", toast());
		findUser(add, "lisi");
		assertEquals("工号或手机号输入错误", toast());
		findUser(add, "138000000011");
		assertEquals("工号或手机号输入错误", toast());
		findUser(add, "13900000000");
		waitFor(() -> "没有查找到此好友".equals(toast()));
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
