package com.gardarel.im.util;

import java.util.Arrays;
import java.util.List;

/**
 * 按扩展名判断文件类型
 */
public class FileType {

	private static final List<String> AUDIO = Arrays.asList("mp3", "amr", "wav", "aac", "m4a", "ogg", "wma", "mid", "flac");
	private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm");
	private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

	public static boolean isAudioFileType(String path) {
		return AUDIO.contains(FileUtils.getFileExt(path).toLowerCase());
	}

	public static boolean isVideoFileType(String path) {
		return VIDEO.contains(FileUtils.getFileExt(path).toLowerCase());
	}

	public static boolean isImageFileType(String path) {
		return IMAGE.contains(FileUtils.getFileExt(path).toLowerCase());
	}
}
