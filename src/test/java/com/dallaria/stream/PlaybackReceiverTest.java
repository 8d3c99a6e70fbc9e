/*
 * Runs PlaybackReceiver against the dvrstub RTSP server and reads the recorded frames it hands to
 * an ITXDecoder's input queue. setUp starts the server and fills ITX's static log-in and playback
 * settings. play then sets the start time and direction, resets the auth flag and sequence number,
 * starts the receiver and polls four frames. All of this state lives in ITX statics shared by
 * every test in the JVM, so each run sets what it later reads.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dallaria.decoder.ITXDecoder;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;

import dvrstub.DvrState;
import dvrstub.RtspServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback's stream: PlaybackReceiver against the recorder stand-in's recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackReceiverTest {
	private DvrState state = new DvrState();
	private RtspServer server;

	@Before
	public void setUp() throws Exception {
		server = new RtspServer(state);
		// Port 0 lets the system pick a free port, which play reads back through getPort.
		server.start(0);
		ITX.userName = "admin";
		ITX.userPass = "1234";
		ITX.play_mode = 2;
		// The frames of this viewed channel 2 arrive with channel id 1, as asserted in play.
		ITX.current_view_channel = 2;
		ITX.current_view_cnt = 1;
		ITX.speed = 4;
		ITX.pRef = false;
		ITX.useSEED = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The time stamps of the first four frames played from the time, in the direction. */
	private long[] play(long time, boolean forward) throws Exception {
		ITX.start_time = time;
		ITX.direction = forward;
		// Both play calls start with no digest auth and the same sequence number, so the backward
		// run is not shaped by the forward one.
		ITX.isRtspAuth = false;
		ITX.RTSPSeqNb = 10;
		ITXDecoder decoder = new ITXDecoder();
		decoder.useDefaultQueue();
		PlaybackReceiver receiver = new PlaybackReceiver("127.0.0.1", server.getPort());
		receiver.play();
		receiver.setDecoder(decoder);
		long[] times = new long[4];
		try {
			for (int i = 0; i < times.length; i++) {
				// Waits up to 10 s per frame; a null means nothing arrived in time and fails with
				// "no frame".
				ITXRTPData item = decoder.getInput_queue().poll(10, TimeUnit.SECONDS);
				assertNotNull("no frame", item);
				assertEquals(1, item.getHeader().getChannelId());
				times[i] = item.getHeader().getTimeStamp();
			}
		} finally {
			// Stopping in finally closes the receiver even when an assertion fails, so the next
			// play call and tearDown don't meet a live connection.
			receiver.stop();
		}
		return times;
	}

	@Test
	public void playsRecordedFramesFromTheTimeForwardAndBackward() throws Exception {
		// half past the hour, two hours ago: channel 2 records from 20 minutes past each hour
		long t = (state.now() / 3600 - 2) * 3600 + 1800;
		// Example: at 10:05 now, t is 08:30, ten minutes into channel 2's recording from 08:20, so
		// the first frame is stamped exactly t in both directions.
		long[] fwd = play(t, true);
		assertEquals(t, fwd[0]);
		// Forward lets the second stamp equal the first but then needs strictly rising stamps;
		// backward needs strictly falling ones from the start.
		assertTrue(fwd[1] >= fwd[0] && fwd[2] > fwd[1] && fwd[3] > fwd[2]);
		long[] back = play(t, false);
		assertEquals(t, back[0]);
		assertTrue(back[1] < back[0] && back[2] < back[1] && back[3] < back[2]);
	}
}
