/*
 * A read-only wrapper around a list of videos that only this package can create; getVideoAt throws
 * for any index outside 0 to getCount() - 1.
 */
package com.gardarel.im.widget.video;

import com.gardarel.im.model.VideoVo;

import java.util.List;

/**
 * 本地视频列表
 */
public class VideoList {

	private List<VideoVo> mVideos;

	VideoList(List<VideoVo> videos) {
		this.mVideos = videos;
	}

	public int getCount() {
		return mVideos.size();
	}

	public VideoVo getVideoAt(int index) {
		return mVideos.get(index);
	}
}
