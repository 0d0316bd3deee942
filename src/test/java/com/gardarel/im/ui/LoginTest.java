/*
 * The tests submit LoginActivity's form through submitLogin and check the outcome. Blank fields
 * show their toast and start nothing. Filled fields start SplashActivity with the credentials as
 * extras and close the login screen.
 */
package com.gardarel.im.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.gardarel.im.ImTestBase;
import com.gardarel.im.ui.activity.LoginActivity;
import com.gardarel.im.ui.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ImTestBase {

	@Test
	public void emptyFieldsShowTheirToasts() {
		LoginActivity login = submitLogin("  ", "123456");
		assertEquals("用户名不能为空！", ShadowToast.getTextOfLatestToast());
		// A blank name starts no activity.
		assertNull(shadowOf(login).getNextStartedActivity());
		submitLogin("zhangsan", " ");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void filledFormStartsSplashAndCloses() {
		// The spaces around the name are trimmed before it goes into the intent.
		LoginActivity login = submitLogin(" zhangsan ", "123456");
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("zhangsan", next.getStringExtra("username"));
		assertEquals("123456", next.getStringExtra("password"));
		assertTrue(login.isFinishing());
	}
}
