package com.gardarel.im.chat;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/**
 * The chat partner: a second user logged in from its own UDP socket, speaking the wire format of
 * PROTO-FORMAT.md ("NAME US ARG..." out, "CMD US RET US ERROR US DATA" in).
 */
public class ChatPartner implements AutoCloseable {
	static final String US = "\u001f";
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

	public void send(String... nameAndArgs) throws IOException {
		byte[] b = String.join(US, nameAndArgs).getBytes(UTF_8);
		socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** Sends a chat message to a user as the app does (sendP2PMsgReq, padded with one space). */
	public void sendText(int toId, String text) throws IOException {
		send("sendP2PMsgReq", String.valueOf(userId), "nick ", String.valueOf(toId), "", text + " ");
	}

	/** Sends a media message (the XML body the app sends) after storing the file in the server's file store. */
	public void sendMedia(int toId, String type, String name, byte[] data, int duration) throws IOException {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		HttpURLConnection c = (HttpURLConnection) new URL(IConstant.IM_UPLOAD_PRE + "/" + date + "/&par=" + name).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream o = c.getOutputStream()) {
			o.write(("--b\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name + "\"\r\n\r\n").getBytes(UTF_8));
			o.write(data);
			o.write("\r\n--b--\r\n".getBytes(UTF_8));
		}
		if (c.getResponseCode() != 200) {
			throw new IOException("upload failed");
		}
		sendText(toId, "<media type=\"" + type + "\" size=\"" + data.length + "\" duration=\"" + duration + "\" name=\"" + name
				+ "\" path=\"" + IConstant.IM_DOWNLOAD_PRE + "/" + date + "/" + name + "\"/>");
	}

	/** The next datagram with this command code, split into cmd, ret, error and data. */
	public String[] receive(int cmd) throws IOException {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				throw new AssertionError("no " + cmd + " received");
			}
			String[] f = new String(buf, 0, p.getLength(), UTF_8).split(US, 4);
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
