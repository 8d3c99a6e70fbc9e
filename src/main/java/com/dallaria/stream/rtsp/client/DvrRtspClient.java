package com.dallaria.stream.rtsp.client;

import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;

import java.io.IOException;
import java.net.URI;

/**
 * 녹화기(DVR)용 RTSP 클라이언트.
 */
public class DvrRtspClient extends RtspClient {

	/**
	 * Sends DESCRIBE for the URI. The reply goes to the listener's response, and its SDP body,
	 * when there is one, to mediaDescriptor. Throws when the connection cannot be made.
	 */
	public void describe(URI uri) throws IOException {
		connect(uri);
		Request request = new Request("DESCRIBE", uri);
		request.addHeader("Accept", "application/sdp");
		request.addHeader("User-Agent", "Acme Viewer");
		Response response = send(request);
		if (response != null && response.getStatusCode() == 200 && response.getBody().length() > 0
				&& clientListener != null) {
			clientListener.mediaDescriptor(this, response.getBody());
		}
	}
}
