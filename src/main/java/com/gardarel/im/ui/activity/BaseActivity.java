/*
 * Common base for the app's plain activities. In onCreate it registers the activity with
 * AppManager and injects annotated views through xUtils. It registers the subclass's handler with
 * IecimManager on each resume, keyed by class, and removes it on destroy. Title-bar settings are
 * saved by setCustomerTitle and applied each time the window gains focus. It also holds one shared
 * loading dialog.
 */
package com.gardarel.im.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.ProgressDialogUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.LoadingDialog;
import com.lidroid.xutils.ViewUtils;

import java.util.Map;

/**
 * 所有的Activity都需要继承这个Activity
 * 
 */
public abstract class BaseActivity extends Activity {

	private int imbResId = 0;
	protected String title;
	protected String right;
	protected boolean isRight;
	protected boolean isBack;
	public TextView txtTitle;
	public TextView txtRight;
	public ImageView imgBack;
	protected Bundle bundle;
	protected Map<String, String> params;

	protected Dialog loadingDialog;
	/**
	 * Set by subclasses before the first onResume, which passes it to IecimManager.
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
		ViewUtils.inject(this);
	}

	/**
	 * 设置标题栏信息
	 * 
	 * @param title
	 *            标题
	 * @param right
	 *            右边菜单
	 * @param imbResId
	 *            右边图片样式
	 */
	protected void setCustomerTitle(boolean isBack, boolean isRight,
			String title, String right, int imbResId) {
		this.title = title;
		this.isBack = isBack;
		this.imbResId = imbResId;
		this.right = right;
		this.isRight = isRight;
	}

	public void changeActivity(Activity activity, Class<?> activityclass,
			Bundle bundle) {
		Intent intent = new Intent(activity, activityclass);
		if (ObjectUtil.isNotEmpty(bundle)) {
			intent.putExtras(bundle);
		}
		// Starts with request code 1001 from this activity; the activity argument only serves as
		// the Intent's context.
		startActivityForResult(intent, 1001);
	}

	/**
	 * 个性化标题栏
	 * 
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs again on every focus gain, so title, visibility and listeners are reapplied each
		// time, for example after a dialog closes.
		if (hasFocus) {
			// findviewByid
			txtTitle = (TextView) findViewById(R.id.txtTitle);
			txtRight = (TextView) findViewById(R.id.txtRight);
			imgBack = (ImageView) findViewById(R.id.imgBack);
			// 返回键
			if (isBack) {
				imgBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			} else {
				imgBack.setVisibility(View.GONE);
			}
			// 标题
			if (ObjectUtil.isNotEmpty(txtTitle)) {
				txtTitle.setText(title);
			}
			// 文字或图片
			if (ObjectUtil.isNotEmpty(txtRight)) {
				if (!isRight) {
					txtRight.setVisibility(View.INVISIBLE);
				} else {
					// With text given, imbResId becomes the background; with no text, a nonzero
					// imbResId is drawn as a left icon. setCompoundDrawables needs the bounds set
					// on the line before it.
					if (ObjectUtil.isNotEmpty(right)) {
						txtRight.setText(right);
						txtRight.setBackgroundResource(imbResId);
					} else {
						if (imbResId != 0) {
							Drawable btnRight = getResources().getDrawable(
									imbResId);
							btnRight.setBounds(0, 0,
									btnRight.getMinimumWidth(),
									btnRight.getMinimumHeight());
							txtRight.setCompoundDrawables(btnRight, null, null,
									null);
						}
					}
					txtRight.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click does nothing until a subclass calls setOnRightBtnClick.
							if (onRightBtnClick != null) {
								onRightBtnClick.onRightClick();
							}
						}
					});
				}
			}
		}
	}

	public abstract void bindEvent();

	@Override
	public void onResume() {
		// Registered before super.onResume; the key is the concrete class, so two open instances
		// of one class share one entry.
		IecimManager.getInstance().registerHandler(handler, getClass());
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		IecimManager.getInstance().unRegisterHandler(getClass());
		AppManager.getInstance().finishActivity(this);
		super.onDestroy();
	}

	/**
	 * 错误提示
	 */
	public void errorTip(Activity activity, int tipId) {
		ProgressDialogUtil.hideDialog();
		Tools.openToastShort(activity, getResources().getString(tipId));
	}

	/**
	 * 显示自定义Dialog
	 * 
	 */
	protected void showLoadingDialog() {
		// The dialog is created once and reused, so later calls show it with its first message.
		if (loadingDialog == null) {
			String msg = getString(R.string.loading);
			loadingDialog = LoadingDialog.createLoadingDialog(this, msg);
			loadingDialog.show();
		} else {
			loadingDialog.show();
		}
	}

	/**
	 * msg is used only when the dialog does not exist yet; otherwise the earlier text stays.
	 */
	protected void showLoadingDialog(String msg) {
		if (loadingDialog == null) {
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
