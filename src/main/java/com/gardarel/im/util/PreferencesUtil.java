package com.gardarel.im.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SharedPreferences 工具，对象以 Java 序列化后的 Base64 文本保存
 */
public class PreferencesUtil {

	private static final String PREFS_NAME = "gardarel_im_prefs";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 读取开关设置，未设置时为 false
	 */
	public static boolean getBooleanPreferences(Context context, String key) {
		return getPreferences(context).getBoolean(key, false);
	}

	/**
	 * 保存开关设置（宿主应用设置 isReceiveNewMessage、isHintSound、isShakeSond）
	 */
	public static void setBooleanPreferences(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * 读取对象，没有或读取失败时返回 null
	 */
	public static Object getObjectPreferences(Context context, String key) {
		String str = getPreferences(context).getString(key, null);
		if (!ObjectUtil.isNotEmpty(str)) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.DEFAULT)));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			LogUtils.e(PreferencesUtil.class, "读取对象失败:" + key);
		}
		return null;
	}

	/**
	 * 保存对象（须实现 Serializable），obj 为 null 时删除该项
	 */
	public static void setObjectPreferences(Context context, String key, Object obj) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		if (obj == null) {
			editor.remove(key);
		} else {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(obj);
				oos.close();
				editor.putString(key, Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT));
			} catch (Exception e) {
				LogUtils.e(PreferencesUtil.class, "保存对象失败:" + key);
				return;
			}
		}
		editor.commit();
	}
}
