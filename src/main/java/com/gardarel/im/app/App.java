/*
 * Application entry point that sets up process-wide state at start. It stores itself as a static
 * instance, initializes the shared ImageLoader, listens for the other-login broadcast, creates the
 * image cache directory and starts the UDP client. The static db and userInfo fields are shared
 * with the rest of the app, and getLoginUser refreshes userInfo from preferences on every call.
 */
package com.gardarel.im.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.ui.activity.OtherLoginDialogActivity;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.PreferencesUtil;
import com.gardarel.im.util.UdpClientSocket;
import com.lidroid.xutils.DbUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 全局Application：保存当前用户的数据库和登录用户信息
 */
public class App extends Application {

	private static App instance;

	/**
	 * 当前登录用户的数据库，由DbIMUtils.initDatabase创建
	 */
	public static DbUtils db;

	/**
	 * 当前登录用户，getLoginUser每次调用时从共享参数刷新
	 */
	public static UserInfoVo userInfo;

	public static App getInstance() {
		return instance;
	}

	/**
	 * 获取登录用户信息（共享参数 login_user_info_key），未登录时返回null
	 */
	public static UserInfoVo getLoginUser() {
		// Read on every call, so a value written just before is seen at once.
		userInfo = (UserInfoVo) PreferencesUtil.getObjectPreferences(instance, "login_user_info_key");
		return userInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because getLoginUser reads preferences through this instance; before onCreate
		// runs it is null.
		instance = this;
		// 初始化图片加载器
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// 异地登录广播（NotifyManager 发出）：打开下线通知对话框
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The context received here is not an Activity, so starting an activity from it
				// requires FLAG_ACTIVITY_NEW_TASK.
				context.startActivity(new Intent(context, OtherLoginDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}, new IntentFilter("com.gardarel.im.action.OTHER_LOGIN"));
		// 拍照文件由相机应用写入缓存目录下的 image，相机不会创建目录
		FileUtils.creatDir(IConstant.DISKCACHE + "/image");
		// 启动IM通讯，已保存的用户会重新登录
		UdpClientSocket.getInstance().start();
	}
}
