package com.gardarel.im.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;

/**
 * 视频工具
 */
public class MediaUtils {

	/**
	 * 获取视频缩略图，取不到时返回 null
	 * @param kind MediaStore.Video.Thumbnails.MINI_KIND 或 MICRO_KIND
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	/**
	 * 调用系统播放器播放视频
	 */
	public static void playVideo(Context context, String videoPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(videoPath)), "video/*");
		context.startActivity(intent);
	}
}
