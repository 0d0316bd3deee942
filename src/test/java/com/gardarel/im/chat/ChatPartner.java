package com.gardarel.im.chat;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/** The chat partner: a second user on its own UDP socket speaking PROTO-FORMAT.md, uploading as the app does. */
public class ChatPartner implements AutoCloseable {
	final DatagramSocket socket;
	final int userId;

	/** Logs in with loginReq and waits for the 530 reply. */
	public ChatPartner(String userName, int userId) throws IOException {
		this.userId = userId;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		socket.setSoTimeout(10000);
		send("loginReq", userName, "123456", "127.0.0.1", String.valueOf(socket.getLocalPort()));
		if (!receive(530)[1].equals("0")) {
			throw new IOException("login failed");
		}
	}

	void send(String... nameAndArgs) throws IOException {
		byte[] b = String.join("\u001f", nameAndArgs).getBytes(UTF_8);
		socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** A chat message as the app sends it (sendP2PMsgReq, nickname and text padded with a space). */
	public void sendText(int toId, String text) throws IOException {
		send("sendP2PMsgReq", String.valueOf(userId), "nick ", String.valueOf(toId), "", text + " ");
	}

	/** The media message body the app sends for a file at a server URL. */
	public static String media(String type, String name, int size, int duration, String url) {
		return "<media type=\"" + type + "\" size=\"" + size + "\" duration=\"" + duration + "\" name=\"" + name
				+ "\" path=\"" + url + "\"/>";
	}

	/** Stores the file in the server's file store, then sends its media message. */
	public void sendMedia(int toId, String type, String name, String content, int duration) throws IOException {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		HttpURLConnection c = (HttpURLConnection) new URL(IConstant.IM_UPLOAD_PRE + "/" + date + "/&par=" + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--b\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name + "\"\r\n\r\n" + content
					+ "\r\n--b--\r\n").getBytes(UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new IOException("upload failed");
		}
		sendText(toId, media(type, name, content.length(), duration, IConstant.IM_DOWNLOAD_PRE + "/" + date + "/" + name));
	}

	/** The next datagram with this command code: cmd, ret, error, data. */
	public String[] receive(int cmd) throws IOException {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				throw new AssertionError("no " + cmd + " received");
			}
			String[] f = new String(buf, 0, p.getLength(), UTF_8).split("\u001f", 4);
			if (f[0].equals(String.valueOf(cmd))) {
				return f;
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
