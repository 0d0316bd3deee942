/*
 * The tests exercise MyCoSearchActivity, opened from MyCoListActivity's search box. Queries are
 * typed into edtSearch and sent with the search button. Results are compared as the shownText of
 * the search list, with the load-more row included. The tests cover adding a department or a
 * person from a result row, ordering a tap on an added row against a pending add, input checks,
 * and paging up to the screen's limit.
 */
package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.ui.activity.MyCoListActivity;
import com.gardarel.im.ui.activity.MyCoSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Searching departments and people from 我的同事, joining or befriending them. */
public class CoworkerSearchTest extends ImTestBase {

	/**
	 * Set by openSearch, so the first test can hand the search screen's result back to this list.
	 */
	private MyCoListActivity list;

	private MyCoSearchActivity openSearch() {
		list = CoworkerTest.openFromContacts("zhangsan", R.id.linearMyWorkGroup, MyCoListActivity.class);
		list.findViewById(R.id.edtPageSearch).performClick();
		return follow(list, MyCoSearchActivity.class);
	}

	private static void search(MyCoSearchActivity s, String text) {
		((EditText) s.findViewById(R.id.edtSearch)).setText(text);
		s.findViewById(R.id.imgbtnSearch).performClick();
	}

	private static String rows(MyCoSearchActivity s) {
		// Idling first lets the adapter's posted updates reach the list before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shownText(s.findViewById(R.id.lsvCoSearch));
	}

	@Test
	public void joinDepartmentAndAskPersonToBeFriend() {
		MyCoSearchActivity s = openSearch();
		search(s, "测试");
		// The trailing load-more row is part of the expected text even when there is a single
		// result.
		waitFor(() -> rows(s).equals("测试部|添加|点击加载更多|"));
		shownView(s.findViewById(R.id.lsvCoSearch), "添加").performClick();
		waitFor(() -> rows(s).equals("测试部|已添加|点击加载更多|"));
		assertEquals("添加工作组成功!", ShadowToast.getTextOfLatestToast());

		search(s, "zhaoliu");
		waitFor(() -> rows(s).equals("zhaoliu , 赵六|添加|点击加载更多|"));
		shownView(s.findViewById(R.id.lsvCoSearch), "添加").performClick();
		waitFor(() -> rows(s).equals("zhaoliu , 赵六|已添加|点击加载更多|"));
		assertEquals("申请发送成功，等待对方审核", ShadowToast.getTextOfLatestToast());

		// Back in 我的同事 the list is reloaded with the department joined.
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		s.findViewById(R.id.txtSearchCancel).performClick();
		assertTrue(s.isFinishing());
		// RESULT_CANCELED is enough; the reload shows as a third group appearing.
		shadowOf(list).receiveResult(intent, Activity.RESULT_CANCELED, null);
		ExpandableListView groups = list.findViewById(R.id.elsvMyCoworker);
		// The test waits on the group count first, then idles so the new rows' texts are drawn.
		waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("研发部(2)|测试部(2)|全体员工(11)|", shownText(groups));
	}

	/** A tap on a row already added does not take the place of the row whose add is under way. */
	@Test
	public void tapOnAddedRowLeavesPendingAdd() {
		MyCoSearchActivity s = openSearch();
		ListView lsv = s.findViewById(R.id.lsvCoSearch);
		search(s, "部");
		waitFor(() -> rows(s).equals("研发部|已添加|测试部|添加|点击加载更多|"));
		// the tap on the added row is handled after the add below is sent, before its reply
		View added = shownView(lsv, "已添加");
		// A down and up pair lets the view post its click rather than run it at once, as
		// performClick would. That is what puts this tap after the add below.
		added.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		added.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		shownView(lsv, "添加").performClick();
		waitFor(() -> "添加工作组成功!".equals(ShadowToast.getTextOfLatestToast()));
		// Both departments end up marked as added.
		assertEquals("研发部|已添加|测试部|已添加|点击加载更多|", rows(s));
	}

	@Test
	public void searchChecksAndPages() {
		MyCoSearchActivity s = openSearch();
		ListView lsv = s.findViewById(R.id.lsvCoSearch);
		// A blank query is rejected before any request is sent.
		search(s, " ");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		// Ten digits exceed the nine-character limit the toast states.
		search(s, "1234567890");
		assertEquals("搜索条件不能大于9个字符", ShadowToast.getTextOfLatestToast());

		// A row already added sends nothing when tapped: no toast comes before the next reply.
		search(s, "研发");
		waitFor(() -> rows(s).equals("研发部|已添加|点击加载更多|"));
		shownView(lsv, "已添加").performClick();
		// The count is taken here, so the next reply can be checked to bring no toast from this
		// tap.
		int toasts = ShadowToast.shownToastCount();

		// Spaces are dropped: " a " finds 11 users, ten a page.
		search(s, " a ");
		// The wrapped adapter counts only result rows, without the list's header and footer.
		ListAdapter rows = ((HeaderViewListAdapter) lsv.getAdapter()).getWrappedAdapter();
		waitFor(() -> rows.getCount() == 10);
		assertEquals(toasts, ShadowToast.shownToastCount());
		// Nine taps request pages 2 to 10, and only page 2 adds a row, giving 11 results. After
		// page 10, the next page would start at result 100 (ten pages of ten).
		for (int page = 2; page <= 10; page++) {
			// Selecting the last row scrolls the footer into view, so its load-more text can be
			// found.
			lsv.setSelection(rows.getCount() - 1);
			waitFor(() -> shownView(lsv, "点击加载更多") != null);
			shownView(lsv, "点击加载更多").performClick();
			if (page == 2) {
				waitFor(() -> rows.getCount() == 11);
				assertTrue(rows(s).contains("yuangong8 , 员工八|添加|"));
			}
		}
		// Page 11 would start beyond the 100 results the screen allows.
		waitFor(() -> shownView(lsv, "点击加载更多") != null);
		shownView(lsv, "点击加载更多").performClick();
		assertEquals("请输入更精确的查询条件", ShadowToast.getTextOfLatestToast());
		// The refused page adds no rows, so the count stays at 11.
		assertEquals(11, rows.getCount());
	}
}
