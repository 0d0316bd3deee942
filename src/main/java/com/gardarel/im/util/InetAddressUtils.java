package com.gardarel.im.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 本机地址工具
 */
public class InetAddressUtils {

	/**
	 * 获取本机第一个非回环的 IPv4 地址，没有时返回 127.0.0.1
	 */
	public static String getLocalIpAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			LogUtils.e(InetAddressUtils.class, "获取本机IP失败:" + e.getMessage());
		}
		return "127.0.0.1";
	}
}
