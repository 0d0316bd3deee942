/*
 * Robolectric tests of the broadcast flow (群发): picking friends in ClusterLaunchActivity, writing
 * one text in ClusterLaunchMsgActivity and reading the record in ClusterMsgHistoryActivity. Both
 * tests log in through ClusterChatTest.loginSynced so the two friends are synced, then go from the
 * contacts tab through the picker to the composer with follow. The first test checks what the
 * friends receive over RawClient sockets, the saved record and the session that opens it. The
 * second covers the picker's select-all, search filter and letter bar, and the refusals of the
 * composer.
 */
package com.gardarel.im.cluster;

import static com.gardarel.im.cluster.ClusterChatTest.loginSynced;
import static com.gardarel.im.cluster.ClusterManageTest.pickerList;
import static com.gardarel.im.cluster.ClusterManageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.RawClient;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ClusterLaunchActivity;
import com.gardarel.im.ui.activity.ClusterLaunchMsgActivity;
import com.gardarel.im.ui.activity.ClusterMsgHistoryActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.lidroid.xutils.db.sqlite.Selector;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 20–21: one text to several friends (群发) and its record. */
public class BroadcastTest extends ImTestBase {

	/**
	 * Row positions follow the adapter, so after a search they refer to the filtered list.
	 */
	static String name(ListView list, int row) {
		return ((FriendsVo) list.getAdapter().getItem(row)).getName();
	}

	@Test
	public void broadcastAndRecord() throws Exception {
		MainActivity main = loginSynced();
		main.findViewById(R.id.linearGroupMessage).performClick();
		ClusterLaunchActivity picker = follow(main, ClusterLaunchActivity.class);
		pickerList(picker);
		picker.findViewById(R.id.btnCheckAll).performClick(); // 全选
		// 全选 has picked both friends, so txtRight moves on to the composer.
		picker.findViewById(R.id.txtRight).performClick();
		ClusterLaunchMsgActivity send = follow(picker, ClusterLaunchMsgActivity.class);
		// Recipients are listed in picker order, 王五 before 小李.
		assertEquals("王五，小李", text(send, R.id.txtFSendSelect));
		// Both friends are connected before the send, so each gets the message live under 1547
		// with the sender's nickname.
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			ClusterChatTest.send(send.getWindow().getDecorView(), "开会<image:3/>");
			for (RawClient friend : new RawClient[] { lisi, wangwu }) {
				JSONObject m = new JSONObject(friend.receive(1547));
				assertEquals("开会<image:3/>", m.getString("msg_data"));
				assertEquals("张三", m.getString("from_nickname"));
			}
		}
		assertEquals("群发成功", ShadowToast.getTextOfLatestToast());
		// After success the composer finishes itself.
		assertTrue(send.isFinishing());
		ChatHistoryVo record = App.db.findFirst(Selector.from(ChatHistoryVo.class).where("msg_class", "=", 2));
		// One record with msg_class 2 is saved, and its identify joins the recipient ids with
		// commas, 10003 before 10002.
		assertEquals("10003,10002", record.getMsgIdentify());

