/*
 * The test logs in as lisi, opens 我的客服 from the contacts tab and checks a chat with the one listed
 * agent in both directions. A RawClient acting as the agent sends the reply through the server.
 * The reply is then read from the chat list and from the stored history.
 */
package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.RawClient;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.ui.activity.MyCusServiceActivity;
import com.gardarel.im.ui.activity.SingleChatActivity;
import com.gardarel.im.util.DbIMUtils;
import com.lidroid.xutils.db.sqlite.Selector;

import org.junit.Test;

/** 我的客服: chatting with my customer-service agent. */
public class CusServiceTest extends ImTestBase {

	@Test
	public void chatWithMyCustomerServiceAgent() throws Exception {
		try (RawClient kefu = new RawClient("kefu")) {
			MyCusServiceActivity service = CoworkerTest.openFromContacts("lisi", R.id.linearMyService, MyCusServiceActivity.class);
			ListView agents = service.findViewById(R.id.lsvService);
			waitFor(() -> shownText(agents).equals("客服小美|"));
			agents.performItemClick(agents.getChildAt(0), 0, 0);
			// Choosing an agent closes the list screen as it opens the chat.
			assertTrue(service.isFinishing());
			SingleChatActivity chat = follow(service, SingleChatActivity.class);
			chat.onWindowFocusChanged(true);
			assertEquals("客服小美", chat.txtTitle.getText().toString());
			// The title bar's right control is hidden in this chat.
			assertEquals(View.INVISIBLE, chat.findViewById(R.id.txtRight).getVisibility());

			((EditText) chat.findViewById(R.id.edtInput)).setText("我的订单还没到");
			chat.findViewById(R.id.imbSendOrAdd).performClick();
			kefu.send("sendP2PMsgReq", 10009, "客服小美 ", 10002, "李四", "马上为您查询 ");
			ListView msgs = chat.findViewById(R.id.lsvChat);
			waitFor(() -> shownText(msgs).contains("马上为您查询"));
			assertTrue(shownText(msgs).contains("我的订单还没到"));
			// The sent and the received message share the key made of 10002 and 10009, so one
			// query counts both.
			assertEquals(2, DbIMUtils.findAll(Selector.from(ChatHistoryVo.class).where("msg_identify", "=", "10002|10009")).size());
		}
	}
}
