/*
 * A press-and-hold button that records the microphone into an AMR file in the save directory while
 * a tip dialog is shown. Touch down starts MediaRecorder. Moving more than the cancel distance
 * above the button marks the take as cancelled and changes the tip. Lifting the finger ends it,
 * and a system cancel always discards it. finishRecord stops and releases the recorder, then
 * either deletes the file or passes its path and whole-second length to the listener.
 */
package com.gardarel.im.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.Tools;

import java.io.File;

/**
 * 按住说话的录音按钮：按下开始录音，松开结束并回调录音文件与时长，上滑取消
 */
public class RecordButton extends Button {

	private static final String TEXT_PRESS_SPEAK = "按住 说话";
	private static final String TEXT_RELEASE_SEND = "松开 结束";
	private static final String TIP_MOVE_UP_CANCEL = "手指上滑，取消发送";
	private static final String TIP_RELEASE_CANCEL = "松开手指，取消发送";

	/** 录音保存目录 */
	private String mSavePath;
	/** 当前录音文件 */
	private String mAudioPath;
	private MediaRecorder mRecorder;
	private long mStartTime;
	/** 手指上滑超过该距离时松开即取消 */
	private int mCancelDistance;
	private boolean isCancel;

	private Dialog mRecordDialog;
	private TextView txtRecordTip;

	private OnFinishedRecordListener finishedListener;

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCancelDistance = Tools.dip2px(context, 50);
		setText(TEXT_PRESS_SPEAK);
	}

	public void setSavePath(String dir) {
		this.mSavePath = dir;
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		this.finishedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecord();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mRecorder != null) {
				// getY is measured from the button's top, so it goes negative above the button.
				// The finger must be more than 50dp above the top edge to count as cancelling.
				boolean cancel = event.getY() < -mCancelDistance;
				// The tip is rewritten only when the finger crosses the threshold.
				if (cancel != isCancel) {
					isCancel = cancel;
					txtRecordTip.setText(cancel ? TIP_RELEASE_CANCEL : TIP_MOVE_UP_CANCEL);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			finishRecord(isCancel);
			break;
		case MotionEvent.ACTION_CANCEL:
			finishRecord(true);
			break;
		}
		// Always consuming the event keeps the move and up events coming to this button.
		return true;
	}

	private void startRecord() {
		// Each press writes a new uuid-named file in the save directory.
		mAudioPath = new File(mSavePath, FileUtils.getUuidFileName("amr")).getPath();
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mAudioPath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			// 麦克风被占用或无权限
			LogUtils.e("录音失败:" + e.getMessage());
			// Nulling the recorder makes the later move, up and cancel events do nothing, because
			// each of them checks mRecorder.
			mRecorder.release();
			mRecorder = null;
			Tools.openToastShort(getContext(), "录音失败");
			return;
		}
		mStartTime = System.currentTimeMillis();
		isCancel = false;
		setText(TEXT_RELEASE_SEND);
		showRecordDialog();
	}

	/**
	 * 结束录音：取消、失败或不足1秒时删除文件，否则回调文件路径与整秒时长
	 */
	private void finishRecord(boolean cancel) {
		// Nothing to finish when the start failed or no recording is running.
		if (mRecorder == null) {
			return;
		}
		boolean stopped = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// 未录到数据时stop会抛出异常
			stopped = false;
		}
		// The recorder is released even when stop threw, and a new one is made for every press.
		mRecorder.release();
		mRecorder = null;
		mRecordDialog.dismiss();
		setText(TEXT_PRESS_SPEAK);

		// Integer division truncates, so a 1.9 s hold gives 1, while a 0.8 s hold gives 0 and is
		// thrown away.
		int time = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
		if (cancel || !stopped || time < 1) {
			// The file is deleted in every discard case. The too-short toast also shows when stop
			// failed, but not when the user cancelled.
			new File(mAudioPath).delete();
			if (!cancel) {
				Tools.openToastShort(getContext(), "录音时间太短");
			}
			return;
		}
		if (finishedListener != null) {
			finishedListener.onFinishedRecord(mAudioPath, time);
		}
	}

	private void showRecordDialog() {
		// The dialog and its tip view are built once and reused for every recording.
		if (mRecordDialog == null) {
			int padding = Tools.dip2px(getContext(), 24);
			txtRecordTip = new TextView(getContext());
			txtRecordTip.setGravity(Gravity.CENTER);
			txtRecordTip.setTextColor(Color.WHITE);
			txtRecordTip.setBackgroundColor(0xAA000000);
			txtRecordTip.setPadding(padding, padding, padding, padding);
			mRecordDialog = new Dialog(getContext());
			mRecordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mRecordDialog.setCanceledOnTouchOutside(false);
			mRecordDialog.setContentView(txtRecordTip);
		}
		txtRecordTip.setText(TIP_MOVE_UP_CANCEL);
		mRecordDialog.show();
	}

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath, int time);
	}
}
