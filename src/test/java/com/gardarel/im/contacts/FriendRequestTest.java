/*
 * Covers friend requests: sending one to a stranger found by phone, receiving a pushed request
 * with its notification, accepting and refusing in the invitation list, and importing the phone
 * book through two screens. PhoneBook serves as the device contacts provider and is filled through
 * phoneBook before the screens query it, with sort keys that fix the order. Helpers chain the same
 * path each time: addFriend opens FriendAddActivity, findUser or the address button leads on, and
 * waits hold each step until the server's reply has filled the screen.
 */
package com.gardarel.im.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.PhoneContactsVo;
import com.gardarel.im.ui.activity.AddressActivity;
import com.gardarel.im.ui.activity.FriendAddActivity;
import com.gardarel.im.ui.activity.FriendsInvoteActivity;
import com.gardarel.im.ui.activity.InfoStrangerActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.MobileContactsActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Friend requests: to a stranger, from the phone book, answered, pushed. */
public class FriendRequestTest extends FriendsTestBase {

	/** "加为好友" with the default text (1544); zhaoliu gets 1543 and accepts: he is stored as my friend. */
	@Test
	public void requestStrangerWhoAccepts() throws Exception {
		MainActivity main = loginSynced();
		try (RawClient zhaoliu = new RawClient("zhaoliu")) {
			// The stranger screen is opened first and shows his address from the server.
			InfoStrangerActivity stranger = stranger(main, "13800000004", "赵六");
			assertEquals("深圳市南山区", text(stranger, R.id.txtFriendsAddress));
			stranger.findViewById(R.id.btnAddFriends).performClick();
			// Confirming empty text sends the default 我是【张三】 built from the own name, stored with
			// action 3 while the request waits.
			confirm("");
			waitFor(() -> "请求发送成功，等待对方审核".equals(text(stranger, R.id.btnAddFriends)));
			assertEquals("请求发送成功，等待对方审核", toast());
			assertEquals(3, DbIMUtils.findById(FriendInvoteVo.class, 10004).getAction());
			assertEquals("我是【张三】", DbIMUtils.findById(FriendInvoteVo.class, 10004).getInfo());
			// zhaoliu accepts, and the app stores him in group 0 and sets the invitation's action
			// to 1.
			zhaoliu.send("friendsManageReq", 10004, 10001, 0, 1, 0, "同意添加对方为好友 ");
			waitFor(() -> DbIMUtils.findById(FriendsVo.class, 10004) != null);
		}
		assertEquals(0, DbIMUtils.findById(FriendsVo.class, 10004).getGroupId().intValue());
		assertEquals(1, DbIMUtils.findById(FriendInvoteVo.class, 10004).getAction());
	}

	/** checks: over 24 characters; a friend found by phone opens here too and the server refuses. */
	@Test
	public void requestChecks() {
		InfoStrangerActivity stranger = stranger(loginSynced(), "13800000002", "李四");
		stranger.findViewById(R.id.btnAddFriends).performClick();
		// Two 10-character runs plus five more: 25 characters without the spaces and 27 with them,
		// over 24 either way.
		confirm("一二三四五六七八九十 一二三四五六七八九十 一二三四五");
		assertEquals("申请描述不能大于24个字符", toast());
		stranger.findViewById(R.id.btnAddFriends).performClick();
		// 李四 is already a friend, so the server refuses and no invitation row is stored.
		confirm("加 我");
		waitFor(() -> "申请失败".equals(toast()));
		assertNull(DbIMUtils.findById(FriendInvoteVo.class, 10002));
	}

