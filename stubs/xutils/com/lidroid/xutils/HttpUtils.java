// Stands in for xUtils 2 (com.lidroid.xutils), which no package registry serves; only the members this app calls.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HttpURLConnection 实现的下载和表单提交：在后台线程执行，回调都发到主线程。
 * 依次回调 onStart、onLoading（已知长度时），然后 onSuccess，或在 IO 错误、状态码 >= 300 时 onFailure。
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * 下载到 target（父目录不存在时创建）。autoResume 时已有的部分文件用 Range 续传；
	 * 文件总是保存为 target（调用方按 target 记录本地路径），所以 autoRename 不改名。
	 */
	public void download(final String url, final String target, final boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callBack) {
		// Every call starts its own thread and returns nothing. In xUtils 2, download and send
		// return an HttpHandler that the caller can use to cancel the request.
		new Thread() {
			@Override
			public void run() {
				postStart(callBack);
				HttpURLConnection conn = null;
				try {
					File file = new File(target);
					long have = autoResume && file.exists() ? file.length() : 0;
					conn = open(url);
					if (have > 0) {
						conn.setRequestProperty("Range", "bytes=" + have + "-");
					}
					// 416：续传时文件已完整
					if (conn.getResponseCode() != 416) {
						check(conn);
						boolean append = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
						long from = append ? have : 0;
						long length = conn.getContentLength();
						file.getParentFile().mkdirs();
						try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
							copy(in, out, callBack, length < 0 ? -1 : from + length, from, false);
						}
					}
					postSuccess(callBack, file);
				} catch (IOException e) {
					postFailure(callBack, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/** 提交参数：有文件时为 multipart/form-data，否则为 url 编码的表单；成功时结果为响应正文 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		new Thread() {
			@Override
			public void run() {
				postStart(callBack);
				HttpURLConnection conn = null;
				try {
					ArrayList<Object> parts = new ArrayList<Object>();
					String contentType = body(params.getBodyParams(), parts);
					long total = 0;
					for (Object part : parts) {
						total += part instanceof File ? ((File) part).length() : ((byte[]) part).length;
					}
					conn = open(url);
					conn.setRequestMethod(method.name());
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", contentType);
					conn.setFixedLengthStreamingMode((int) total);
					try (OutputStream out = conn.getOutputStream()) {
						long current = 0;
						for (Object part : parts) {
							try (InputStream in = part instanceof File ? new FileInputStream((File) part)
									: new ByteArrayInputStream((byte[]) part)) {
								current = copy(in, out, callBack, total, current, true);
							}
						}
					}
					check(conn);
					ByteArrayOutputStream response = new ByteArrayOutputStream();
					try (InputStream in = conn.getInputStream()) {
						copy(in, response, null, -1, 0, false);
					}
					postSuccess(callBack, response.toString("UTF-8"));
				} catch (IOException e) {
					postFailure(callBack, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

	/** 把参数写成请求体的各部分（byte[] 或 File），返回 Content-Type */
	private static String body(Map<String, Object> params, List<Object> parts) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (!hasFile(params)) {
			for (Map.Entry<String, Object> e : params.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
			}
			parts.add(sb.toString().getBytes("UTF-8"));
			return "application/x-www-form-urlencoded; charset=UTF-8";
		}
		String boundary = "----xutils" + System.currentTimeMillis();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
					.append('"');
			if (e.getValue() instanceof File) {
				File file = (File) e.getValue();
				sb.append("; filename=\"").append(file.getName())
						.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				parts.add(sb.toString().getBytes("UTF-8"));
				parts.add(file);
				sb.setLength(0);
				sb.append("\r\n");
			} else {
				sb.append("\r\n\r\n").append(e.getValue()).append("\r\n");
			}
		}
		sb.append("--").append(boundary).append("--\r\n");
		parts.add(sb.toString().getBytes("UTF-8"));
		return "multipart/form-data; boundary=" + boundary;
	}

	private static boolean hasFile(Map<String, Object> params) {
		for (Object value : params.values()) {
			if (value instanceof File) {
				return true;
			}
		}
		return false;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static void check(HttpURLConnection conn) throws IOException {
		if (conn.getResponseCode() >= 300) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
		}
	}

	/** 复制数据，已知总长度时每变化 1% 回调一次 onLoading；返回累计字节数 */
	private <T> long copy(InputStream in, OutputStream out, RequestCallBack<T> callBack, long total, long current,
			boolean isUploading) throws IOException {
		byte[] buffer = new byte[8192];
		long percent = -1;
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			current += n;
			// Progress is posted each time the whole percentage changes. xUtils 2 instead limits
			// onLoading calls by a time interval (the callback's rate).
			if (callBack != null && total > 0 && current * 100 / total != percent) {
				percent = current * 100 / total;
				postLoading(callBack, total, current, isUploading);
			}
		}
		return current;
	}

	private <T> void postStart(final RequestCallBack<T> callBack) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
	}

	private <T> void postLoading(final RequestCallBack<T> callBack, final long total, final long current,
			final boolean isUploading) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, isUploading);
			}
		});
	}

	private <T> void postSuccess(final RequestCallBack<T> callBack, final T result) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private <T> void postFailure(final RequestCallBack<T> callBack, final IOException e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(new HttpException(e), e.getMessage());
			}
		});
	}
}