		// the record session on the sessions tab opens the record
		main.findViewById(R.id.radio_chat).performClick();
		waitFor(() -> main.findViewById(R.id.slvSession) != null);
		ListView sessions = main.findViewById(R.id.slvSession);
		// The session list fills in only after the tab switch, so the test waits for its single
		// row, the broadcast record.
		waitFor(() -> sessions.getAdapter() != null && sessions.getAdapter().getCount() == 1);
		assertEquals("群发消息记录", ((SessionVo) sessions.getAdapter().getItem(0)).getNickname());
		sessions.performItemClick(null, 0, 0);
		ClusterMsgHistoryActivity history = follow(main, ClusterMsgHistoryActivity.class);
		TextView names = history.findViewById(R.id.txtFSendFriendsName);
		waitFor(() -> names.getText().length() > 0);
		// The record shows the count and the names, separated by ", " here and not by the "，" used
		// in the composer.
		assertEquals("2位收信人：\n王五, 小李", names.getText().toString());
		TextView content = history.findViewById(R.id.txtFSendContent);
		// The face tag in the recorded text appears as one ImageSpan.
		assertEquals(1, ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length);
		assertEquals(View.VISIBLE, history.findViewById(R.id.txtFSendTime).getVisibility());
	}

	@Test
	public void pickerAndComposerRules() throws Exception {
		MainActivity main = loginSynced();
		// A third friend saved only locally, 赵六 under id 10004, gives the letter bar a Z entry.
		FriendsVo zhaoliu = new FriendsVo();
		zhaoliu.setFriendId(10004);
		zhaoliu.setNickName("赵六");
		App.db.save(zhaoliu);
		main.findViewById(R.id.linearGroupMessage).performClick();
		ClusterLaunchActivity picker = follow(main, ClusterLaunchActivity.class);
		ListView list = pickerList(picker);
		TextView all = picker.findViewById(R.id.btnCheckAll);
		assertEquals("王五", name(list, 0)); // sorted by pinyin letter: W before X
		picker.findViewById(R.id.txtRight).performClick();
		// Moving on with nobody picked is refused with a toast.
		assertEquals("请选择你要发送的好友", ShadowToast.getTextOfLatestToast());
		// The button switches between selecting all and selecting none, and its label follows.
		all.performClick();
		assertEquals("不选", all.getText().toString());
		assertTrue(((FriendsVo) list.getAdapter().getItem(1)).isSelected());
		all.performClick();
		assertEquals("全选", all.getText().toString());
		assertFalse(((FriendsVo) list.getAdapter().getItem(1)).isSelected());

		EditText search = picker.findViewById(R.id.edtPageSearch);
		// Searching 小 leaves only 小李, and select-all is hidden while a filter is on.
		search.setText("小");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("小李", name(list, 0));
		assertEquals(View.INVISIBLE, all.getVisibility());
		// Search also matches pinyin: wang finds 王五.
		search.setText("wang");
		assertEquals("王五", name(list, 0));
		list.performItemClick(null, 0, 0); // picked while filtered
		// A single space clears the filter like an empty query and shows all three rows again; the
		// pick made while filtered is kept, as the composer later shows 王五.
		search.setText(" ");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, all.getVisibility());

		View bar = picker.findViewById(R.id.sideLetterBar);
		long t = SystemClock.uptimeMillis();
		// The touch lands at 25.5/27 of the bar's height, the middle of slot 25 out of 27 counted
		// from 0, which must map to Z; the looper is idled so the letter dialog and the list jump
		// take effect.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 25.5f / 27, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Z", text(picker, R.id.txtLetterDialog));
		// The list jumps to position 2, 赵六, the first name under Z.
		assertEquals(2, list.getSelectedItemPosition());

		picker.findViewById(R.id.txtRight).performClick();
		ClusterLaunchMsgActivity send = follow(picker, ClusterLaunchMsgActivity.class);
		assertEquals("王五", text(send, R.id.txtFSendSelect));

		for (int id : new int[] { R.id.imbInputType, R.id.imgSendPic, R.id.imgTakePhoto, R.id.imgSendVideo, R.id.imgSendFile }) {
			// The toast is reset before each click, so a stale toast cannot satisfy the check.
			ShadowToast.reset();
			send.findViewById(id).performClick();
			assertEquals("群发只支持文字消息", ShadowToast.getTextOfLatestToast());
		}
		ClusterChatTest.send(send.getWindow().getDecorView(), "  ");
		assertEquals("输入的内容不能为空!", ShadowToast.getTextOfLatestToast());
		send.findViewById(R.id.txtFSendAdd).performClick();
		assertTrue(send.isFinishing());
		// txtFSendAdd leaves the composer, and since nothing was sent, no history exists.
		assertEquals(0, ClusterChatTest.count(ChatHistoryVo.class));

		// opened without recipients, the screen sends and records nothing
		ClusterLaunchMsgActivity none = Robolectric.buildActivity(ClusterLaunchMsgActivity.class).setup().get();
		ClusterChatTest.send(none.getWindow().getDecorView(), "开会");
		assertEquals(0, ClusterChatTest.count(SessionVo.class));
	}
}
