package com.gardarel.im;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A second user as a tiny raw UDP client speaking the wire format of PROTO-FORMAT.md: requests
 * "NAME US ARG1 US ...", replies and pushes "CMD US RET US ERROR US DATA".
 */
public class PeerClient implements AutoCloseable {
	private final DatagramSocket socket;

	/** Logs the user in and waits for the 530 reply. */
	public PeerClient(String username, String password) throws IOException {
		socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		send("loginReq", username, password, "127.0.0.1", "0");
		await(530);
	}

	public void send(String name, Object... args) throws IOException {
		StringBuilder b = new StringBuilder(name);
		for (Object a : args) {
			b.append('\u001f').append(a);
		}
		byte[] data = b.toString().getBytes(UTF_8);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** The DATA of the next datagram with this command code (others are skipped); fails after 10 s. */
	public String await(int cmd) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		byte[] buf = new byte[65536];
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			try {
				socket.receive(p);
			} catch (SocketTimeoutException e) {
				break;
			}
			String[] f = new String(buf, 0, p.getLength(), UTF_8).split("\u001f", 4);
			if (f[0].equals(String.valueOf(cmd))) {
				return f[3];
			}
		}
		throw new AssertionError("no " + cmd + " received");
	}

	@Override
	public void close() {
		socket.close();
	}
}
