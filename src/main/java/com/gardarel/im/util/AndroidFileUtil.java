package com.gardarel.im.util;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用系统应用打开文件
 */
public class AndroidFileUtil {

	/**
	 * 按扩展名生成打开文件的 Intent，无法识别的类型返回 null
	 */
	public static Intent openFile(String filePath) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExt(filePath).toLowerCase());
		if (mimeType == null) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
		return intent;
	}
}
