/*
 * Feeds LiveReciever2 a prepared byte stream in place of a socket: an RTSP reply followed by
 * interleaved RTP packets. One test checks that two packets of one frame become a single ITX.queue
 * item. Another checks that an empty stream ends the thread while paused, and the last checks that
 * both ITXCodecHeader parsers give the same size for each resolution code.
 */
package com.dallaria.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveReciever2Test {
	/** One interleaved packet: '$', channel 0, length, RTP header, the ITX header when given, data. */
	private static void packet(ByteArrayOutputStream out, boolean marker, byte[] itx, byte[] data) {
		// The length counts the 12-byte RTP header, the 24-byte ITX header when present, and the
		// data, e.g. 12 + 24 + 3 = 39. It is written high byte first, and write keeps only the low
		// 8 bits of each value.
		int len = 12 + (itx == null ? 0 : 24) + data.length;
		out.write('$');
		out.write(0);
		out.write(len >> 8);
		out.write(len);
		out.write(0x80);
		// Payload type 96, with the top bit set as the marker that ends a frame.
		out.write(marker ? 0x80 | 96 : 96);
		out.write(new byte[10], 0, 10);
		if (itx != null)
			out.write(itx, 0, 24);
		out.write(data, 0, data.length);
	}

	@Test
	public void interleavedFramesLandInTheQueue() throws Exception {
		byte[] itx = new byte[24];
		itx[0] = 2; // channel 3
		itx[8] = 1; // key frame
		itx[10] = 1; // 352x240
		itx[11] = 5;
		itx[12] = 100; // time stamp, little-endian
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("RTSP/1.0 200 OK\r\nCSeq: 13\r\nSession: 1\r\n\r\n".getBytes("US-ASCII"));
		packet(out, false, itx, new byte[] { 1, 2, 3 });
		// Only the first packet carries the ITX header; the marked second one closes the frame, so
		// 1,2,3 and 4,5 form one payload.
		packet(out, true, null, new byte[] { 4, 5 });

		ITX.Receiver_run = true;
		ITX.command = "PLAY";
		ITX.play_mode = 1;
		ITX.current_view_cnt = 1;
		ITX.useSEED = false;
		// runs until the stream ends
		new LiveReciever2(new ByteArrayInputStream(out.toByteArray()), new Handler(Looper.getMainLooper())).run();

		assertEquals(1, ITX.queue.size());
		ITXRTPData item = ITX.queue.poll();
		assertEquals(2, item.getHeader().getChannelId());
		assertEquals(100, item.getHeader().getTimeStamp());
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, item.getPayload());
	}

	@Test
	public void aStreamEndingWhilePausedEndsTheReceiver() throws Exception {
		ITX.Receiver_run = true;
		ITX.command = "PAUSE";
		LiveReciever2 r = new LiveReciever2(new ByteArrayInputStream(new byte[0]), new Handler(Looper.getMainLooper()));
		r.start();
		// isAlive is read before Receiver_run is cleared, so the check sees the receiver's own
		// exit.
		r.join(5000);
		boolean running = r.isAlive();
		ITX.Receiver_run = false;
		assertFalse(running);
	}

	@Test
	public void bothHeaderParsersGiveTheSizeOfTheResolutionCode() {
		int[][] sizes = { { 82, 960, 288 }, { 139, 1600, 1200 }, { 141, 1920, 1080 }, { 160, 640, 400 },
				{ 161, 800, 450 }, { 162, 1440, 900 }, { 163, 320, 180 }, { 196, 960, 480 } };
		for (int[] s : sizes) {
			byte[] h = new byte[24];
			h[10] = (byte) s[0];
			// Each code goes through both the byte-array and the ByteBuffer overloads, and the
			// message includes the code so a mismatch names it.
			for (ITXCodecHeader x : new ITXCodecHeader[] { ITXCodecHeader.getITXHeader(h),
					ITXCodecHeader.getITXHeader(ByteBuffer.wrap(h)) })
				assertEquals(s[0] + ": " + s[1] + "x" + s[2], s[0] + ": " + x.getWidth() + "x" + x.getHeight());
		}
	}
}
