/*
 * Shows the device's videos in a grid whose first cell opens a recorder, and returns the path of
 * the chosen or newly recorded video to the caller. initView must run before initData, because
 * initData fills the adapter that initView creates. A tapped video and a recorder result of 1002
 * both end with RESULT_OK and a "videoPath" extra. Any other recorder result reloads the grid.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.gardarel.im.R;
import com.gardarel.im.adapter.SelectdVideoAdapter;
import com.gardarel.im.model.VideoVo;
import com.gardarel.im.util.Tools;
import com.gardarel.im.widget.video.VideoList;
import com.gardarel.im.widget.video.VideoManager;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择要发送的视频
 */
@ContentView(R.layout.selectd_video_layout)
public class SelectdVideoActivity extends BaseActivity {

	@ViewInject(R.id.gdvVideo)
	private GridView gdvVideo;// 显示视频素材的GRIDVIEW

	private SelectdVideoAdapter adapterVideo;
	private List<VideoVo> arrayVideo = new ArrayList<VideoVo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomerTitle(true, false, "发送视频", null, 0);
		initView();
		bindEvent();
		initData();
	}

	private void initData() {
		// Clearing first keeps a reload from onActivityResult from adding every video twice.
		arrayVideo.clear();
		VideoManager mVideoManager = new VideoManager();
		final VideoList mVideoList = mVideoManager.getAllVideo(this, getContentResolver(), 4, 1);
		int videoCount = mVideoList.getCount();
		// This placeholder takes grid position 0 for the recorder cell, so grid position n is
		// element n of arrayVideo; tapping position 3 returns the third real video.
		arrayVideo.add(new VideoVo(1));
		for (int i = 0; i < videoCount; i++) {
			VideoVo mVideoObject = mVideoList.getVideoAt(i);
			arrayVideo.add(mVideoObject);
		}
		adapterVideo.setList(arrayVideo);
	}

	private void initView() {
		WindowManager wm = getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		adapterVideo = new SelectdVideoAdapter(this, width);
		this.gdvVideo.setAdapter(adapterVideo);

	}

	@Override
	public void bindEvent() {
		this.gdvVideo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// Request code 1001 starts the recorder, and its reply arrives in
					// onActivityResult.
					Tools.changeActivityForResult(
							SelectdVideoActivity.this, VideoRecorderActivity.class, bundle, 1001);
					break;
				default:
					String videoPath = arrayVideo.get(position).getMediapath();
					Bundle bundle = new Bundle();
					bundle.putString("videoPath", videoPath);
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
					break;
				}

			}
		});
		this.setOnRightBtnClick(new RightBtnOnClick() {

			public void onRightClick() {}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The recorder reports a finished clip with result code 1002 and its path under
		// "recorder_path"; that path goes back to the caller just like a picked video.
		if (resultCode == 1002) {// 1002返回代表得到录制视频的路径
			String path = data.getStringExtra("recorder_path");
			Bundle bundle = new Bundle();
			bundle.putString("videoPath", path);
			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			// Any other result, such as leaving the recorder without a clip, rebuilds the grid
			// from the current video store.
			initData();
		}
	}
}
