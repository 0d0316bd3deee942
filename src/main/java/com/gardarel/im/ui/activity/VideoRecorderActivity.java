/*
 * Records a short MP4 clip while the user holds the start button, then offers to return it to the
 * caller. The surface callbacks open the camera and start its preview. A long click creates a
 * timestamped file in the disk-cache video folder, hands the unlocked camera to a MediaRecorder
 * and starts a 20 ms timer whose messages drive the elapsed-time text. Lifting the finger or
 * reaching MAX_DURATION seconds calls stopTimer and then stopRecorder. stopRecorder releases
 * camera and recorder, sets isCameraRelease so the next long press reopens the camera, and on
 * success asks whether to send, returning the path with result code 1002.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.FileUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 类描述：视频录制
 * 类名称 VideoRecorderActivity 
 */
@ContentView(R.layout.video_recorder)
public class VideoRecorderActivity extends BaseActivity implements SurfaceHolder.Callback{

	/**提示信息-录制结束**/
	private static final String RECORDER_END = "录制结束。";
	/**提示信息-正在录制**/
	private static final String RECORDER_ACTION = "正在录制...";
	/**录制停止时间 **/
	private static final int MAX_DURATION = 10;
	/**录制质量**/
	private  static final int RECORDER_DEFINITION = 320*1024;
	/**录制像素为320**/
	private final static int PIXEL_WIDTH = 320;
	/**录制像素为240**/
	private final static int PIXEL_HEIGHT = 240;
	@ViewInject(R.id.txtVideoTip)
	private TextView txtVideoTip;
	@ViewInject(R.id.txtVideoTime)
	private TextView txtVideoTime;
	@ViewInject(R.id.sfvVideoRecorder)
	private SurfaceView sfvVideoRecorder;
	@ViewInject(R.id.btnVideoStart)
	private Button btnVideoStart;

	private MediaRecorder mMediaRecorder;
	private Camera camera = null;
	private int width;

	private int height;
	
	private boolean isCameraRelease = false;	
	private boolean isLongState = false;// 长按状态
	private File fileCache = null;
	private Timer timer = null;
	private TimerTask task = null;
	private int count = 0;
	private Message msg = null;
	
