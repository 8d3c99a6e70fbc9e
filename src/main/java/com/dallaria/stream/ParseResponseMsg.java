package com.dallaria.stream;

import com.dorvero.bigbrother.common.ITX;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP 응답 하나를 읽는다. 같은 소켓에 영상 데이터가 이어지므로 한 바이트씩 읽어서 응답 뒤의 바이트는
 * 건드리지 않는다.
 */
public class ParseResponseMsg {

	static final Logger logger = LoggerFactory.getLogger(ParseResponseMsg.class);

	private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"");
	private static final Pattern NONCE = Pattern.compile("nonce=\"([^\"]*)\"");

	/**
	 * Reads the status line, the headers and a body of Content-Length bytes, and returns the status
	 * code (-1 when the reply cannot be read). The status line may lack its first bytes ("RTSP")
	 * when the caller has already read them. Keeps Session in ITX.RTSPid and a Digest challenge's
	 * realm and nonce in ITX.realm and ITX.nonce.
	 */
	public static int parse_server_response(InputStream is) {
		int code = -1;
		try {
			String status = readLine(is);
			if (status == null)
				return -1;
			String[] parts = status.trim().split("\\s+");
			if (parts.length > 1)
				code = Integer.parseInt(parts[1]);

			int contentLength = 0;
			String line;
			while ((line = readLine(is)) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				String name = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (name.equalsIgnoreCase("Session")) {
					int semi = value.indexOf(';');
					ITX.RTSPid = semi < 0 ? value : value.substring(0, semi).trim();
				} else if (name.equalsIgnoreCase("WWW-Authenticate")) {
					Matcher m = REALM.matcher(value);
					if (m.find())
						ITX.realm = m.group(1);
					m = NONCE.matcher(value);
					if (m.find())
						ITX.nonce = m.group(1);
				} else if (name.equalsIgnoreCase("Content-Length")) {
					contentLength = Integer.parseInt(value);
				}
			}
			for (int i = 0; i < contentLength; i++) {
				if (is.read() < 0)
					break;
			}
			logger.debug("RECV : {}", status);
		} catch (IOException e) {
			logger.error(e.toString());
			return -1;
		} catch (NumberFormatException e) {
			logger.error(e.toString());
			return -1;
		}
		return code;
	}

	/** One line without its CR LF; null at the end of the stream before any byte. */
	private static String readLine(InputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = is.read()) >= 0) {
			if (c == '\n')
				return sb.toString();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}
}
