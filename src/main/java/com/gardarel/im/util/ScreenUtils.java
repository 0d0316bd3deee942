package com.gardarel.im.util;

import android.content.Context;

/**
 * 屏幕工具
 */
public class ScreenUtils {

	/**
	 * dip 转 px
	 */
	public static int DipToPixels(Context context, int dip) {
		return Tools.dip2px(context, dip);
	}

	/**
	 * 屏幕宽度（px）
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
