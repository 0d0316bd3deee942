package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.R;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ImTestBase {

	private LoginActivity submit(String username, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtUsername)).setText(username);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	@Test
	public void emptyFieldsShowTheirToasts() {
		LoginActivity login = submit("  ", "123456");
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		submit("zhangsan", " ");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filledFormStartsSplashAndCloses() {
		LoginActivity login = submit(" zhangsan ", "123456");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("zhangsan", next.getStringExtra("username"));
		assertEquals("123456", next.getStringExtra("password"));
		assertTrue(login.isFinishing());
	}
}
