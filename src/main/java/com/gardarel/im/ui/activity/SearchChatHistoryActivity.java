/*
 * A chat-history search screen tied to chat_history_layout, whose bindEvent attaches no listeners.
 */
package com.gardarel.im.ui.activity;

import com.gardarel.im.R;
import com.lidroid.xutils.view.annotation.ContentView;

/**
 * 消息搜索记录Activity
 */
@ContentView(R.layout.chat_history_layout)
public class SearchChatHistoryActivity extends BaseActivity {

	@Override
	public void bindEvent() {
	}
}
