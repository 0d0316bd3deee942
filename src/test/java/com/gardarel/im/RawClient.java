/*
 * Plays a second user against the test server over its own loopback UDP socket. The constructor
 * logs in; p2p, cluster and send build request datagrams; reply and receive read datagrams until
 * one with the wanted command code arrives. A request is its name followed by its fields, joined
 * by the unit separator character, and a reply splits into command, return code, error and data.
 * upload posts an attachment over HTTP. The socket has to be closed, so instances are used in
 * try-with-resources.
 */
package com.gardarel.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.gardarel.im.util.IConstant;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * A second client speaking the wire format described at the top of stubs/improtocol/improtocol.c
 * straight over UDP, for the other side of a chat.
 */
public class RawClient implements AutoCloseable {
	private final DatagramSocket socket;

	/** Logs in as the seeded user (password 123456) and waits for the 530 reply. */
	public RawClient(String userName) throws Exception {
		// Port 0 picks a free port, so several clients never clash; that port is sent in the login
		// request.
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// Each receive waits at most ten seconds, after which reply fails the test.
		socket.setSoTimeout(10000);
		login(userName);
	}

	public void login(String userName) throws Exception {
		send("loginReq", userName, "123456", "127.0.0.1", socket.getLocalPort());
		// Field 1 of the reply is RET, and a successful login needs "0".
		assertEquals("login RET", "0", reply(530)[1]);
	}

	/** A chat message as IecimImpl.sendP2PMsg sends it (nickname and text padded by a space). */
	public void p2p(int from, String nickName, int to, String text) throws Exception {
		send("sendP2PMsgReq", from, nickName + " ", to, "", text + " ");
	}

	/** A chat message, returning once the server has taken it (a heartbeat sent after it is answered). */
	public void p2pTaken(int from, String nickName, int to, String text) throws Exception {
		p2p(from, nickName, to, text);
		// Uses the sender's id; any datagrams that arrive before the 770 reply are dropped by
		// reply.
		send("sendHeartBeatReq", from, "", 0);
		receive(770);
	}

	/** A group message as IecimImpl.sendClusterMsg sends it. */
	public void cluster(int from, int clusterId, String nickName, String text) throws Exception {
		send("sendClusterMsgReq", from, clusterId, nickName + " ", text + " ");
	}

	/** The media message body the app sends for a file at a server URL. */
	public static String media(String type, String name, int size, int duration, String url) {
		// media("image", "a.jpg", 10, 0, "u") gives <media type="image" size="10" duration="0"
		// name="a.jpg" path="u"/>.
		return "<media type=\"" + type + "\" size=\"" + size + "\" duration=\"" + duration + "\" name=\"" + name
				+ "\" path=\"" + url + "\"/>";
	}

	/** Puts an attachment into the server's file store as the app's upload does. */
	public static void upload(String date, String name, byte[] data) throws Exception {
		// The date is the path segment and the file name is passed after "&par=".
		HttpURLConnection c = (HttpURLConnection) new URL(IConstant.IM_UPLOAD_PRE + "/" + date + "/&par=" + name).openConnection();
		c.setDoOutput(true);
		// Boundary "b" matches the opening and closing boundary lines written below.
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--b\r\nContent-Disposition: form-data; name=\"Filedata\"; filename=\"" + name + "\"\r\n\r\n").getBytes(UTF_8));
			out.write(data);
			out.write("\r\n--b--\r\n".getBytes(UTF_8));
		}
		// getResponseCode sends the request and reads the status; anything but 200 fails the test.
		assertEquals(200, c.getResponseCode());
	}

	public void send(Object... parts) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) {
			b.append(b.length() == 0 ? "" : "\u001f").append(p);
		}
		byte[] bytes = b.toString().getBytes(UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** Waits for a datagram with the command code and returns its data part. */
	public String receive(int cmd) throws Exception {
		return reply(cmd)[3];
	}

	/** Waits for a datagram with the command code and returns its CMD, RET, ERROR, DATA. */
	public String[] reply(int cmd) throws Exception {
		// 65536 bytes covers the largest UDP payload; the buffer is reused for each datagram read.
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				throw new AssertionError("no " + cmd + " received");
			}
			// A limit of 4 keeps any separators inside the data field; a reply with fewer fields
			// gives a shorter array, and receive's index 3 then fails.
			String[] f = new String(buf, 0, p.getLength(), UTF_8).split("\u001f", 4);
			// Datagrams with other codes are dropped and cannot be read by a later call.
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
