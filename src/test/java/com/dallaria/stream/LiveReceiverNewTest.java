/*
 * Starts an RtspServer on a free port and points LiveReceiverNew at it through a system property.
 * It runs the receiver on the test thread, with response overridden to capture the reply.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallaria.stream.rtsp.Request;
import com.dallaria.stream.rtsp.Response;
import com.dallaria.stream.rtsp.RtspClient;

import dvrstub.DvrState;
import dvrstub.RtspServer;

import org.junit.Test;

public class LiveReceiverNewTest {
	@Test
	public void describeReachesTheRecorderOfTheSettingAndTheReplyComesBack() throws Exception {
		RtspServer server = new RtspServer(new DvrState());
		server.start(0);
		String uri = "rtsp://127.0.0.1:" + server.getPort() + "/live";
		// The finally block clears the property and stops the server, so a failure leaves neither
		// to later tests.
		System.setProperty(LiveReceiverNew.TARGET_URI_PROPERTY, uri);
		final Response[] reply = new Response[1];
		try {
			new LiveReceiverNew() {
				@Override
				public void response(RtspClient client, Request request, Response response) {
					reply[0] = response;
				}
			}.run();
		} finally {
			System.clearProperty(LiveReceiverNew.TARGET_URI_PROPERTY);
			server.stop();
		}
		// The first request the server logged must be a DESCRIBE of exactly the configured URI.
		assertEquals("DESCRIBE " + uri + " RTSP/1.0", server.requests.get(0));
		assertNotNull(reply[0]);
		// the recorder asks for its Digest
		assertEquals(401, reply[0].getStatusCode());
		assertTrue(reply[0].getHeader("WWW-Authenticate").startsWith("Digest realm=\"DVR\", nonce="));
	}
}
