package com.gardarel.im;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A second user beside the app: a raw UDP client speaking the wire format of PROTO-FORMAT.md to
 * the server stand-in (request "NAME US ARG...", reply "CMD US RET US ERROR US DATA").
 */
public class RawClient implements AutoCloseable {
	private final DatagramSocket socket;

	/** Logs the user in (password 123456, as seeded). */
	public RawClient(String userName) throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.setSoTimeout(10000);
		send("loginReq", userName, "123456", "127.0.0.1", socket.getLocalPort());
		receive(530);
	}

	public void send(String name, Object... args) throws IOException {
		StringBuilder b = new StringBuilder(name);
		for (Object a : args) {
			b.append('\u001f').append(a);
		}
		byte[] data = b.toString().getBytes(UTF_8);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** Waits for the next datagram with this command code: {cmd, ret, error, data}. */
	public String[] receive(int cmd) throws IOException {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				throw new AssertionError("no reply " + cmd);
			}
			String[] r = new String(buf, 0, p.getLength(), UTF_8).split("\u001f", 4);
			if (r[0].equals(String.valueOf(cmd))) {
				return r;
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
