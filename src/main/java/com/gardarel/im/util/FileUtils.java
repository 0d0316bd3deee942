package com.gardarel.im.util;

import java.io.File;
import java.util.UUID;

/**
 * 文件工具
 */
public class FileUtils {

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 取路径最后一段作为文件名
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf("/") + 1);
	}

	/**
	 * 取文件扩展名（不含点），没有时返回空串
	 */
	public static String getFileExt(String path) {
		String name = getFileName(path);
		int index = name.lastIndexOf(".");
		return index < 0 ? "" : name.substring(index + 1);
	}

	/**
	 * 生成唯一文件名，如 "uuid.mp4"
	 */
	public static String getUuidFileName(String ext) {
		return UUID.randomUUID().toString() + "." + ext;
	}

	/**
	 * 创建目录（含上级目录）
	 */
	public static File creatDir(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
