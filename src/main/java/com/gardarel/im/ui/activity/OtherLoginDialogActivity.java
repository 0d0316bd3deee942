/*
 * Shown when the account has been signed in elsewhere: it stops the UDP client, shows a notice
 * titled for the host app, and waits for one of two buttons. Confirm restarts the client and
 * closes. Cancel either broadcasts to the host app or restarts the client with no user and opens
 * LoginActivity. Back presses are swallowed, so one of the buttons must be chosen.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.util.UdpClientSocket;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * 登录其它设备Dialog界面
 */
@ContentView(R.layout.otherlogin_dialog_layout)
public class OtherLoginDialogActivity extends BaseActivity {

	@ViewInject(R.id.txtDialogTitle)
	private TextView txtDialogTitle;

	@ViewInject(R.id.txtContent)
	private TextView txtContent;

	@ViewInject(R.id.btnConfirm)
	private Button btnConfirm;

	@ViewInject(R.id.btnCancel)
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		bindEvent();
		// 被挤下线时停止UDP客户端
		UdpClientSocket udpClientSocket = UdpClientSocket.getInstance();
		// The UDP client stays stopped until a button starts it again.
		udpClientSocket.stop(this);
	}

	/**
	 * 初始化
	 */
	private void init() {
		// The title depends only on IConstant.MAIN_APP_PACKAGE, matched against fixed package
		// names, with a string resource as the fallback.
		String dialogTitle = getDialogTitle(IConstant.MAIN_APP_PACKAGE);
		txtDialogTitle.setText(dialogTitle);
		txtContent.setText(R.string.offline_notice_content);
		btnConfirm.setText(R.string.relogin);
		btnCancel.setText(R.string.giveup_login);
	}

	/**
	 * 获取对话框Title
	 */
	private String getDialogTitle(String packageName) {
		String result;
		if (IConstant.MAIN_APP_PACKAGE.equals("com.gardarel.vip.agency")) {
			result = "世联集房下线通知";
		} else if (IConstant.MAIN_APP_PACKAGE.equals("com.gardarel.agency")) {
			result = "世联集客下线通知";
		} else if (IConstant.MAIN_APP_PACKAGE.equals("com.gardarel.homeji")) {
			result = "世联集下线通知";
		} else if (IConstant.MAIN_APP_PACKAGE.equals("com.ichances.worldunion")) {
			result = "云掌柜下线通知";
		} else {// 其他应用
			// Any other package, including an empty one, gets the generic offline_notice_title
			// string.
			result = getString(R.string.offline_notice_title);
		}
		return result;
	}

	@Override
	public void bindEvent() {
		//点击重新登录,启动UDP客户端
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Starts the client with no arguments, unlike the cancel path, which passes a
				// context and null values.
				UdpClientSocket.getInstance().start();
				finish();
			}
		});

		//点击放弃登录
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LogUtils.i(OtherLoginDialogActivity.class, "异地登录广播,主应用包名：" + IConstant.MAIN_APP_PACKAGE);
				// When a host package is set, a broadcast is sent for the host app to handle, e.g.
				// "com.gardarel.agency" gives the action "com.gardarel.agency.OTHER_LOGIN". With
				// no host package, the UDP client starts again without a user and LoginActivity
				// opens instead.
				if (ObjectUtil.isNotEmpty(IConstant.MAIN_APP_PACKAGE)) {
					Intent intent = new Intent();
					String action = IConstant.MAIN_APP_PACKAGE;
					if (ObjectUtil.isNotEmpty(action)) {
						action += ".OTHER_LOGIN";
						intent.setAction(action);
					}
					// The intent names no target package, so any receiver registered for that
					// action gets it.
					sendBroadcast(intent);
					LogUtils.i(OtherLoginDialogActivity.class, "正在发送异地登录广播，action:" + action);
					finish();
				} else {
					UdpClientSocket.getInstance().start(OtherLoginDialogActivity.this, null, null);
					Tools.changeActivity(OtherLoginDialogActivity.this,LoginActivity.class, null);
					finish();
				}
			}
		});
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the down event of the back key is stopped; returning false without calling super
		// keeps the activity's default back handling from running, so the dialog stays until a
		// button is pressed.
		if (event.getAction() == KeyEvent.ACTION_DOWN&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.dispatchKeyEvent(event);
	}
}
