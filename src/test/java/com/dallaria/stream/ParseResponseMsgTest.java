/*
 * Feeds canned RTSP replies as US-ASCII byte streams to ParseResponseMsg.parse_server_response. It
 * checks the returned status code and the session id or digest challenge left in ITX's static
 * fields. It also checks that reading stops exactly at the end of each reply.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;

import com.dorvero.bigbrother.common.ITX;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class ParseResponseMsgTest {
	private static InputStream stream(String s) throws Exception {
		return new ByteArrayInputStream(s.getBytes("US-ASCII"));
	}

	@Test
	public void readsTheReplyAndItsBodyButNoByteBehind() throws Exception {
		InputStream is = stream("RTSP/1.0 200 OK\r\nCSeq: 12\r\nSession: 12345678;timeout=60\r\n"
				+ "Content-Type: application/sdp\r\nContent-Length: 12\r\n\r\nv=0\r\ns=DVR\r\n$\0");
		assertEquals(200, ParseResponseMsg.parse_server_response(is));
		assertEquals("12345678", ITX.RTSPid);
		// The '$' after the 12-byte body must still be unread, since in RTSP '$' opens an
		// interleaved binary packet that the next reader needs whole.
		assertEquals('$', is.read());
	}

	@Test
	public void keepsTheDigestChallengeOfA401WhoseStartWasAlreadyRead() throws Exception {
		// The stream begins mid status line, as if "RTSP" had already been consumed, yet the
		// parser must still find the 401 code and the challenge.
		InputStream is = stream("/1.0 401 Unauthorized\r\nCSeq: 3\r\n"
				+ "WWW-Authenticate: Digest realm=\"DVR\", nonce=\"5a1f09\"\r\n\r\n$");
		assertEquals(401, ParseResponseMsg.parse_server_response(is));
		assertEquals("DVR", ITX.realm);
		assertEquals("5a1f09", ITX.nonce);
		assertEquals('$', is.read());
	}
}
