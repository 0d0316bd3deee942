package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardarel.im.R;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.ui.fragment.ChatSessionFragment;
import com.gardarel.im.ui.fragment.ContactsFragment;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;

public class MainActivity extends BaseFragmentActivity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup radioGroup;

	private Fragment fragmentChat;
	
	private Fragment fragmentContacts;

	private FragmentManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.i(MainActivity.class, "进入MainActivity成功");
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
		setContentView(R.layout.activity_main);
		String crashFlag = getIntent().getStringExtra("crashFlag");
		// The null check runs first; only the exact value "Y" shows the crash notice.
		if (ObjectUtil.isNotEmpty(crashFlag) && crashFlag.equals("Y")) {
			Tools.openToastShort(this, "程序出错，返回主页!");
		}
		initView();
		bindEvent();
		// This must run after bindEvent: checking the chat tab fires the listener that loads the
		// first fragment, otherwise the tab area stays empty.
		showDefault();

	}

	private void initView() {
		manager = getSupportFragmentManager();
		radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
	}

	private void showDefault() {
		// RadioGroup.check fires the listener twice, and support-v4 r7 then replaces the chat
		// fragment with itself, which drops its container: checking the button fires it once.
		((RadioButton) findViewById(R.id.radio_chat)).setChecked(true);
		
	}

	@Override
	public void bindEvent() {
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Fragments are created lazily and then reused across tab switches. An unknown id commits
		// an empty transaction.
		FragmentTransaction trans = manager.beginTransaction();
		switch (checkedId) {
		case R.id.radio_chat:
			if (fragmentChat == null) {
				fragmentChat = new ChatSessionFragment();
			}
			trans.replace(R.id.tabContent, fragmentChat);
			break;
		case R.id.radio_contacts:
			if (fragmentContacts == null) {
				fragmentContacts = new ContactsFragment();
			}
			trans.replace(R.id.tabContent, fragmentContacts);
			break;
		default:
			break;
		}
		trans.commit();
	}

}
