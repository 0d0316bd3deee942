/*
 * Collects a username and password. Both are trimmed and must be non-empty; they are then handed
 * in a Bundle to SplashActivity, and this screen finishes. No credentials are checked here.
 */
package com.gardarel.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gardarel.im.R;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

@ContentView(R.layout.login_layout)
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.edtUsername)
	private EditText username;
	@ViewInject(R.id.edtPassword)
	private EditText password;
	@ViewInject(R.id.btnLogin)
	private Button btnLogin;
	private Iecim mIecIm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "登录", null, 0);
		init();
		// bindEvent is called explicitly here; the click listener does not exist until it runs.
		bindEvent();
	}


	private void init() {
	}


	@Override
	public void bindEvent() {
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty and gets the matching
				// toast.
				String u = username.getText().toString().trim();
				String p = password.getText().toString().trim();

				if (u.length() == 0) {
					Tools.openToastLong(LoginActivity.this, "用户名不能为空！");
				} else if (p.length() == 0) {
					Tools.openToastLong(LoginActivity.this, "密码不能为空！");
				} else {
					bundle = new Bundle();
					bundle.putString("username", u);
					bundle.putString("password", p);
					Tools.changeActivity(LoginActivity.this, SplashActivity.class, bundle);
					// Finishing removes the login screen from the back stack, so pressing Back on
					// the next screen does not return here.
					finish();
				}
			}
		});
	}
}
