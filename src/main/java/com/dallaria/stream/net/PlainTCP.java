/*
 * Wraps one blocking TCP socket that the RTSP client writes requests to and reads replies from.
 */
package com.dallaria.stream.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * RTSP 클라이언트가 쓰는 암호화 없는 TCP 연결.
 */
public class PlainTCP {
	private Socket socket;

	public void connect(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// A read blocks for at most 15 seconds and then throws SocketTimeoutException.
		socket.setSoTimeout(15000);
	}

	/**
	 * Returns false before connect has been called.
	 */
	public boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}
}
