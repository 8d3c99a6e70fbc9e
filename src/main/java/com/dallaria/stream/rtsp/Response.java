/*
 * Reads one RTSP reply from a stream, one byte at a time: the status line, the headers under
 * lower-case names, and a body of exactly Content-Length bytes decoded as UTF-8. Reading stops
 * right after the body, so any later bytes stay in the stream.
 */
package com.dallaria.stream.rtsp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RTSP 응답 하나: 상태 코드, 헤더, 본문(Content-Length 만큼).
 */
public class Response {
	private int statusCode;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private String body = "";

	/** Reads one reply from the stream. */
	public static Response read(InputStream is) throws IOException {
		Response r = new Response();
		String status = readLine(is);
		String[] parts = status.trim().split("\\s+");
		// A line not shaped like "RTSP/x code ..." fails here; a status code that is not a number
		// fails at parseInt.
		if (parts.length < 2 || !parts[0].startsWith("RTSP/"))
			throw new IOException("Invalid status line : " + status);
		r.statusCode = Integer.parseInt(parts[1]);
		String line;
		while ((line = readLine(is)).length() > 0) {
			int colon = line.indexOf(':');
			// Lines with no colon, or with a colon first, are skipped; a repeated header keeps its
			// last value.
			if (colon > 0)
				r.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String len = r.getHeader("Content-Length");
		// Without Content-Length, the body stays empty.
		if (len != null) {
			int n = Integer.parseInt(len);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			for (int i = 0; i < n; i++) {
				int c = is.read();
				if (c < 0)
					throw new EOFException("end of stream in body");
				body.write(c);
			}
			r.body = body.toString("UTF-8");
		}
		return r;
	}

	private static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = is.read()) != '\n') {
			if (c < 0)
				throw new EOFException("end of stream");
			// CR is dropped, so both CRLF and bare LF line ends work; each byte becomes one char.
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	public int getStatusCode() {
		return statusCode;
	}

	/** A header's value by its name in any case; null when missing. */
	public String getHeader(String name) {
		return headers.get(name.toLowerCase());
	}

	public String getBody() {
		return body;
	}
}
