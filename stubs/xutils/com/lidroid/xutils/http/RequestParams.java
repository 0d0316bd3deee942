// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** 请求体参数：字符串为表单字段，文件按参数名作为文件部分上传 */
public class RequestParams {
	private final LinkedHashMap<String, Object> bodyParams = new LinkedHashMap<String, Object>();

	public void addBodyParameter(String name, String value) {
		// Here a repeated name replaces the earlier value, whereas xUtils 2 keeps and sends every
		// string pair.
		bodyParams.put(name, value);
	}

	public void addBodyParameter(String name, File file) {
		bodyParams.put(name, file);
	}

	/** 按加入顺序，值为 String 或 File */
	public Map<String, Object> getBodyParams() {
		return bodyParams;
	}
}
