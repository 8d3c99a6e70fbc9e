/*
 * Writes RTSP requests with SendRequestMsg.send_RTSP_request into a StringWriter and checks the
 * text. The checks cover the live channel mask, the playback query with time, direction and speed,
 * the CSeq counter and the Digest Authorization header. Each request is shaped by the static ITX
 * fields set just before the call, so the order of assignments inside a test matters.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvero.bigbrother.common.ITX;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendRequestMsgTest {
	private static String send(String command) {
		StringWriter out = new StringWriter();
		ITX.command = command;
		// A return of 0 counts as success; the "dvr:554" host and port end up in the request URI.
		assertEquals(0, SendRequestMsg.send_RTSP_request(new BufferedWriter(out), "dvr:554"));
		return out.toString();
	}

	private static String play(int channel, int count) {
		ITX.play_mode = 1;
		ITX.current_view_channel = channel;
		ITX.current_view_cnt = count;
		return send("PLAY");
	}

	private static String md5(String s) throws Exception {
		// The digest becomes hex through a positive BigInteger, which drops leading zero digits;
		// the padding on the next line puts them back to make 32.
		String h = new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes())).toString(16);
		return String.format("%32s", h).replace(' ', '0');
	}

	@Test
	public void livePlayMasksTheViewedChannels() {
		assertTrue(play(1, 1).startsWith("PLAY rtsp://dvr:554/live/?Live_video_channel_mask=0x00000001&"));
		// One mask bit per viewed channel, counted from current_view_channel. Channel 3 alone is
		// bit 2 (0x4), four from channel 5 are bits 4-7 (0xF0), four from 9 give 0xF00, and
		// sixteen from 1 give 0xFFFF.
		assertTrue(play(3, 1).contains("mask=0x00000004&"));
		assertTrue(play(5, 4).contains("mask=0x000000F0&"));
		assertTrue(play(9, 4).contains("mask=0x00000F00&"));
		assertTrue(play(1, 16).contains("mask=0x0000FFFF&"));
		// Once a session id is known, it is sent as a Session header with no space after the
		// colon.
		ITX.RTSPid = "42";
		assertTrue(play(1, 1).contains("\r\nSession:42\r\n"));
	}

	@Test
	public void playbackSendsTimeDirectionAndSpeed() {
		ITX.play_mode = 0;
		ITX.current_view_channel = 2;
		ITX.current_view_cnt = 1;
		ITX.start_time = 1700000000L;
		ITX.speed = 4;
		ITX.direction = true;
		assertTrue(send("PLAY").startsWith("PLAY rtsp://dvr:554/playback?Pb_video_channel_mask=0x00000002&"));
		// Forward puts the time in Pb_start_time and 0 in Pb_end_time; backward, below, swaps the
		// two.
		assertTrue(send("PLAY").contains("&Pb_start_time=1700000000&Pb_end_time=0&Pb_direction=Forward&Pb_speed=4/ RTSP/1.0"));
		ITX.direction = false;
		assertTrue(send("PLAY").contains("&Pb_start_time=0&Pb_end_time=1700000000&Pb_direction=Backward&Pb_speed=4/ RTSP/1.0"));
		// Restored so later tests in the JVM see the forward direction.
		ITX.direction = true;
	}

	@Test
	public void describeAnswersTheDigestChallenge() throws Exception {
		ITX.play_mode = 1;
		ITX.isRtspAuth = false;
		// The sequence number is raised before it is written: from 0, the first request carries
		// CSeq 1 and the next CSeq 2.
		ITX.RTSPSeqNb = 0;
		String plain = send("DESCRIBE");
		assertTrue(plain.startsWith("DESCRIBE rtsp://dvr:554/live RTSP/1.0\r\nCSeq: 1\r\n"));
		assertTrue(!plain.contains("Authorization"));

		ITX.isRtspAuth = true;
		ITX.userName = "admin";
		ITX.userPass = "1234";
		ITX.realm = "DVR";
		ITX.nonce = "abc123";
		// Digest without qop: MD5 of HA1:nonce:HA2, where HA1 is MD5 of user:realm:password and
		// HA2 is MD5 of method:uri, the uri being the live URL.
		String expected = md5(md5("admin:DVR:1234") + ":abc123:" + md5("DESCRIBE:rtsp://dvr:554/live"));
		String req = send("DESCRIBE");
		assertTrue(req.contains("CSeq: 2\r\n"));
		assertTrue(req.contains("Authorization: Digest username=\"admin\", realm=\"DVR\", nonce=\"abc123\", "
				+ "uri=\"rtsp://dvr:554/live\", response=\"" + expected + "\" \r\n"));
		// Cleared so later tests in the JVM send no Authorization header.
		ITX.isRtspAuth = false;
	}
}
