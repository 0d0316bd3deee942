/*
 * Base fragment that registers its handler with IecimManager, keyed by the runtime class, while
 * resumed and unregisters it on stop. It also shares helpers for a lazily created loading dialog
 * and for starting activities for a result with request code 1001. mActivity and handler are never
 * assigned here, so both come from subclasses.
 */
package com.gardarel.im.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.widget.LoadingDialog;

public class BaseFragment extends Fragment{

	protected Activity mActivity;

	protected FragmentManager fragementManager;

	protected TextView  txtTitle;
	

	protected Dialog loadingDialog;

	protected Handler handler;
	
	public BaseFragment(){
		
	}
	@Override
	public void onResume() {
		
		 // Registration happens on resume and is removed in onStop, so the handler receives
		 // messages only while the fragment is between those two callbacks.
		 IecimManager.getInstance().registerHandler(handler,this.getClass() );
		 super.onResume();
	}
	
	@Override
	public void onStop() {
		IecimManager.getInstance().unRegisterHandler(this.getClass());
		super.onStop();
	}
	/**
	 * Unregisters by class, then calls the fragment's onDestroy.
	 */
	public void onDestory() {
		IecimManager.getInstance().unRegisterHandler(this.getClass());
		super.onDestroy();
	}
	/**
	 * 方法描述：显示dialog
	 */
	public void showLoadingDialog(){
		// The dialog is built once with the loading string and reused on later calls.
		if(loadingDialog == null){
			// 创建自定义样式dialog
			String msg = getString(R.string.loading);
			loadingDialog = LoadingDialog.createLoadingDialog(mActivity, msg);
			loadingDialog.show();
		}else{
			loadingDialog.show();
		}
	}
	
	/**
	 * 方法描述：进行页面跳转
	 * @param activity
	 * @param activityclass
	 * @param bundle
	 */
	public void changeActivity(Activity activity, Class<?> activityclass,Bundle bundle) {
		Intent intent = new Intent(activity, activityclass);
		if (ObjectUtil.isNotEmpty(bundle)) {
			intent.putExtras(bundle);
		}
		// Request code 1001 sends the launched activity's result back to this fragment's
		// onActivityResult.
		startActivityForResult(intent, 1001);
	}
	
	
	/**
	 * 方法描述：关闭对话框
	 */
	public void closeLoadingDialog() {
		if (ObjectUtil.isNotEmpty(loadingDialog))	loadingDialog.dismiss();
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
}
