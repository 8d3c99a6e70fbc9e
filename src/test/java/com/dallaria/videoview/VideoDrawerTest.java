/*
 * Drives VideoPlayView's drawer on a SurfaceHolder that renders into a 320x240 Bitmap. One red
 * 352x240 frame with a header time stamp is queued; once surfaceChanged is called, drawing runs on
 * another thread while the test polls the post count. Afterwards the test checks the scaled
 * picture, the white title and date text and the local hour. imageSave is then expected to write a
 * JPEG off the calling thread and report through its listener. ITX's static camera, login and
 * time-zone fields are filled before anything is drawn.
 */
package com.dallaria.videoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dallaria.stream.ITXCodecHeader;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoDrawerTest {
	/** A surface whose canvas draws on a Bitmap: the screen's part. */
	public static class BitmapHolder implements SurfaceHolder {
		public final Bitmap screen = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		/**
		 * volatile because the drawing thread raises it while the test thread polls it.
		 */
		volatile int posted;

		public Canvas lockCanvas() {
			// Every lock gives a new Canvas on the same Bitmap, so each draw stays on screen for
			// the pixel checks.
			return new Canvas(screen);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			// Counting posts lets the test wait for drawn frames instead of a fixed time.
			posted++;
		}

		public void addCallback(Callback callback) {
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, 320, 240);
		}

		public Surface getSurface() {
			return null;
		}
	}

	/** White pixels in the rectangle: drawn text. */
	private static int white(Bitmap b, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (b.getPixel(x, y) == Color.WHITE)
					n++;
		return n;
	}

	@Test
	public void drawsTheFrameWithItsTitleAndSavesItAsJpeg() throws Exception {
		ITX.loginGroup = "ADMIN";
		ITX.actVloss = new String[16];
		Arrays.fill(ITX.actVloss, "0");
		ITX.infoCamTitle[0] = "CAM1";
		ITX.current_view_channel = 1;
		ITX.current_view_cnt = 1;
		Map<String, String> tz = new HashMap<String, String>();
		tz.put("tz_idx", "7");
		tz.put("tz_name", "EST");
		tz.put("count", "1");
		// summer time from March to October; the frame is dated in January
		tz.put("data0", URLEncoder.encode("1970,EST+05:00:00,EDT+04:00:00,JD60/02:00:00,JD300/02:00:00", "UTF-8"));
		// Day 60 to day 300 makes March to October summer time, leaving the January stamp in EST.
		ITX.mytzman = new MyTimeZoneManager(tz);
		ITX.infoDst = 0;
		ITX.checkDisplayNosignal = true;
		byte[] h = new byte[24];
		h[8] = 1;
		h[10] = 1; // 352x240
		h[13] = 0x65; // a time stamp, little-endian: 07:10:56 GMT, 02:10:56 EST
		BitmapData frame = new BitmapData(ITXCodecHeader.getITXHeader(h));
		// Red fills the whole frame, so the centre pixel checked below is red after scaling.
		frame.getBmp().eraseColor(Color.RED);
		BlockingQueue<BitmapData> queue = new ArrayBlockingQueue<BitmapData>(4);
		queue.put(frame);

		Context ctx = RuntimeEnvironment.getApplication();
		VideoPlayView view = new VideoPlayView(ctx, null);
		view.getDrawer().setQueue(queue);
		BitmapHolder holder = new BitmapHolder();
		// A 320-wide surface starts drawing; the 352-wide frame is scaled to it, which
		// ITX.newWidth shows afterwards.
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
		// Polls at most 200 x 20 ms = 4 s for three posted canvases.
		for (int i = 0; i < 200 && holder.posted < 3; i++)
			Thread.sleep(20);
		// Destroying the surface ends drawing; the sleep gives the drawing thread time to stop
		// before the pixels are read.
		view.surfaceDestroyed(holder);
		Thread.sleep(100);

		assertEquals(320, ITX.newWidth);
		assertTrue(holder.posted >= 3);
		// The centre (160, 120) lies in the scaled frame, clear of the title and date text.
		assertEquals(Color.RED, holder.screen.getPixel(160, 120));
		assertTrue("title", white(holder.screen, 0, 0, 100, 40) > 20);
		assertTrue("date", white(holder.screen, 0, 170, 320, 240) > 20);
		// 07:10:56 GMT minus EST's 5 h reads as hour 2 in the drawer's calendar.
		assertEquals("winter time is shown as it is", 2, view.getDrawer().cal.get(Calendar.HOUR_OF_DAY));

		// Holds the listener's isSave flag, its file name, and the thread that asked for the
		// ContentResolver.
		final Object[] saved = new Object[3];
		// The wrapper records which thread fetches the ContentResolver, which shows whether the
		// save ran off the test thread.
		assertTrue(view.getDrawer().imageSave(0, new ContextWrapper(ctx) {
			public ContentResolver getContentResolver() {
				saved[2] = Thread.currentThread();
				return super.getContentResolver();
			}
		}, new OnImageSaveListener() {
			public void onImageSaveProc(boolean isSave, Object obj) {
				saved[0] = isSave;
				saved[1] = obj;
			}
		}));
		// Idling the main looper between sleeps lets callbacks posted to it run; at most 4 s.
		for (int i = 0; i < 200 && saved[0] == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotSame("saved off the caller's thread", Thread.currentThread(), saved[2]);
		assertEquals(true, saved[0]);
		FileInputStream in = new FileInputStream(new File(ITX.getFilePath(), (String) saved[1]));
		// A JPEG file opens with the bytes FF D8.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();
	}
}
