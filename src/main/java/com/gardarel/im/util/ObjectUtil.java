package com.gardarel.im.util;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

/**
 * 对象判空工具
 */
public class ObjectUtil {

	/**
	 * 判断对象是否不为空：null 为空；字符串、集合、Map、数组长度为 0 为空；
	 * 其它对象（包括数值 0）都不为空
	 */
	public static boolean isNotEmpty(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() > 0;
		}
		if (obj instanceof Collection) {
			return !((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return !((Map<?, ?>) obj).isEmpty();
		}
		if (obj instanceof Object[]) {
			return ((Object[]) obj).length > 0;
		}
		return true;
	}

	/**
	 * 根据名称获取 raw 资源 id（如表情 "b07"），找不到返回 0
	 */
	public static int getRawIdByName(Context context, String name) {
		return context.getResources().getIdentifier(name, "raw", context.getPackageName());
	}
}
