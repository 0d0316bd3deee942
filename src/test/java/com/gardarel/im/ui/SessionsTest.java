package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.widget.SwipeListView;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.UUID;

public class SessionsTest extends ImTestBase {

	/** zhangsan's main screen, with the friends and groups the sync service stores. */
	private static SwipeListView start() {
		MainActivity main = login("zhangsan", "123456");
		runService();
		waitFor(() -> DbIMUtils.findById(ClusterVo.class, 20001) != null && DbIMUtils.findById(FriendsVo.class, 10002) != null);
		return main.findViewById(R.id.slvSession);
	}

	/** The row of the list showing the name, or null. */
	private static View row(SwipeListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.txtName))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The unread badge on the row's avatar, or null when hidden or no row shows the name. */
	private static String badge(SwipeListView list, String name) {
		View row = row(list, name);
		TextView badge = row == null ? null : (TextView) ((ViewGroup) row.findViewById(R.id.imgHead).getParent()).getChildAt(1);
		return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
	}

	private static SessionVo session(int fromId) {
		return DbIMUtils.findFirst(Selector.from(SessionVo.class).where("from_id", "=", fromId));
	}

	@Test
	public void incomingMessagesForClosedChatsAreSavedAsUnreadSessions() throws Exception {
		SwipeListView list = start();
		try (RawClient lisi = new RawClient("lisi"); RawClient wangwu = new RawClient("wangwu")) {
			lisi.p2p(10002, "李四", 10001, "第一条");
			lisi.p2p(10002, "李四", 10001, "第二条");
			wangwu.cluster(10003, 20001, "王五", "开会了");
		}
		waitFor(() -> "2".equals(badge(list, "小李")) && "1".equals(badge(list, "项目组")));
		assertEquals(2, DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002")).size());
		assertEquals("开会了", ((ChatHistoryVo) DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("cluster_id", "=", 20001))).getContent());
		assertEquals(0, session(20001).getIsRead().intValue());
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("OSGIPrefs.ini", Context.MODE_PRIVATE).getInt("unRread", 0));
	}

	@Test
	public void rowsShowNamePreviewTimeAndBadge() throws Exception {
		SwipeListView list = start();
		String voice = UUID.randomUUID() + ".amr";
		RawClient.upload("20260101", voice, new byte[] { 1, 2, 3 });
		try (RawClient kefu = new RawClient("kefu"); RawClient wangwu = new RawClient("wangwu"); RawClient zhaoliu = new RawClient("zhaoliu")) {
			kefu.p2p(10009, "客服小美", 10001, "您好<image:5/>");
			wangwu.p2p(10003, "王五", 10001, media("video", "a.mp4"));
			wangwu.cluster(10003, 20001, "王五", media("file", "a.doc"));
			zhaoliu.p2p(10004, "赵六", 10001, "<media type=\"audio\" size=\"3\" duration=\"2\" name=\"" + voice
					+ "\" path=\"" + IConstant.IM_DOWNLOAD_PRE + "/20260101/" + voice + "\"/>");
		}
		waitFor(() -> row(list, "客服小美") != null && row(list, "王五") != null && row(list, "项目组") != null && row(list, "赵六") != null);
		CharSequence face = ((TextView) row(list, "客服小美").findViewById(R.id.txtMessage)).getText();
		assertEquals("您好<image:5/>", face.toString());
		assertEquals(1, ((Spanned) face).getSpans(0, face.length(), ImageSpan.class).length);
		assertEquals("[视频]", text(row(list, "王五"), R.id.txtMessage));
		assertEquals("[文件]", text(row(list, "项目组"), R.id.txtMessage));
		assertEquals("[语音]", text(row(list, "赵六"), R.id.txtMessage));
		assertTrue(new File(IConstant.DISKCACHE + "/audio/" + voice).exists());
		assertTrue(text(row(list, "王五"), R.id.txtTime).matches("(早上|上午|下午|晚上)  \\d\\d:\\d\\d"));
		assertEquals("1", badge(list, "王五"));
	}

	private static String media(String type, String name) {
		return "<media type=\"" + type + "\" size=\"3\" duration=\"0\" name=\"" + name + "\" path=\""
				+ IConstant.IM_DOWNLOAD_PRE + "/20260101/" + name + "\"/>";
	}
}
