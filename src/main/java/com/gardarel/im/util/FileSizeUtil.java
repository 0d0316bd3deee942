package com.gardarel.im.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件大小工具
 */
public class FileSizeUtil {

	/**
	 * 文件字节数，文件不存在时为 0
	 */
	public static long getFileSizeLong(String path) {
		return new File(path).length();
	}

	/**
	 * 文件大小文本，如 "1.50MB"
	 */
	public static String getFileSize(String path) {
		return long2StringSize(getFileSizeLong(path));
	}

	/**
	 * 字节数转为 B、KB、MB、GB 文本
	 */
	public static String long2StringSize(Long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}
}
