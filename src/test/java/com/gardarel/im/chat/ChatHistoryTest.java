/*
 * Robolectric tests of the single-chat history screens: the paged server history reached from the
 * chat settings, its search screen, and clearing the local history. lisiSends first stores lisi's
 * messages through the server, and history reaches ChatHistoryActivity along the real path from
 * chat to settings to history. Page and search requests are answered by the server later, so the
 * tests wait on list counts, page labels or toasts before asserting. Pages already fetched are
 * answered from a cache and can be asserted at once.
 */
package com.gardarel.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ChatHistoryActivity;
import com.gardarel.im.ui.activity.ChatHistorySearchActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SingleChatSettingActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ChatHistoryTest extends ChatTestBase {

	/**
	 * Clicks through the settings screen so the history screen gets whatever extras settings
	 * passes. Returns the controller so a test can drive its lifecycle.
	 */
	static ActivityController<ChatHistoryActivity> history() {
		SingleChatSettingActivity settings = SingleChatTest.settings(openChat(10002));
		settings.findViewById(R.id.relSingleCharHistory).performClick();
		return next(settings, ChatHistoryActivity.class);
	}

	static List<String> texts(ListView list) {
		List<String> l = new ArrayList<>();
		// Reads every adapter item from index 0 as a MessageVo and keeps its text.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			l.add(((MessageVo) list.getAdapter().getItem(i)).getMsg_data());
		}
		return l;
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Server history, 10 a page: Down to the short last page, Up again from the cache, the ends told. */
	@Test
	public void serverHistoryPagedUpAndDown() throws Exception {
		// 12 messages make a full page of 10 and a second page of 2.
		lisiSends("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12");
		ChatHistoryActivity history = history().get();
		ListView list = history.findViewById(R.id.lsvChatHistory);
		waitFor(() -> list.getAdapter().getCount() == 10);
		// Page 1 holds the newest ten, m3 to m12, oldest at the top; Down goes to older messages.
		assertEquals("m3", texts(list).get(0));
		assertEquals("李四", text(list.getAdapter().getView(0, null, list), R.id.txtHistoryName));
		click(history, R.id.radioDown);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("m1", "m2"), texts(list));
		// txtNumCur shows the page number counted from 1.
		assertEquals("2", text(history, R.id.txtNumCur));
		// On the last page Down fetches nothing and only shows the last-page toast.
		click(history, R.id.radioDown);
		assertEquals("当前已经是最后一页", ShadowToast.getTextOfLatestToast());
		click(history, R.id.radioUp);
		// No wait: going back to page 1 is answered from the cache within the click.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("1", text(history, R.id.txtNumCur));
		click(history, R.id.radioUp);
		assertEquals("当前已经是第一页", ShadowToast.getTextOfLatestToast());
	}

	/** Down then Up before page 2's reply: page 1 stays; the reply is kept as page 2 and sets the total. */
	@Test
	public void lateReplyKeptAsItsPage() throws Exception {
		lisiSends("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12");
		ChatHistoryActivity history = history().get();
		ListView list = history.findViewById(R.id.lsvChatHistory);
		waitFor(() -> list.getAdapter().getCount() == 10);
		// Up is tapped before page 2's reply arrives, so that reply must not replace the page now
		// shown.
		click(history, R.id.radioDown);
		click(history, R.id.radioUp);
		// The total only becomes 2 once the late reply has been handled.
		waitFor(() -> "2".equals(text(history, R.id.txtNumTotal)));
		assertEquals("m3", texts(list).get(0));
		// Down is now served from the kept page 2 without a new request.
		click(history, R.id.radioDown);
		assertEquals(List.of("m1", "m2"), texts(list));
	}

	/** Ten messages: Down shows the empty page 2 as the last. */
	@Test
	public void emptyPageIsTheLast() throws Exception {
		// Exactly ten messages fill page 1. Page 2 is then fetched and comes back empty, yet still
		// counts toward the total of 2.
		lisiSends("m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10");
		ChatHistoryActivity history = history().get();
		ListView list = history.findViewById(R.id.lsvChatHistory);
		waitFor(() -> list.getAdapter().getCount() == 10);
		click(history, R.id.radioDown);
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals("2", text(history, R.id.txtNumTotal));
		click(history, R.id.radioDown);
		assertEquals("当前已经是最后一页", ShadowToast.getTextOfLatestToast());
	}

	/** Search: matches with the keyword in orange; the checks on the keyword; no match clears the old results. */
	@Test
	public void searchHighlightsMatches() throws Exception {
		lisiSends("早上好", "在吗", "晚上好");
		ActivityController<ChatHistoryActivity> history = history();
		click(history.get(), R.id.edtPageSearch);
		ChatHistorySearchActivity search = next(history.get(), ChatHistorySearchActivity.class).get();
		// Pauses and stops the history screen as a covered screen would be, so the search runs
		// with it out of the foreground.
		history.pause().stop();
		EditText keyword = search.findViewById(R.id.edtSearch);
		ListView list = search.findViewById(R.id.lsvCoSearch);
		// Two words separated by a space. Both results contain 上 and 好, and 在吗 contains neither,
		// so it is left out.
		keyword.setText("上 好");
		click(search, R.id.imgbtnSearch);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Newest first: 晚上好 was sent after 早上好.
		assertEquals(List.of("晚上好", "早上好"), texts(list));
		Spanned shown = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtHistoryContent)).getText();
		ForegroundColorSpan orange = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
		assertEquals(Color.parseColor("#FF8C00"), orange.getForegroundColor());
		// The first orange span runs from offset 1 to 3 (end exclusive), that is 上好 within 晚上好.
		assertEquals(1, shown.getSpanStart(orange));
		assertEquals(3, shown.getSpanEnd(orange));

		// Spaces alone count as no keyword.
		keyword.setText("  ");
		click(search, R.id.imgbtnSearch);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		// Ten characters, one over the 9-character limit the toast states.
		keyword.setText("1234567890");
		click(search, R.id.imgbtnSearch);
		assertEquals("搜索条件不能大于9个字符", ShadowToast.getTextOfLatestToast());
		keyword.setText("再见");
		click(search, R.id.imgbtnSearch);
		// The no-match answer arrives later, so the toast is awaited. The list is then empty
		// rather than still holding the two earlier matches.
		waitFor(() -> "没有搜索到记录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getAdapter().getCount());
		click(search, R.id.txtSearchCancel);
		assertTrue(search.isFinishing());
	}

	/** Clearing the local history: confirmed, rows and session go; the chat reloads empty on Back. */
	@Test
	public void clearLocalHistory() throws Exception {
		lisiSends("早上好");
		SingleChatActivity chat = openChat(10002);
		assertEquals(1, shown(chat).size());
		SingleChatSettingActivity settings = SingleChatTest.settings(chat);
		click(settings, R.id.relSingleCharClearHistory);
		// confirm(null) answers the open dialog and returns its question. 小李 is lisi's alias,
		// which names the friend here.
		assertEquals("确定删除和小李的聊天记录吗?", confirm(null));
		assertEquals("清除聊天记录成功", ShadowToast.getTextOfLatestToast());
		// Both the history rows and the session with lisi are deleted.
		assertEquals(0, DbIMUtils.findAll(ChatHistoryVo.class).size());
		assertEquals(0, DbIMUtils.findAll(SessionVo.class).size());
		// Back from settings sets RESULT_OK. receiveResult hands that result to the chat, which
		// reloads and then shows nothing.
		settings.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		shadowOf(chat).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
		assertEquals(0, shown(chat).size());
	}
}
