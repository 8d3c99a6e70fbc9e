package com.dallaria.stream.rtsp;

/**
 * RtspClient 의 응답, 미디어 설명(SDP), 실패를 받는다.
 */
public interface RtspClientListener {
	void generalError(RtspClient client, Throwable t);

	void mediaDescriptor(RtspClient client, String descriptor);

	void requestFailed(RtspClient client, Request request, Throwable t);

	void response(RtspClient client, Request request, Response response);
}
