/*
 * Builds a dialog with no title, a spinner above a message and padding scaled to the screen
 * density, but does not show it; the caller shows and dismisses it.
 */
package com.gardarel.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardarel.im.util.Tools;

/**
 * 加载中对话框
 */
public class LoadingDialog {

	/**
	 * 创建显示提示文字的加载对话框
	 */
	public static Dialog createLoadingDialog(Context context, String msg) {
		int padding = Tools.dip2px(context, 20);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);

		layout.addView(new ProgressBar(context));

		TextView tipTextView = new TextView(context);
		tipTextView.setText(msg);
		// Half of the outer padding separates the message from the spinner.
		tipTextView.setPadding(0, padding / 2, 0, 0);
		layout.addView(tipTextView);

		Dialog loadingDialog = new Dialog(context);
		loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 返回键可关闭，点击外部不关闭
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout);
		return loadingDialog;
	}
}
