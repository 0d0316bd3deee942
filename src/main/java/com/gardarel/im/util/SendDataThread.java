package com.gardarel.im.util;

import java.io.IOException;

/**
 * 发送数据线程：把一个请求包交给 UDP 通讯 Socket 发出
 */
public class SendDataThread implements Runnable {

	private UdpClientSocket socket;
	private byte[] data;

	public SendDataThread(UdpClientSocket socket, byte[] data) {
		this.socket = socket;
		this.data = data;
	}

	@Override
	public void run() {
		try {
			socket.send(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
