/*
 * Exercises a friend's profile screen: server-loaded details, the hidden mobile row, starting a
 * chat, calling or texting, setting a remark and deleting, and two dialogs open at once. Most
 * tests open lisi's profile through lisiProfile, act through clicks and confirm, and then check
 * the toast, the views and the DbIMUtils rows that the server's replies update.
 */
package com.gardarel.im.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.MainActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.DbIMUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A friend's profile: info, call/text, remark, chat, delete. */
public class FriendProfileTest extends FriendsTestBase {

	/** the server's profile of a friend (1555), with my remark and group, stored in tab_user. */
	@Test
	public void friendProfileShowsServerInfo() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		// These fields come from the server's profile for 10002; the remark and the group come
		// from the stored friend row.
		assertEquals("男", text(info, R.id.txtAvatarSex));
		assertEquals("上海市浦东新区", text(info, R.id.txtFriendsAddress));
		assertEquals("产品经理", text(info, R.id.txtFriendsType));
		assertEquals("13800000002", text(info, R.id.txtFriendsMobileNumber));
		assertEquals(View.VISIBLE, info.findViewById(R.id.relFriendsMobile).getVisibility());
		assertEquals("小李", text(info, R.id.txtFriendsRemarkName));
		assertEquals("同事", text(info, R.id.txtFriendsGrouping));
		assertEquals("李四", DbIMUtils.findById(UserInfoVo.class, 10002).getNickName());
	}

	/** wangwu hides his mobile on the server (openMobile 0): his profile has no mobile row. */
	@Test
	public void hiddenMobileIsNotShown() {
		MainActivity main = loginSynced();
		// Group 0, child 0 is 王五.
		tapFriend(contacts(main), 0, 0);
		InfoFriendsActivity info = follow(main, InfoFriendsActivity.class);
		waitFor(() -> "王五".equals(text(info, R.id.txtAvatarName)));
		assertEquals(View.GONE, info.findViewById(R.id.relFriendsMobile).getVisibility());
	}

	/** "发消息" opens the chat and closes the profile; my avatar in it opens my own profile. */
	@Test
	public void chatFromProfileThenOwnProfile() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		info.findViewById(R.id.btnFriendsSendMsg).performClick();
		SingleChatActivity chat = follow(info, SingleChatActivity.class);
		assertTrue(info.isFinishing());
		// The chat screen keeps its friend in a static field, read here to check which friend it
		// opened.
		assertEquals(10002, SingleChatActivity.friendsVo.getFriendId().intValue());
		((EditText) chat.findViewById(R.id.edtInput)).setText("你好");
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		ListView lsv = chat.findViewById(R.id.lsvChat);
		// The sent message is the last row and carries the own avatar, so tapping it opens the own
		// profile, where every friend-only control is gone.
		rows(lsv).getView(rows(lsv).getCount() - 1, null, lsv).findViewById(R.id.imgAvatar).performClick();
		InfoFriendsActivity me = follow(chat, InfoFriendsActivity.class);
		waitFor(() -> "张三".equals(text(me, R.id.txtAvatarName)));
		assertEquals("北京市海淀区", text(me, R.id.txtFriendsAddress));
		for (int id : new int[] {R.id.btnFriendsSendMsg, R.id.btnFriendsDelete, R.id.relFriendsRemark, R.id.relFriendsGrouping, R.id.relFriendsMobile}) {
			assertEquals(View.GONE, me.findViewById(id).getVisibility());
		}
	}

	/** a profile given someone with no stored friend row (zhaoliu) still deletes and chats. */
	@Test
	public void profileWithoutStoredFriendRow() {
		loginSynced();
		// The FriendsVo for 10004 is built in the test rather than read from the database; the
		// name still loads from the server, the delete is refused, and the chat button still
		// starts the chat and closes the profile.
		FriendsVo zhaoliu = new FriendsVo();
		zhaoliu.setFriendId(10004);
		zhaoliu.setGroupId(0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoFriendsActivity.class).putExtra("friendsVo", zhaoliu);
		InfoFriendsActivity info = Robolectric.buildActivity(InfoFriendsActivity.class, intent).setup().get();
		waitFor(() -> "赵六".equals(text(info, R.id.txtAvatarName)));
		info.findViewById(R.id.btnFriendsDelete).performClick();
		confirm(null);
		waitFor(() -> "删除好友失败!".equals(toast()));
		info.findViewById(R.id.btnFriendsSendMsg).performClick();
		assertEquals(SingleChatActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
	}

	/** the phone and SMS buttons open the dialer and the SMS app on the friend's number. */
	@Test
	public void callOrTextFriend() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		// Both buttons use the loaded number, so the test waits until the mobile text is filled.
		waitFor(() -> !text(info, R.id.txtFriendsMobileNumber).isEmpty());
		info.findViewById(R.id.imbFriendsPhone).performClick();
		Intent dial = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000002", dial.getDataString());
		info.findViewById(R.id.imbFriendsSms).performClick();
		Intent sms = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13800000002", sms.getDataString());
	}

	/** the remark (spaces removed) is saved by the server (1800), shown and stored. */
	@Test
	public void setRemark() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		info.findViewById(R.id.relFriendsRemark).performClick();
		// Outer and inner spaces are removed: " 李 老师 " becomes 李老师 on screen, in FriendsVo and in
		// UserInfoVo.
		confirm(" 李 老师 ");
		waitFor(() -> "修改备注成功!".equals(toast()));
		assertEquals("李老师", text(info, R.id.txtFriendsRemarkName));
		assertEquals("李老师", DbIMUtils.findById(FriendsVo.class, 10002).getAliasName());
		assertEquals("李老师", DbIMUtils.findById(UserInfoVo.class, 10002).getAliasName());
	}

	/** With the delete dialog opened over the remark dialog, the remark's button sets the remark and closes its own dialog. */
	@Test
	public void eachDialogKeepsItsOwnButtons() {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		info.findViewById(R.id.relFriendsRemark).performClick();
		// The remark dialog is kept before the delete dialog opens, so its own confirm can be
		// pressed while it is no longer the latest dialog.
		AlertDialog remark = ShadowAlertDialog.getLatestAlertDialog();
		info.findViewById(R.id.btnFriendsDelete).performClick();
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) remark.findViewById(R.id.edtDialog)).setText("李老师");
		remark.findViewById(R.id.txtDialogConfirm).performClick();
		waitFor(() -> "修改备注成功!".equals(toast()));
		// Only the remark dialog closes; the delete dialog opened after it stays showing.
		assertFalse(remark.isShowing());
		assertTrue(delete.isShowing());
	}

	/**
	 * checks: empty and too long remarks; once the friend has dropped me on the server, the
	 * remark shows the server's error and the delete fails.
	 */
	@Test
	public void remarkAndDeleteChecks() throws Exception {
		InfoFriendsActivity info = lisiProfile(loginSynced());
		info.findViewById(R.id.relFriendsRemark).performClick();
		// Three spaces count as empty and ten characters exceed the 9-character limit; neither is
		// sent.
		confirm("   ");
		assertEquals("请输入备注名称", toast());
		info.findViewById(R.id.relFriendsRemark).performClick();
		confirm("一二三四五六七八九十");
		assertEquals("备注不能大于9个字符", toast());
		try (RawClient lisi = new RawClient("lisi")) {
			// lisi drops 10001 through a raw client, and reading the 1542 reply makes sure the
			// server has applied it before the connection closes.
			lisi.send("friendsOperateReq", 10002, 10001, 2, 0);
			lisi.receive(1542);
		}
		info.findViewById(R.id.relFriendsRemark).performClick();
		confirm("李");
		waitFor(() -> "对方不是您的好友".equals(toast()));
		info.findViewById(R.id.btnFriendsDelete).performClick();
		confirm(null);
		waitFor(() -> "删除好友失败!".equals(toast()));
		// The refused remark leaves the stored remark 小李 unchanged.
		assertEquals("小李", DbIMUtils.findById(FriendsVo.class, 10002).getAliasName());
	}

	/** deleting a friend (1542) removes the friend, the profile, the session and the history. */
	@Test
	public void deleteFriend() throws Exception {
		MainActivity main = loginSynced();
		try (RawClient lisi = new RawClient("lisi")) {
			// lisi's message creates the session and history rows that the delete must remove.
			lisi.send("sendP2PMsgReq", 10002, "李四 ", 10001, "张三", "在吗 ");
		}
		waitFor(() -> count(SessionVo.class, "from_id", 10002) > 0);
		assertEquals(1, count(ChatHistoryVo.class, "from_id", 10002));
		InfoFriendsActivity info = lisiProfile(main);
		info.findViewById(R.id.btnFriendsDelete).performClick();
		confirm(null);
		// The profile finishes on success, and only then is the toast read.
		waitFor(info::isFinishing);
		assertEquals("删除好友成功!", toast());
		assertNull(DbIMUtils.findById(FriendsVo.class, 10002));
		assertNull(DbIMUtils.findById(UserInfoVo.class, 10002));
		assertEquals(0, count(SessionVo.class, "from_id", 10002));
		assertEquals(0, count(ChatHistoryVo.class, "from_id", 10002));
	}
}