	/**定时器形式：<b>毫秒</b>**/
	private int SETTING_100MILLISECOND_ID = 0;
	/**判断哪种定时器**/
	private int settingTimerNuit = SETTING_100MILLISECOND_ID;
	/**获取到的手机型号**/
	private String model = "";
	/**判断是否是三星手机**/
	private boolean isSansung = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "录制视频", null, 0);
		initView();
		bindEvent();
		initHandler();
		model = Build.MODEL;
		// A model name containing "SHV" or "SM" sets isSansung, which later adds a 90-degree
		// orientation hint to the recording.
		if(ObjectUtil.isNotEmpty(model) && (model.contains("SHV") || model.contains("SM"))){
			isSansung = true;
		}
		LogUtils.s("model ------------------------------------------>" + model);
	}
	/**
	 * 方法描述：初始化控件值
	 */
	private void initView(){
		txtVideoTime.setText("00:00:00");
		DisplayMetrics displaysMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(
            displaysMetrics);
        width = displaysMetrics.widthPixels;
        height = displaysMetrics.heightPixels;
        // Height is recomputed from width in the 320:240 ratio, for example width 720 gives 960,
        // while the surface itself is fixed to width by width below.
        height = (int)((width * PIXEL_WIDTH)/(double)PIXEL_HEIGHT);
        System.out.println("width------------>"+width + " ,height------->" +height);
        sfvVideoRecorder.getHolder().setFixedSize(width,width);
        sfvVideoRecorder.getHolder()
            .setKeepScreenOn(true);
        // With this activity as callback, surfaceCreated opens the camera and surfaceChanged
        // starts its preview.
        sfvVideoRecorder.getHolder().addCallback(this);
	}

		private void initHandler(){
			handler = new Handler(new  Handler.Callback(){
				public boolean handleMessage(Message msg){
					switch (msg.what) {
					case 0:
						// count is reset to 0 by startTimer, so each recording's displayed time
						// starts from zero.
						VideoRecorderActivity.this.count++;
						int totalSec	= 0;
						int yunshu	= 0;
						if(settingTimerNuit == SETTING_100MILLISECOND_ID){
							// Each 50 timer ticks of 20 ms count as one displayed second; for
							// example, count 125 gives totalSec 2 and yunshu 50.
							totalSec	= VideoRecorderActivity.this.count/50;//秒
							yunshu	= VideoRecorderActivity.this.count%50*2;//0.01秒,忽略
						}
						int min		= totalSec / 60;//分
						int sec		= totalSec % 60;//秒
						try {
							
							if(settingTimerNuit == SETTING_100MILLISECOND_ID){
								VideoRecorderActivity.this.txtVideoTime.setText(String.format("%1$02d:%2$02d:%3$02d", min,sec,yunshu));
							}
							// With 20 ms ticks, sec reaches 10 at count 500, about ten seconds in,
							// and recording stops; only the seconds part is compared, not minutes.
							if(sec == MAX_DURATION){//如果定时器到了，停止录制
								stopTimer();
								stopRecorder();
							}
						
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
						default :
							break;
					}
					// Returning false lets the Handler also run its own handleMessage after this
					// callback.
					return false;
				}
				
			});
		}
		@Override
		public void bindEvent() {
			
			// 手指松开时停止录制
			btnVideoStart.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// isLongState becomes true only after a recording has started, so lifting the
					// finger after a plain tap or a failed start does nothing.
					if ((event.getAction() == MotionEvent.ACTION_UP) && isLongState) {// 松开，停止录制
						stopTimer();
						stopRecorder();
					}
					// Returning false leaves the event to the button, so its long-click detection
					// still runs.
					return false;
				}
			});
			
			// 长按监听
			btnVideoStart.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					try {
						FileUtils.creatDir(IConstant.DISKCACHE+"/video");
						fileCache	= new File(IConstant.DISKCACHE+"/video","recorder"+System.currentTimeMillis()+".mp4");
						mMediaRecorder = new MediaRecorder();  
						// After stopRecorder has released the camera, a new long press reopens it
						// and reapplies the 90-degree display orientation.
						if(isCameraRelease){
							try {  
								camera = Camera.open();  
							} catch (Exception e) {  
								e.printStackTrace();  
								
							}
							initCameraParans();
						}
			
						// 停止预览
						camera.stopPreview();
						// 解锁相机
						camera.unlock();
						// The camera must be unlocked before MediaRecorder takes it; sources are
						// set before the output format, and encoders, rate and bit rate after it,
						// as MediaRecorder's state order requires.
						mMediaRecorder.setCamera(camera);
						mMediaRecorder.setPreviewDisplay(sfvVideoRecorder.getHolder().getSurface());  
						mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); 
						mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);  
						// 设置录制完成后视频的封装格式THREE_GPP为3gp.MPEG_4为mp4  
						mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
						// 设置视频编码格式  
						mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
						mMediaRecorder.setVideoFrameRate(30);  
						mMediaRecorder.setVideoEncodingBitRate(RECORDER_DEFINITION);
						// 设置音频编码格式
						mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);  
						
						if(isSansung){
							mMediaRecorder.setOrientationHint(90);
						}
						
						mMediaRecorder.setOutputFile(fileCache.getPath());  
						// prepare must come after every setting and before start; a failure in
						// either jumps to the catch block.
						mMediaRecorder.prepare();  
						mMediaRecorder.start();
						txtVideoTip.setText(RECORDER_ACTION);
						// Set only after start succeeds, so the touch handler stops just a
						// recording that is actually running.
						isLongState = true;
						startTimer();
					} catch (Exception e) {  
						e.printStackTrace();
						// Prepare or start failed: the recorder is released and the user is told.
						releaseMediaRecorder();
						Tools.openToastShort(VideoRecorderActivity.this, "录制失败");
					}
					// Returning true consumes the long press so no ordinary click follows.
					return true;
				}
			});
		
		}

	/**
	 * Called from finger-up and from the time limit, both after stopTimer; it stops recording,
	 * releases camera and recorder, then either reports a too-short clip or asks whether to send.
	 */
	private void stopRecorder(){
		boolean isRecorded = true;
		try {
			// If stop throws, the clip has no usable data, so the file is deleted and no send
			// prompt is shown.
			mMediaRecorder.stop();
		} catch (RuntimeException e) {
			// 松开太快，还没有录到数据：删除空文件，不问是否发送
			e.printStackTrace();
			isRecorded = false;
			fileCache.delete();
		}
		camera.stopPreview();
		camera.release();
		mMediaRecorder.reset();
		mMediaRecorder.release();
		mMediaRecorder = null;
		isLongState = false;
		// Marks the camera as released so the next long press opens a new one.
		isCameraRelease = true;
		txtVideoTip.setText(RECORDER_END);
		if (!isRecorded) {
			Tools.openToastShort(this, "录制时间太短");
			return;
		}
		AlertUtils.showDialog(this, null, "录制完成,是否发送?", null, false, true);
		// On confirmation the absolute file path is returned under "recorder_path" with result
		// code 1002 and the activity finishes.
		AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
			
			@Override
			public void onPositiveClick(String edit) {
				Intent intent = new Intent();
				intent.putExtra("recorder_path", fileCache.getAbsolutePath());
				setResult(1002, intent);
				finish();
			}
		});
		
	}
	/**
	 * 方法描述：启动定时器
	 */
	private void startTimer(){
		count = 0;
		// A new timer is built only when none exists; stopTimer clears both task and timer so the
		// next recording schedules fresh ones.
		if(timer == null){
			if(task == null){
				task = new TimerTask() {
					@Override
					public void run() {
						// The first tick creates a Message directly and later ticks take one from
						// Message.obtain; each tick sends what 0 to the handler.
						if(msg == null){
							msg = new Message();
						}else{
							msg = Message.obtain();
						}
						msg.what = 0;
						handler.sendMessage(msg);
					}
				};
				
			}
			// This is a daemon timer whose first tick and period are both 20 ms.
			timer = new Timer(true);
			timer.schedule(task, 20, 20);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// The camera is released whenever the activity pauses, whether or not a recording is in
		// progress.
		if(ObjectUtil.isNotEmpty(camera)){
			camera.release();
		}
		
	}

	@Override
	public void onDestroy() {
		// 录制中离开：停止计时，停止并释放MediaRecorder
		stopTimer();
		releaseMediaRecorder();
		super.onDestroy();
	}

	/**
	 * Rotates the preview display by 90 degrees and writes back the camera's current parameters
	 * unchanged.
	 */
	private void initCameraParans(){
		Camera.Parameters parameters = camera.getParameters();
		camera.setDisplayOrientation(90);
		camera.setParameters(parameters);
	}
	/**
	 * 方法描述：停止计时器
	 */
	private void stopTimer(){
		try {
			// task and timer are cancelled and cleared together; purge drops cancelled tasks from
			// the timer queue.
			if(task != null){
				task.cancel();
				task = null;
				timer.cancel();
				timer.purge();
				timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
		@SuppressWarnings("deprecation")
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The default camera is opened and bound to this surface each time it is created; the
			// preview starts later in surfaceChanged.
			camera = Camera.open();  
	        try {  
	            camera.setPreviewDisplay(sfvVideoRecorder.getHolder());  
	        }  
	        catch (IOException e) {  
	            e.printStackTrace();  
	        }  
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			 initCameraParans();
	        camera.startPreview();  
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
		
		/**
		 * 方法描述：停止并释放MediaRecorder
		 */
		private void releaseMediaRecorder(){  
		        // Listeners are cleared, stop is attempted twice with exceptions swallowed and 200
		        // ms pauses, then the recorder is reset, released and nulled, so a later call does
		        // nothing.
		        if (mMediaRecorder != null) {  
		        	try {
						mMediaRecorder.setOnErrorListener(null);
						mMediaRecorder.setOnInfoListener(null);
						mMediaRecorder.stop();
						 
					} catch (RuntimeException e) {
						
						e.printStackTrace();
						try {
							Thread.sleep(200);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						
					}
		        	try {
		        		mMediaRecorder.stop();
		        	} catch (Exception e) {
						e.printStackTrace();
					}
		        	try {
		        		Thread.sleep(200);
					} catch (InterruptedException e1) {
						
						e1.printStackTrace();
					}
		            mMediaRecorder.reset();  
		            mMediaRecorder.release();  
		            mMediaRecorder = null;  
		        }   
		}
	
	
}
