package com.gardarel.im.util;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtils {

	private static final String TAG = "GardarelIM";

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), String.valueOf(msg));
	}

	public static void i(Class<?> cls, String msg) {
		Log.i(cls.getSimpleName(), String.valueOf(msg));
	}

	/**
	 * 调试输出
	 */
	public static void s(String msg) {
		System.out.println(msg);
	}
}
