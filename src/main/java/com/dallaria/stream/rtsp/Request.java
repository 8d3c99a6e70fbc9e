package com.dallaria.stream.rtsp;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RTSP 요청 하나: 메소드, URI, 헤더.
 */
public class Request {
	private final String method;
	private final URI uri;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public Request(String method, URI uri) {
		this.method = method;
		this.uri = uri;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	/** The request as it goes on the wire, ending with the blank line. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(method).append(' ').append(uri).append(" RTSP/1.0\r\n");
		for (Map.Entry<String, String> h : headers.entrySet()) {
			sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		sb.append("\r\n");
		return sb.toString();
	}
}
