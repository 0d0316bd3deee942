package com.gardarel.im.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 解析工具（org.json + 反射），JSON 的键即实体类的字段名
 */
public class JsonTools {

	/**
	 * 取 key 对应的值的文本；数组或对象返回其 JSON 原文；取不到返回 def
	 */
	public static String getString(String json, String key, String def) {
		try {
			JSONObject obj = new JSONObject(json);
			if (obj.has(key) && !obj.isNull(key)) {
				return obj.get(key).toString();
			}
		} catch (Exception e) {
			LogUtils.e(JsonTools.class, "JSON解析失败:" + e.getMessage());
		}
		return def;
	}

	/**
	 * 取 key 对应的整数值，取不到返回 def
	 */
	public static int getInt(String json, String key, int def) {
		try {
			return new JSONObject(json).optInt(key, def);
		} catch (Exception e) {
			LogUtils.e(JsonTools.class, "JSON解析失败:" + e.getMessage());
		}
		return def;
	}

	/**
	 * JSON 对象文本转实体，空或无效时返回 null
	 */
	public static <T> T getObject(String json, Class<T> cls) {
		if (!ObjectUtil.isNotEmpty(json)) {
			return null;
		}
		try {
			return toObject(new JSONObject(json), cls);
		} catch (Exception e) {
			LogUtils.e(JsonTools.class, "JSON解析失败:" + e.getMessage());
		}
		return null;
	}

	/**
	 * JSON 数组文本转实体列表（ArrayList），空或无效时返回 null
	 */
	public static <T> List<T> getListObject(String json, Class<T> cls) {
		if (!ObjectUtil.isNotEmpty(json)) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(json);
			ArrayList<T> list = new ArrayList<T>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toObject(array.getJSONObject(i), cls));
			}
			return list;
		} catch (Exception e) {
			LogUtils.e(JsonTools.class, "JSON解析失败:" + e.getMessage());
		}
		return null;
	}

	/**
	 * 实体转 JSON 文本（非静态、非空字段）
	 */
	public static String createJsonString(Object obj) {
		JSONObject json = new JSONObject();
		try {
			for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					field.setAccessible(true);
					Object value = field.get(obj);
					if (value != null && !json.has(field.getName())) {
						json.put(field.getName(), value);
					}
				}
			}
		} catch (Exception e) {
			LogUtils.e(JsonTools.class, "JSON生成失败:" + e.getMessage());
		}
		return json.toString();
	}

	private static <T> T toObject(JSONObject json, Class<T> cls) throws Exception {
		T obj = cls.getDeclaredConstructor().newInstance();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || !json.has(field.getName())
						|| json.isNull(field.getName())) {
					continue;
				}
				Object value = null;
				try {
					value = convert(json, field.getName(), field.getType());
				} catch (JSONException e) {
					LogUtils.e(JsonTools.class, "字段类型不符:" + field.getName());
				}
				if (value != null) {
					field.setAccessible(true);
					field.set(obj, value);
				}
			}
		}
		return obj;
	}

	/**
	 * 按字段类型取值，不支持的类型返回 null（不赋值）
	 */
	private static Object convert(JSONObject json, String key, Class<?> type) throws JSONException {
		if (type == String.class) {
			return json.get(key).toString();
		} else if (type == int.class || type == Integer.class) {
			return json.getInt(key);
		} else if (type == long.class || type == Long.class) {
			return json.getLong(key);
		} else if (type == double.class || type == Double.class) {
			return json.getDouble(key);
		} else if (type == float.class || type == Float.class) {
			return (float) json.getDouble(key);
		} else if (type == boolean.class || type == Boolean.class) {
			return json.getBoolean(key);
		}
		return null;
	}
}
