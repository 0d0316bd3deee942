package com.gardarel.im.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.MessageVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.ui.activity.ChatHistoryActivity;
import com.gardarel.im.ui.activity.ClusterLaunchActivity;
import com.gardarel.im.ui.activity.InfoFriendsActivity;
import com.gardarel.im.ui.activity.InfoStrangerActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.ui.activity.SingleChatSettingActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class SingleChatTest extends ChatTestBase {

	static List<String> texts(SingleChatActivity chat) {
		List<String> l = new ArrayList<>();
		for (MessageVo m : shown(chat)) {
			l.add(m.getMsg_data());
		}
		return l;
	}

	static SessionVo session(int fromId) {
		return DbIMUtils.findFirst(Selector.from(SessionVo.class).where("from_id", "=", fromId));
	}

	/** [8] The profile's 发消息 opens the chat: title, the earlier messages, the session read. */
	@Test
	public void profileOpensChatWithHistory() throws Exception {
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendText(10001, "早上好");
			Thread.sleep(5);
			lisi.sendText(10001, "在吗");
		}
		waitFor(() -> session(10002) != null && session(10002).getCount() == 2);
		Bundle extras = new Bundle();
		extras.putSerializable("friendsVo", DbIMUtils.findById(FriendsVo.class, 10002));
		ActivityController<InfoFriendsActivity> info = open(InfoFriendsActivity.class,
				new Intent(App.getInstance(), InfoFriendsActivity.class).putExtras(extras));
		info.get().findViewById(R.id.btnFriendsSendMsg).performClick();
		assertTrue(info.get().isFinishing());
		SingleChatActivity chat = next(info.get(), SingleChatActivity.class).get();
		info.pause().stop().destroy();
		assertEquals("李四", text(chat, R.id.txtTitle));
		assertEquals(List.of("早上好", "在吗"), texts(chat));
		assertEquals(0, (int) session(10002).getCount());
	}

	/** [9] Opened by user name: 1603 finds the user, the title and the temporary contact follow. */
	@Test
	public void chatByUserNameAsksServer() {
		Intent intent = new Intent(App.getInstance(), SingleChatActivity.class).putExtra("friUserName", "zhaoliu");
		SingleChatActivity chat = open(SingleChatActivity.class, intent).get();
		waitFor(() -> text(chat, R.id.txtTitle).equals("赵六"));
		FriendsTmpVo tmp = DbIMUtils.findFirst(Selector.from(FriendsTmpVo.class).where("username", "=", "zhaoliu"));
		assertEquals(10004, (int) tmp.getFriendId());
		assertEquals(10004, (int) SingleChatActivity.friendsVo.getFriendId());
	}

	/** [10] A text with a face goes to the partner, shows the face as an image and is saved. */
	@Test
	public void sendTextAndFace() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			chat.findViewById(R.id.imbFace).performClick();
			waitFor(() -> chat.findViewById(R.id.frameFace).isShown());
			GridView faces = (GridView) ((android.view.ViewGroup) chat.findViewById(R.id.viewPager)).getChildAt(0);
			faces.performItemClick(null, 2, 2);
			EditText input = chat.findViewById(R.id.edtInput);
			input.getText().append("你好");
			chat.findViewById(R.id.imbSendOrAdd).performClick();
			assertEquals("", input.getText().toString());
			String[] got = lisi.receive(1547);
			assertTrue(got[3], got[3].contains("\"from_id\":10001") && got[3].contains("\"msg_data\":\"<image:3/>你好\""));
		}
		assertEquals(List.of("<image:3/>你好"), texts(chat));
		Spanned shown = (Spanned) ((TextView) row(chat, 0).findViewById(R.id.txtContent)).getText();
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);
		ChatHistoryVo his = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002"));
		assertEquals("<image:3/>你好", his.getContent());
		assertEquals(2, (int) his.getMsgInOut());
		assertEquals(0, (int) session(10002).getType());
		assertEquals(1, (int) session(10002).getIsRead());
	}

	/** [11] Pulling down puts the older messages above, page by page; an empty page changes nothing. */
	@Test
	public void pullDownLoadsOlderPages() throws Exception {
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			for (int i = 1; i <= 12; i++) {
				lisi.sendText(10001, "m" + i);
				Thread.sleep(3);
			}
		}
		waitFor(() -> session(10002) != null && session(10002).getCount() == 12);
		SingleChatActivity chat = openChat(10002);
		assertEquals("m3", texts(chat).get(0));
		assertEquals(10, texts(chat).size());
		ListView lsv = chatList(chat);
		View header = lsv.getAdapter().getView(0, null, lsv);
		header.performClick();
		assertEquals(List.of("m1", "m2", "m3"), texts(chat).subList(0, 3));
		assertEquals(12, texts(chat).size());
		header.performClick();
		assertEquals(12, texts(chat).size());
	}

	/** [12] A message coming in while the chat is open is appended and saved as read. */
	@Test
	public void receiveInOpenChat() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendText(10001, "新消息");
			waitFor(() -> shown(chat).size() == 1);
		}
		assertEquals("新消息", shown(chat).get(0).getMsg_data());
		assertEquals(1, shown(chat).get(0).getMsg_type());
		ChatHistoryVo his = DbIMUtils.findFirst(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10001|10002"));
		assertEquals(1, (int) his.getMsgInOut());
		assertEquals(0, (int) session(10002).getCount());
		assertEquals(1, (int) session(10002).getIsRead());
	}

	/** [13] Long press on a text, confirm: the text is on the clipboard. */
	@Test
	public void longPressCopiesText() {
		SingleChatActivity chat = openChat(10002);
		((EditText) chat.findViewById(R.id.edtInput)).setText("复制我");
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		row(chat, 0).findViewById(R.id.txtContent).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("是否复制?", ((TextView) dialog.findViewById(R.id.txtDialogDesc)).getText().toString());
		dialog.findViewById(R.id.txtDialogConfirm).performClick();
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("复制我", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/** [14] Avatars open profiles: the friend's and my own the friend screen, a stranger's the stranger screen. */
	@Test
	public void avatarOpensProfile() throws Exception {
		SingleChatActivity chat = openChat(10002);
		try (ChatPartner lisi = new ChatPartner("lisi", 10002)) {
			lisi.sendText(10001, "hi");
			waitFor(() -> shown(chat).size() == 1);
		}
		((EditText) chat.findViewById(R.id.edtInput)).setText("hello");
		chat.findViewById(R.id.imbSendOrAdd).performClick();
		row(chat, 0).findViewById(R.id.imgAvatar).performClick();
		Intent friend = shadowOf(chat).getNextStartedActivity();
		assertEquals(InfoFriendsActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals(10002, (int) ((FriendsVo) friend.getSerializableExtra("friendsVo")).getFriendId());
		row(chat, 1).findViewById(R.id.imgAvatar).performClick();
		Intent me = shadowOf(chat).getNextStartedActivity();
		assertEquals(10001, (int) ((FriendsVo) me.getSerializableExtra("friendsVo")).getFriendId());

		SingleChatActivity stranger = open(SingleChatActivity.class,
				new Intent(App.getInstance(), SingleChatActivity.class).putExtra("friUserName", "zhaoliu")).get();
		try (ChatPartner zhaoliu = new ChatPartner("zhaoliu", 10004)) {
			waitFor(() -> SingleChatActivity.friendsVo != null);
			zhaoliu.sendText(10001, "你好");
			waitFor(() -> shown(stranger).size() == 1);
		}
		row(stranger, 0).findViewById(R.id.imgAvatar).performClick();
		Intent info = shadowOf(stranger).getNextStartedActivity();
		assertEquals(InfoStrangerActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(10004, info.getIntExtra("userId", 0));
	}

	/** [15] Chat settings: tile 0 opens the partner's profile, + the group picker, history the history screen. */
	@Test
	public void settingsScreen() {
		SingleChatActivity chat = openChat(10002);
		chat.findViewById(R.id.txtRight).performClick();
		SingleChatSettingActivity settings = next(chat, SingleChatSettingActivity.class).get();
		GridView tiles = settings.findViewById(R.id.gdvSingleSetting);
		assertEquals(2, tiles.getAdapter().getCount());
		tiles.performItemClick(null, 0, 0);
		Intent profile = shadowOf(settings).getNextStartedActivity();
		assertEquals(InfoFriendsActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(10002, (int) ((FriendsVo) profile.getSerializableExtra("friendsVo")).getFriendId());
		assertTrue(settings.isFinishing());

		chat.findViewById(R.id.txtRight).performClick();
		settings = next(chat, SingleChatSettingActivity.class).get();
		((GridView) settings.findViewById(R.id.gdvSingleSetting)).performItemClick(null, 1, 1);
		Intent picker = shadowOf(settings).getNextStartedActivity();
		assertEquals(ClusterLaunchActivity.class.getName(), picker.getComponent().getClassName());
		assertEquals(2, picker.getIntExtra("cluster_add", 0));

		chat.findViewById(R.id.txtRight).performClick();
		settings = next(chat, SingleChatSettingActivity.class).get();
		settings.findViewById(R.id.relSingleCharHistory).performClick();
		Intent history = shadowOf(settings).getNextStartedActivity();
		assertEquals(ChatHistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(10002, history.getIntExtra("friendId", 0));
		assertEquals(0, history.getIntExtra("type", -1));
	}
}
