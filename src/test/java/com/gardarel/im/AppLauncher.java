/*
 * A JUnit entry point that logs in through the inherited helper and waits until the login user's
 * nickname has arrived. It then prints which activity was reached and every visible, non-empty
 * text on its screen.
 */
package com.gardarel.im;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardarel.im.ui.activity.MainActivity;

import org.junit.Test;

/**
 * The start command (README): the server stand-in and the app from its launcher, LoginActivity,
 * logging in the seeded user zhangsan; prints the screen it reaches.
 */
public class AppLauncher extends ImTestBase {

	@Test
	public void start() {
		MainActivity main = login("zhangsan", "123456");
		// The nickname is filled in after login returns, so printing earlier would show null.
		waitFor(() -> com.gardarel.im.app.App.getLoginUser().getNickName() != null);
		System.out.println("Screen: " + main.getClass().getSimpleName() + ", user: "
				+ com.gardarel.im.app.App.getLoginUser().getNickName());
		print(main.getWindow().getDecorView(), "  ");
	}

	/**
	 * A depth-first walk in which an invisible or gone view skips its whole subtree. The indent is
	 * passed on unchanged, so every line gets the same indent.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent);
			}
		}
	}
}
