/*
 * Queries the external video media store, newest first, and builds a VideoVo from each row. Each
 * VideoVo gets the file path, a mm:ss duration, a readable size and a thumbnail decoded at the
 * given sample size.
 */
package com.gardarel.im.widget.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.gardarel.im.model.VideoVo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 查询手机中的视频
 */
public class VideoManager {

	private static final String[] PROJECTION = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
			MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE };

	/**
	 * 获取所有视频（最新的在前）
	 * 
	 * @param inSampleSize
	 *            缩略图的采样率（如4为宽高各1/4）
	 * @param kind
	 *            缩略图类型，MediaStore.Video.Thumbnails.MINI_KIND(1)或MICRO_KIND(3)
	 */
	public VideoList getAllVideo(Context context, ContentResolver cr, int inSampleSize, int kind) {
		List<VideoVo> videos = new ArrayList<VideoVo>();
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null,
				MediaStore.Video.Media.DATE_ADDED + " DESC");
		// A null cursor gives an empty list.
		if (cursor != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			while (cursor.moveToNext()) {
				VideoVo videoVo = new VideoVo();
				// The column indexes follow PROJECTION: 0 is the id, 1 the path, 2 the duration
				// and 3 the size.
				videoVo.setMediapath(cursor.getString(1));
				videoVo.setDuration(formatDuration(cursor.getLong(2)));
				videoVo.setSize(Formatter.formatFileSize(context, cursor.getLong(3)));
				// A thumbnail is fetched for each row inside this loop, on the calling thread.
				videoVo.setMiniThumbBitmap(MediaStore.Video.Thumbnails.getThumbnail(cr, cursor.getLong(0), kind, options));
				videos.add(videoVo);
			}
			cursor.close();
		}
		return new VideoList(videos);
	}

	/**
	 * 毫秒转为 mm:ss
	 */
	private String formatDuration(long millis) {
		long seconds = millis / 1000;
		// For example, 125500 ms is 125 s, printed as 02:05. Minutes never roll into hours, so
		// 3700 s prints 61:40. Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
