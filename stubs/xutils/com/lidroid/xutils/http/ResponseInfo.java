// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.http;

/** 请求结果：下载得到的文件或响应正文 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
