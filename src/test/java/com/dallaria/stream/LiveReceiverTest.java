/*
 * Runs LiveReceiver against a local RtspServer, with ITXDecoder consuming its frames. The tests
 * cover channel switching, sequence gaps, a wrong password, stopping in two states and lost
 * connections. setUp sets the ITX statics the receiver reads for login, play mode and view
 * channels, and tearDown stops receiver, decoder and server in that order. Each decoded frame is
 * checked by its channel id and by the solid colour the server paints for that channel.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.dallaria.decoder.ITXDecoder;
import com.dallaria.videoview.BitmapData;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;

import dvrstub.DvrState;
import dvrstub.RtspServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Live view's stream: LiveReceiver and ITXDecoder against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveReceiverTest {
	private RtspServer server;
	private LiveReceiver receiver;
	private ITXDecoder decoder;

	@Before
	public void setUp() throws Exception {
		server = new RtspServer(new DvrState());
		server.start(0);
		ITX.userName = "admin";
		ITX.userPass = "1234";
		ITX.play_mode = 1;
		ITX.current_view_channel = 1;
		ITX.current_view_cnt = 4;
		ITX.isRtspAuth = false;
		ITX.RTSPSeqNb = 10;
		ITX.pRef = false;
		ITX.useSEED = false;
		decoder = new ITXDecoder();
		decoder.useDefaultQueue();
		// With current_view_cnt 4, the first PLAY asks for four channels, which the first test
		// expects to see decoded.
		receiver = new LiveReceiver("127.0.0.1", server.getPort());
	}

	@After
	public void tearDown() {
		receiver.stop();
		decoder.setRunning(false);
		server.stop();
	}

	/** The next decoded frame's channel, after checking that its picture has that channel's colour. */
	private int nextChannel() throws InterruptedException {
		// Waits up to ten seconds per frame, so a stalled stream fails with the message instead of
		// hanging.
		BitmapData d = decoder.getOutput_queue_bmdata().poll(10, TimeUnit.SECONDS);
		assertNotNull("no decoded frame", d);
		int ch = d.getItxHeader().getChannelId();
		Bitmap bmp = d.getBmp();
		assertEquals(352, bmp.getWidth());
		int c = RtspServer.COLOURS[ch];
		// Splits the RGB565 colour into 5, 6 and 5 bits and widens each to 8 bits by repeating its
		// top bits. For example, red 31 becomes 31<<3 | 31>>2 = 255, giving the ARGB pixel the
		// decoder must produce.
		int r = c >> 11, g = (c >> 5) & 0x3F, b = c & 0x1F;
		assertEquals(0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2),
				bmp.getPixel(10, 10));
		return ch;
	}

	@Test
	public void decodesTheMaskedChannelsAndSwitchesOnChannelChange() throws Exception {
		decoder.startDecode();
		receiver.play();
		receiver.setDecoder(decoder);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 40 && seen.size() < 4; i++)
			seen.add(nextChannel());
		assertEquals(4, seen.size());

		// one channel, the third: PAUSE, then PLAY with the new mask
		ITX.current_view_cnt = 1;
		ITX.current_view_channel = 3;
		receiver.play();
		// frames already on their way are let through until the new PLAY has been answered
		long until = System.currentTimeMillis() + 10000;
		while (!server.requests.toString().contains("Live_video_channel_mask=0x00000004&")
				&& System.currentTimeMillis() < until)
			nextChannel();
		assertTrue(server.requests.toString().contains("PAUSE "));
		for (until = System.currentTimeMillis() + 500; System.currentTimeMillis() < until;)
			decoder.getOutput_queue_bmdata().poll(50, TimeUnit.MILLISECONDS);
		for (int i = 0; i < 10; i++)
			assertEquals(2, nextChannel());
	}

	/** A 352x240 frame of a channel: type 1 a key frame, 0 one that needs the frames before it. */
	private static ITXRTPData frame(int ch, int type, int seq) {
		// Sets only three ITX header bytes: channel at 0, frame type at 8 and the resolution code
		// at 10. seq fills the low byte of the RTP sequence number, so only values below 256 keep
		// their order, and the payload is a zeroed 352x240x2 buffer.
		byte[] h = new byte[24];
		h[0] = (byte) ch;
		h[8] = (byte) type;
		h[10] = 1;
		ITXRTPData d = new ITXRTPData();
		d.setHeader(ITXCodecHeader.getITXHeader(h));
		d.setRtpHeader(RTPHeader.getRTPHeader(new byte[] { (byte) 0x80, 96, 0, (byte) seq, 0, 0, 0, 0, 0, 0, 0, 0 }));
		d.setPayload(new byte[352 * 240 * 2]);
		return d;
	}

	@Test
	public void aSequenceGapSkipsThatChannelToItsNextKeyFrame() throws Exception {
		ITX.pRef = true;
		decoder.startDecode();
		// channel 0 loses its frame 2; channel 1's key frame does not end channel 0's skip
		ITXRTPData[] in = { frame(0, 1, 1), frame(0, 0, 3), frame(1, 1, 1), frame(0, 0, 4), frame(0, 1, 5), frame(1, 0, 2) };
		for (ITXRTPData d : in)
			decoder.getInput_queue().put(d);
		StringBuilder channels = new StringBuilder();
		for (BitmapData d; (d = decoder.getOutput_queue_bmdata().poll(2, TimeUnit.SECONDS)) != null;)
			channels.append(d.getItxHeader().getChannelId());
		assertEquals("0101", channels.toString());
	}

	/** The receiver's messages as "code text". */
	private BlockingQueue<String> messages() {
		// offer drops messages once the 10 slots are full instead of blocking the receiver's
		// thread.
		final BlockingQueue<String> messages = new ArrayBlockingQueue<String>(10);
		receiver.setReceiverListener(new StreamReceiver.ReceiverListener() {
			public void msgReceived(StreamReceiver.ReceiverMessage msg) {
				messages.offer(msg.code + " " + msg.str);
			}
		});
		return messages;
	}

	@Test
	public void wrongPasswordIsReportedAndNothingPlays() throws Exception {
		ITX.userPass = "0000";
		BlockingQueue<String> messages = messages();
		receiver.play();
		receiver.setDecoder(decoder);
		// The first message carries code 3; the DESCRIBE was sent, yet nothing reached the
		// decoder's input queue.
		assertEquals("3 Invalid Server Response", messages.poll(10, TimeUnit.SECONDS));
		// the receiver ends without a PLAY
		assertEquals("1 ", messages.poll(5, TimeUnit.SECONDS));
		assertFalse(server.requests.toString().contains("PLAY "));
		assertTrue(server.requests.toString().contains("DESCRIBE "));
		assertEquals(0, decoder.getInput_queue().size());
	}

	@Test
	public void stopRightAfterPlayEndsTheReceiver() throws Exception {
		BlockingQueue<String> messages = messages();
		receiver.play();
		receiver.stop();
		assertEquals("1 ", messages.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void stopWhilePausedTearsTheSessionDownAndClosesTheConnection() throws Exception {
		receiver.play();
		receiver.setDecoder(decoder);
		// One polled input frame shows the stream is playing before pause and stop.
		assertNotNull(decoder.getInput_queue().poll(10, TimeUnit.SECONDS));
		receiver.pause();
		receiver.stop();
		for (int i = 0; i < 50 && !server.requests.toString().contains("TEARDOWN "); i++)
			Thread.sleep(100);
		assertTrue(server.requests.toString().contains("TEARDOWN "));
		try {
			// available() on the closed socket's stream throws IOException, so reaching fail means
			// the connection stayed open.
			receiver.getRTPInputStream().available();
			fail("the connection is still open");
		} catch (IOException expected) {
		}
	}

	@Test
	public void connectionFailuresAreReportedAtOnce() throws Exception {
		BlockingQueue<String> messages = messages();
		receiver.play();
		receiver.setDecoder(decoder);
		assertNotNull(decoder.getInput_queue().poll(10, TimeUnit.SECONDS));
		// the screen's pause sets the command first; the connection breaks meanwhile
		ITX.command = "PAUSE";
		server.stop();
		long lost = System.currentTimeMillis();
		String m;
		while ((m = messages.poll(5, TimeUnit.SECONDS)) != null && !m.startsWith("3 "))
			;
		assertEquals("3 RTSP Connection lost", m);
		// Messages with other codes are skipped; the code 3 message must come within 1.5 seconds
		// of the server stopping.
		assertTrue(System.currentTimeMillis() - lost < 1500);

		// no recorder at the port
		ServerSocket free = new ServerSocket(0);
		free.close();
		receiver = new LiveReceiver("127.0.0.1", free.getLocalPort());
		messages = messages();
		receiver.play();
		assertEquals("3 RTSP Connection lost", messages.poll(5, TimeUnit.SECONDS));
	}
}
