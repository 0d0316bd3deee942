package com.gardarel.im.util;

import android.content.Context;
import android.content.Intent;

import com.gardarel.im.ui.activity.SplashActivity;

/**
 * 宿主应用登录 IM：交给 SplashActivity 发送登录请求并完成登录后的初始化
 * （保存用户、打开数据库、启动 IecimService、获取基本信息和离线消息）
 */
public class LoginInit {

	private Context context;

	public LoginInit(Context context) {
		this.context = context;
	}

	public void login(String username, String password) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		// context 可能不是 Activity
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
