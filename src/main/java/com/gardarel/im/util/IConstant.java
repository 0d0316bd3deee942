package com.gardarel.im.util;

import android.os.Environment;

/**
 * 常量配置。均为非 final 的静态字段，宿主应用可在启动 IM 前修改
 */
public class IConstant {

	/** 本机 IP，连接和登录时写入 */
	public static String LOCALHOST = "";
	/** 本地 UDP 端口 */
	public static int LOCALPORT = 3330;
	/** IM 服务器地址 */
	public static String SERVERHOST = "127.0.0.1";
	/** IM 服务器 UDP 端口 */
	public static int SERVERPORT = 10002;
	/** 本地缓存根目录（其下 audio、file、image、video） */
	public static String DISKCACHE = Environment.getExternalStorageDirectory().getPath() + "/GardarelIM";
	/** 文件上传地址前缀 */
	public static String IM_UPLOAD_PRE = "http://127.0.0.1:10080/upload";
	/** 文件下载地址前缀 */
	public static String IM_DOWNLOAD_PRE = "http://127.0.0.1:10080/files";
	/** 宿主应用包名，独立运行时为空 */
	public static String MAIN_APP_PACKAGE = "";
	/** 宿主应用图标 id，未设置时为 null */
	public static Integer MAIN_APPICONID = null;
	/** 宿主应用下载地址（邀请短信中使用） */
	public static String MAIN_APP_DOWNLOAD_URL = "";
}
