package com.gardarel.im;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A second IM client (another user, or the same user from another address) speaking the wire
 * format of PROTO-FORMAT.md straight over UDP to the server stand-in.
 */
public class Peer implements AutoCloseable {
	private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

	/** Logs the user in (password 123456) and waits for its 530. */
	public Peer(String userName) throws IOException {
		socket.setSoTimeout(10000);
		send("loginReq", userName, "123456", "127.0.0.1", socket.getLocalPort());
		expect(530);
	}

	/** Sends the request NAME US ARG1 US ARG2 ... */
	public void send(Object... parts) throws IOException {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) {
			b.append(b.length() == 0 ? "" : "\u001f").append(p);
		}
		byte[] bytes = b.toString().getBytes(UTF_8);
		socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/**
	 * A P2P message, with the arguments in IecimImpl's order (its padding included); returns once
	 * the server has taken it (a heartbeat sent after it is answered).
	 */
	public void sendP2P(int fromId, String fromNick, int toId, String text) throws IOException {
		send("sendP2PMsgReq", fromId, fromNick + " ", toId, "", text + " ");
		send("sendHeartBeatReq", fromId, "", 0);
		expect(770);
	}

	/** Receives until a datagram with the command code comes; returns its CMD, RET, ERROR, DATA. */
	public String[] expect(int cmd) throws IOException {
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