	/** zhaoliu's request (1543) is stored, notified and listed in 新的朋友 with its 同意 button. */
	@Test
	public void requestPushIsStoredNotifiedAndListed() throws Exception {
		ShadowNotificationManager notices = notices();
		MainActivity main = loginSynced();
		try (RawClient zhaoliu = new RawClient("zhaoliu")) {
			zhaoliu.send("friendsManageReq", 10004, 10001, 0, 0, 0, "我是赵六 ");
		}
		waitFor(() -> DbIMUtils.findById(FriendInvoteVo.class, 10004) != null);
		assertEquals(0, DbIMUtils.findById(FriendInvoteVo.class, 10004).getAction());
		// The notification's title and text drop the trailing space the request was sent with.
		Notification n = notices.getAllNotifications().get(0);
		assertEquals("好友申请通知：赵六", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("我是赵六", n.extras.getString(Notification.EXTRA_TEXT));
		ListView list = invites(main);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("赵六", text(row, R.id.txtInvoteName));
		assertEquals("我是赵六", text(row, R.id.txtInvoteDesc));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btnAccept).getVisibility());
	}

	/** accepting makes both friends (1544, then the resync); refusing (long press) does not. */
	@Test
	public void answerInvitations() throws Exception {
		MainActivity main = loginSynced();
		try (RawClient zhaoliu = new RawClient("zhaoliu"); RawClient sunqi = new RawClient("8001")) {
			zhaoliu.send("friendsManageReq", 10004, 10001, 0, 0, 0, "我是赵六 ");
			sunqi.send("friendsManageReq", 10005, 10001, 0, 0, 0, "我是孙七 ");
			waitFor(() -> DbIMUtils.findAll(FriendInvoteVo.class).size() == 2);
			ListView list = invites(main);
			// The row order is not fixed, so rowOf locates 赵六 and the other request sits at 1
			// minus that.
			int z = rowOf(list, "赵六"), s = 1 - z;
			list.getAdapter().getView(z, null, list).findViewById(R.id.btnAccept).performClick();
			waitFor(() -> DbIMUtils.findById(FriendsVo.class, 10004) != null);
			assertEquals("已同意", state(list, z));
			// Refusing is a long press that opens a dialog whose item is then clicked.
			list.getOnItemLongClickListener().onItemLongClick(list, null, s, 0);
			ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtItem).performClick();
			waitFor(() -> "已拒绝".equals(state(list, s)));
		}
		// 孙七 is not stored as a friend after the refusal.
		assertNull(DbIMUtils.findById(FriendsVo.class, 10005));
	}

	/**
	 * the phone book (duplicate number once) checked by the server (1297): friend, user to add,
	 * number to invite; the search filters; "加好友" sends a request, "邀请" opens the SMS app.
	 */
	@Test
	public void addFriendsFromPhoneContacts() throws Exception {
		// Four entries, two sharing 13800000004, become three rows and three stored
		// PhoneContactsVo.
		phoneBook("李四", "13800000002", "小明", "13912345678", "赵六", "13800000004", "赵六(工作)", "13800000004");
		MobileContactsActivity mc = phoneContacts(loginSynced(), 3);
		ListView l = mc.findViewById(R.id.list);
		// In sort order: 李四 is already a friend, 小明 is not a user and gets 邀请, 赵六 can be added.
		assertEquals(View.VISIBLE, rows(l).getView(0, null, l).findViewById(R.id.txt_haveAdd).getVisibility());
		assertEquals(View.VISIBLE, rows(l).getView(1, null, l).findViewById(R.id.txt_invitation).getVisibility());
		assertEquals(View.VISIBLE, rows(l).getView(2, null, l).findViewById(R.id.txt_add).getVisibility());
		assertEquals(3, DbIMUtils.findAll(PhoneContactsVo.class).size());
		((EditText) mc.findViewById(R.id.edtPageSearch)).setText("赵");
		// Typing filters at once, leaving only 赵六; clearing the text brings back all three rows.
		assertEquals(1, rows(l).getCount());
		((EditText) mc.findViewById(R.id.edtPageSearch)).setText("");
		rows(l).getView(2, null, l).findViewById(R.id.txt_add).performClick();
		confirm(null);
		waitFor(() -> "申请发送成功，等待对方审核".equals(toast()));
		assertEquals(3, DbIMUtils.findById(FriendInvoteVo.class, 10004).getAction());
		rows(l).getView(1, null, l).findViewById(R.id.txt_invitation).performClick();
		Intent sms = shadowOf(mc).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());
		assertEquals("", sms.getStringExtra("sms_body"));
	}

	/** next visit: stored contacts first, the one gone from the phone book deleted, the new one after. */
	@Test
	public void phoneContactsMergeWithStoredOnes() {
		// The first visit stores both contacts; then 小明's number is removed and 李四 added before
		// the second visit.
		ContentResolver book = phoneBook("小明", "13912345678", "赵六", "13800000004");
		MainActivity main = loginSynced();
		phoneContacts(main, 2);
		book.delete(Phone.CONTENT_URI, Phone.NUMBER + "=?", new String[] {"13912345678"});
		phoneBook(book, "李四", "13800000002");
		ListView l = phoneContacts(main, 2).findViewById(R.id.list);
		// The stored 赵六 comes first with flag 2, the newly added 李四 after it, and 小明's stored row
		// is deleted.
		assertEquals("赵六", ((PhoneContactsVo) rows(l).getItem(0)).getContactName());
		assertEquals(2, ((PhoneContactsVo) rows(l).getItem(0)).getFlag().intValue());
		assertEquals("李四", ((PhoneContactsVo) rows(l).getItem(1)).getContactName());
		assertNull(DbIMUtils.findById(PhoneContactsVo.class, "13912345678"));
	}

	/** a search typed while the second page is being checked: the reply still goes to that page. */
	@Test
	public void searchWhileNextPageIsChecked() {
		List<String> book = new ArrayList<>();
		// Twenty contacts 小明10 to 小明29 with numbers 13900000010 to 13900000029; with 赵六 inserted
		// there are 21, one past the first page of 20.
		for (int i = 10; i < 30; i++) {
			book.addAll(Arrays.asList("小明" + i, "139000000" + i));
		}
		book.addAll(8, Arrays.asList("赵六", "13800000004")); // sort key "8赵六": last, on page 2
		phoneBook(book.toArray(new String[0]));
		MobileContactsActivity mc = phoneContacts(loginSynced(), 20);
		// The last row's first child is clicked to start checking the next page, and the search is
		// typed before that reply arrives.
		ListView l = mc.findViewById(R.id.list);
		((ViewGroup) l.getAdapter().getView(l.getAdapter().getCount() - 1, null, l)).getChildAt(0).performClick();
		((EditText) mc.findViewById(R.id.edtPageSearch)).setText("小明");
		// 赵六, on page 2, still gets flag 2 from that reply, while a page-one contact keeps flag 3.
		waitFor(() -> DbIMUtils.findById(PhoneContactsVo.class, "13800000004").getFlag() == 2);
		assertEquals(3, DbIMUtils.findById(PhoneContactsVo.class, "13900000010").getFlag().intValue());
	}

	/** the older import screen AddressActivity, next visit: search and clearing it cover the stored contacts too. */
	@Test
	public void addressSearchCoversStoredContacts() {
		ContentResolver book = phoneBook("小明", "13912345678");
		loginSynced();
		// The first visit stores 小明; the second adds 赵六, so the list holds one stored and one new
		// contact.
		address(1);
		phoneBook(book, "赵六", "13800000004");
		AddressActivity a = address(2);
		ListView l = a.findViewById(R.id.list_view);
		((EditText) a.findViewById(R.id.edtPageSearch)).setText("小明");
		assertEquals(1, l.getAdapter().getCount());
		((EditText) a.findViewById(R.id.edtPageSearch)).setText("");
		assertEquals(2, l.getAdapter().getCount());
	}

	/** AddressActivity, once the server has checked its numbers and it lists count contacts. */
	private static AddressActivity address(int count) {
		AddressActivity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
		ListView l = a.findViewById(R.id.list_view);
		waitFor(() -> l.getAdapter().getCount() == count);
		return a;
	}

	private static InfoStrangerActivity stranger(MainActivity main, String phone, String name) {
		FriendAddActivity add = addFriend(main);
		findUser(add, phone);
		waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
		InfoStrangerActivity stranger = follow(add, InfoStrangerActivity.class);
		waitFor(() -> name.equals(text(stranger, R.id.txtAvatarName)));
		return stranger;
	}

	/** 新朋友 in the contacts tab; returns the invitation list. */
	private static ListView invites(MainActivity main) {
		contacts(main);
		main.findViewById(R.id.linearNewfriend).performClick();
		return follow(main, FriendsInvoteActivity.class).findViewById(R.id.lsvInvote);
	}

	private static int rowOf(ListView list, String name) {
		// Assumes exactly two rows: if row 0 is not the named one, row 1 is.
		return name.equals(((FriendInvoteVo) list.getAdapter().getItem(0)).getNickname()) ? 0 : 1;
	}

	private static String state(ListView list, int i) {
		return text(list.getAdapter().getView(i, null, list), R.id.txtInvoteState);
	}

	/** Opens 添加手机联系人 from FriendAddActivity and waits for the server's check of the numbers. */
	private static MobileContactsActivity phoneContacts(MainActivity main, int count) {
		FriendAddActivity add = addFriend(main);
		add.findViewById(R.id.add_address_friend).performClick();
		MobileContactsActivity mc = follow(add, MobileContactsActivity.class);
		ListView l = mc.findViewById(R.id.list);
		waitFor(() -> l.getAdapter() != null && rows(l).getCount() == count);
		return mc;
	}

	/** A phone book holding these (name, number) contacts, sorted as given. */
	private static ContentResolver phoneBook(String... contacts) {
		// Registers a fresh PhoneBook under the contacts authority, so earlier rows are gone; the
		// overload below adds to an existing resolver and keeps them.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		return phoneBook(RuntimeEnvironment.getApplication().getContentResolver(), contacts);
	}

	private static ContentResolver phoneBook(ContentResolver book, String... contacts) {
		for (int i = 0; i < contacts.length; i += 2) {
			ContentValues v = new ContentValues();
			v.put(Phone.DISPLAY_NAME, contacts[i]);
			v.put(Phone.NUMBER, contacts[i + 1]);
			// The key is the array index followed by the name, compared as strings: with indices
			// 0, 2, 4, 6, 8, 10 the order is 0, 10, 2, 4, 6, 8, so index 8 sorts after 10.
			v.put("sort_key", i + contacts[i]);
			book.insert(Phone.CONTENT_URI, v);
		}
		return book;
	}

	/** The device's contacts provider: the rows inserted, read back through any projection and sort column (default sort_key). */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Rows stay in insertion order; query sorts a stream over them and leaves the list
		 * untouched.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Columns follow the caller's projection, a projection column absent from a row reads
			// as null, and sortOrder is used directly as a column name.
			MatrixCursor c = new MatrixCursor(projection);
			rows.stream().sorted(Comparator.comparing(r -> r.getAsString(sortOrder == null ? "sort_key" : sortOrder)))
					.forEach(r -> c.addRow(Arrays.stream(projection).map(r::get).toArray()));
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return uri;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			// Removes every row whose number equals the first argument, ignoring the selection
			// text, and returns 1 when any row matched, else 0.
			return rows.removeIf(r -> r.getAsString(Phone.NUMBER).equals(args[0])) ? 1 : 0;
		}

		@Override public boolean onCreate() { return true; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		@Override public String getType(Uri uri) { return null; }
	}
}
