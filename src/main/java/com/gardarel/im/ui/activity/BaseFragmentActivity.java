/*
 * Base for fragment-hosting activities, with the same handler and dialog lifecycle as the plain
 * base but no title bar or view injection. onCreate registers the activity with AppManager.
 * onResume registers the subclass's handler with IecimManager under its class, and onDestroy
 * removes it. The loading dialog is created once and then reused.
 */
package com.gardarel.im.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.gardarel.im.R;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.ProgressDialogUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.LoadingDialog;

import java.util.Map;

/**
 * 所有的Activity都需要继承这个Activity
 * 
 */
public abstract class BaseFragmentActivity extends FragmentActivity {

	protected Bundle bundle;
	protected Map<String, String> params;

	protected Dialog loadingDialog;
	/**
	 * Subclasses must set this before the first onResume registers it.
	 */
	protected Handler handler;

	public RightBtnOnClick getOnRightBtnClick() {
		return onRightBtnClick;
	}

	public void setOnRightBtnClick(RightBtnOnClick onRightBtnClick) {
		this.onRightBtnClick = onRightBtnClick;
	}

	public RightBtnOnClick onRightBtnClick;

	public interface RightBtnOnClick {
		void onRightClick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getInstance().addActivity(this);
	}

	public void changeActivity(Activity activity, Class<?> activityclass,
			Bundle bundle) {
		Intent intent = new Intent(activity, activityclass);
		if (ObjectUtil.isNotEmpty(bundle)) {
			intent.putExtras(bundle);
		}
		// Request code 1001 matches the plain base activity.
		startActivityForResult(intent, 1001);
	}

	/**
	 * 错误提示
	 */
	public void errorTip(Activity activity, int tipId) {
		ProgressDialogUtil.hideDialog();
		Tools.openToastShort(activity, getResources().getString(tipId));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public abstract void bindEvent();

	@Override
	public void onResume() {
		// Registered before super.onResume, keyed by the concrete class.
		IecimManager.getInstance().registerHandler(handler, getClass());
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
 
	@Override
	public void onDestroy() {
		// Only the IecimManager registration is removed here; AppManager is not called.
		IecimManager.getInstance().unRegisterHandler(getClass());
		super.onDestroy();
	}

	/**
	 * 显示自定义Dialog
	 * 
	 */
	protected void showLoadingDialog() {
		// Created once with the loading string and reused afterwards.
		if (loadingDialog == null) {
			String msg = getString(R.string.loading);
			loadingDialog = LoadingDialog.createLoadingDialog(this, msg);
			loadingDialog.show();
		} else {
			loadingDialog.show();
		}
	}

	/**
	 * 关闭Dialog
	 * 
	 */
	protected void closeLoadingDialog() {
		if (ObjectUtil.isNotEmpty(loadingDialog)) {
			loadingDialog.dismiss();
		}
	}
}
