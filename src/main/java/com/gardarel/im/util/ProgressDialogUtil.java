package com.gardarel.im.util;

import android.app.ProgressDialog;

/**
 * 进度框工具
 */
public class ProgressDialogUtil {

	private static ProgressDialog progressDialog;

	/**
	 * 关闭正在显示的进度框
	 */
	public static void hideDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}
}
