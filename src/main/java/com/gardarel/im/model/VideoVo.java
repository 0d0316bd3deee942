package com.gardarel.im.model;

import android.graphics.Bitmap;

/**
 * 本地视频实体（选择视频列表）
 */
public class VideoVo {

	/**
	 * 记录id (1=录制新视频)
	 */
	private int recId;
	/**
	 * 视频路径
	 */
	private String mediapath;
	/**
	 * 时长（显示文本）
	 */
	private String duration;
	/**
	 * 大小（显示文本）
	 */
	private String size;
	/**
	 * 缩略图
	 */
	private transient Bitmap miniThumbBitmap;

	public VideoVo() {
	}

	public VideoVo(int recId) {
		this.recId = recId;
	}

	public int getRecId() {
		return recId;
	}

	public String getMediapath() {
		return mediapath;
	}

	public void setMediapath(String mediapath) {
		this.mediapath = mediapath;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public Bitmap getMiniThumbBitmap() {
		return miniThumbBitmap;
	}

	public void setMiniThumbBitmap(Bitmap miniThumbBitmap) {
		this.miniThumbBitmap = miniThumbBitmap;
	}
}
