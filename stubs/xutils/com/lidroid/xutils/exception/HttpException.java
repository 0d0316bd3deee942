// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils.exception;

/** 网络请求失败（IO 错误或 HTTP 状态码 >= 300） */
public class HttpException extends Exception {

	public HttpException(Throwable cause) {
		super(cause);
	}
}
