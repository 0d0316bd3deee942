package com.gardarel.im.contacts;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.gardarel.im.util.IConstant;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The other party of a friend request: a seeded user logged in from its own UDP socket, speaking
 * the wire format of PROTO-FORMAT.md ("NAME US ARG..." out, "CMD US RET US ERROR US DATA" in).
 */
class Peer implements AutoCloseable {
	final DatagramSocket socket;

	/** Logs in with loginReq and waits for the 530 reply. */
	Peer(String userName) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		socket.setSoTimeout(10000);
		send("loginReq", userName, "123456", "127.0.0.1", socket.getLocalPort());
		receive(530);
	}

	/** Sends a request: its name, then its arguments in IecimImpl's order. */
	void send(Object... parts) throws IOException {
		StringBuilder b = new StringBuilder();
		for (Object p : parts) {
			b.append(b.length() == 0 ? "" : "\u001f").append(p);
		}
		byte[] data = b.toString().getBytes(UTF_8);
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), IConstant.SERVERPORT));
	}

	/** Waits for the datagram with this code and returns its data (JSON); other codes are skipped. */
	String receive(int cmd) throws IOException {
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
			socket.receive(p);
			String[] f = new String(p.getData(), 0, p.getLength(), UTF_8).split("\u001f", 4);
			if (f[0].equals(String.valueOf(cmd))) {
				return f[3];
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
