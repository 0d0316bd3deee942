package com.gardarel.im.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardarel.im.R;

public class AlertUtils {

	/**
	 * The latest dialog, whose confirm button setPositiveListener gives the listener. Each
	 * dialog's buttons dismiss that dialog and call the listener given to it.
	 */
	private static AlertDialog dialog;

	public static void showDialog(Context mContext, String title,String desc, String btnText, boolean isEdit,
			boolean isCallback) {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.alert_util_layout, null);

		TextView txtDialogTitle = (TextView) view.findViewById(R.id.txtDialogTitle);
		if(ObjectUtil.isNotEmpty(title)){
			txtDialogTitle.setText(title);
		}else{
			txtDialogTitle.setVisibility(View.GONE);
		}

		TextView txtDialogDesc = (TextView) view.findViewById(R.id.txtDialogDesc);
		if(ObjectUtil.isNotEmpty(desc)){
			txtDialogDesc.setText(desc);
		}else{
			txtDialogDesc.setVisibility(View.GONE);
		}

		TextView txtDialogConfirm = (TextView) view.findViewById(R.id.txtDialogConfirm);
		EditText edtDialog = (EditText) view.findViewById(R.id.edtDialog);
		if (!isEdit) {
			edtDialog.setVisibility(View.GONE);
		}

		if(ObjectUtil.isNotEmpty(btnText)){
			txtDialogConfirm.setText(btnText);
		}

		TextView txtDialogCancel = (TextView) view.findViewById(R.id.txtDialogCancel);
		txtDialogCancel.setVisibility(View.VISIBLE);

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(mContext, R.style.commonDialog));

		final AlertDialog thisDialog = builder.create();
		dialog = thisDialog;

		txtDialogCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				thisDialog.dismiss();
			}
		});
		
		txtDialogConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String edit = "";
				if (isEdit) {
					edit = edtDialog.getText().toString();
				}

				if (isCallback) {
					// With isCallback true a listener must already be set through
					// setPositiveListener; the text passed is empty when isEdit is false.
					((OnPositiveListener) v.getTag()).onPositiveClick(edit);
				}
				thisDialog.dismiss();
			}
		});

		
		LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
				ScreenUtils.DipToPixels(mContext, 400), LinearLayout.LayoutParams.WRAP_CONTENT);
		
		view.setLayoutParams(viewParams);
		dialog.setView(view, 0, 0, 0, 0);
		dialog.show();
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// The width comes from the screen width, the height from the shorter side, so a landscape
		// screen still holds the window. On a 1080 px wide portrait screen the window is 864 by 756
		// px. They are applied after show() and replace the 400 dp width set on the view.
		params.width = (int)(ScreenUtils.getScreenWidth(mContext) * 0.8);
		params.height = (int)(Math.min(ScreenUtils.getScreenWidth(mContext),
				mContext.getResources().getDisplayMetrics().heightPixels) * 0.7);
		dialog.getWindow().setAttributes(params);
	
		// Touching outside dismisses without calling the listener.
		dialog.setCanceledOnTouchOutside(true);
	}

	public static void setPositiveListener(OnPositiveListener positive) {

		dialog.findViewById(R.id.txtDialogConfirm).setTag(positive);
	}

	public static interface OnPositiveListener {
		public void onPositiveClick(String tag);
	}
}
