package com.gardarel.im.util;

/**
 * 校验工具
 */
public class VerifyUtil {

	/**
	 * 是否全是数字
	 */
	public static boolean isNumeric(String str) {
		return str.matches("[0-9]+");
	}
}
