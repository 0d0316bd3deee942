/*
 * Builds a byte array by appending values to a buffer that grows as needed, with count as the used
 * length. writeBytes and writeUTF put a length prefix before the data.
 */
package com.gardarel.im.util;

import java.io.UnsupportedEncodingException;

public final class BytesWriter {
	private byte[] data;
	private int count;

	public BytesWriter() {
		this(64);
	}

	public BytesWriter(int size) {
		data = new byte[size];
	}

	public byte[] getBytes() {
		// Returns the buffer itself when it is exactly full, null when nothing was written, and
		// otherwise the buffer resized to count bytes.
		return data.length == count ? data : (count == 0 ? null : BytesUtil
				.resizeBytes(data, count));
	}

	public void write(byte[] value) {
		write(value, 0, value == null ? 0 : value.length);
	}

	public void write(byte[] bytes, int offset, int len) {
		if (bytes == null || len == 0) {
			return;
		}
		int newCount = count + len;
		if (newCount > data.length) {
			// Grows to double the size or to the needed size, whichever is larger. An empty
			// 64-byte buffer given 100 bytes grows to 128; given 200 bytes, it grows to 200.
			int newSize = Math.max(data.length << 1, newCount);
			data = BytesUtil.resizeBytes(data, newSize);
		}
		System.arraycopy(bytes, offset, data, count, len);
		count = newCount;
	}

	public void writeInt(int value) {
		write(BytesUtil.intToBytes(value));
	}

	public void writeShort(int value) {
		write(BytesUtil.shortToBytes(value));
	}

	public void writeLong(long value) {
		write(BytesUtil.longToBytes(value));
	}

	public void writeByte(byte value) {
		int newCount = count + 1;
		if (newCount > data.length) {
			int newSize = Math.max(data.length << 1, newCount);
			data = BytesUtil.resizeBytes(data, newSize);
		}
		data[count] = value;
		count = newCount;
	}

	public void writeBytes(byte[] value) {
		int length = value == null ? 0 : value.length;
		// Lengths below 0xffff get a short prefix. Longer ones write 0xffff as a marker, then the
		// length as an int.
		if (length >= 0xffff) {
			writeShort(0xffff);
			writeInt(length);
		} else {
			writeShort(length);
		}
		write(value);
	}

	public void writeUTF(String value) {
		// Null and empty strings both become a zero length with no data.
		if (value == null || value.length() == 0) {
			writeShort(0);
			return;
		}

		byte[] bytes = null;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		writeBytes(bytes);
	}
}
