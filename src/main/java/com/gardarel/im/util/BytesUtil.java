package com.gardarel.im.util;

/**
 * 字节数组工具（大端序）
 */
public class BytesUtil {

	/**
	 * 改变数组长度，多出的部分补 0，不足的部分截掉
	 */
	public static byte[] resizeBytes(byte[] src, int newLen) {
		byte[] dest = new byte[newLen];
		System.arraycopy(src, 0, dest, 0, Math.min(src.length, newLen));
		return dest;
	}

	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] shortToBytes(int value) {
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	public static byte[] longToBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * 复制 src 中从 off 开始的 len 个字节
	 */
	public static byte[] copyBytes(byte[] src, int off, int len) {
		byte[] dest = new byte[len];
		System.arraycopy(src, off, dest, 0, len);
		return dest;
	}
}
