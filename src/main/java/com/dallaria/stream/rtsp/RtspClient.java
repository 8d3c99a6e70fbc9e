package com.dallaria.stream.rtsp;

import com.dallaria.stream.net.PlainTCP;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

/**
 * RTSP 클라이언트: 전송로(transport)로 요청을 보내고 응답을 읽어 리스너에게 넘긴다.
 */
public abstract class RtspClient {
	protected PlainTCP transport;
	protected RtspClientListener clientListener;
	private int cseq = 0;

	public void setTransport(PlainTCP transport) {
		this.transport = transport;
	}

	public void setClientListener(RtspClientListener listener) {
		this.clientListener = listener;
	}

	/** Connects the transport to the URI's host and port (554 when the URI has none). */
	protected void connect(URI uri) throws IOException {
		if (!transport.isConnected()) {
			transport.connect(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort());
		}
	}

	/**
	 * Sends the request with the next CSeq and hands its reply to the listener; an I/O error
	 * goes to requestFailed. Returns the reply, or null on an error.
	 */
	protected Response send(Request request) {
		Response response;
		try {
			request.addHeader("CSeq", Integer.toString(++cseq));
			OutputStream os = transport.getOutputStream();
			os.write(request.toString().getBytes("US-ASCII"));
			os.flush();
			response = Response.read(transport.getInputStream());
		} catch (IOException e) {
			if (clientListener != null)
				clientListener.requestFailed(this, request, e);
			return null;
		}
		if (clientListener != null)
			clientListener.response(this, request, response);
		return response;
	}
}
