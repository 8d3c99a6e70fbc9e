package com.dallaria.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.header.ITXRTPData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveReciever2Test {
	/** One interleaved packet: '$', channel 0, length, RTP header, the ITX header when given, data. */
	private static void packet(ByteArrayOutputStream out, boolean marker, byte[] itx, byte[] data) {
		int len = 12 + (itx == null ? 0 : 24) + data.length;
		out.write('$');
		out.write(0);
		out.write(len >> 8);
		out.write(len);
		out.write(0x80);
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
}
