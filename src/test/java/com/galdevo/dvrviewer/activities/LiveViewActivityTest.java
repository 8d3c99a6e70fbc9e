/*
 * Drives LiveViewActivity under Robolectric against the recorder `dvr` that DvrHttpTestBase serves
 * over HTTP and RTSP. Tests reach the screen the way a user does: open logs in through
 * LoginActivity, then relaunches LoginActivity's result intent at LiveViewActivity. Helper methods
 * put the video view on a 320x240 bitmap, poll its pixels, count text pixels and send touch
 * events, while waitFor pumps the main looper so that replies from background work are applied.
 * The fields controller and holder are shared by every test and released in close after each one,
 * the surface first and then the activity. The tests cover drawing and gestures, PTZ commands, the
 * https retry, snapshots and user permissions.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.dallaria.videoview.VideoDrawerTest.BitmapHolder;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;
import dvrstub.DvrState;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8, 9 and 14 (live view part): the live view, its PTZ, its snapshot and its permissions, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest extends DvrHttpTestBase {
	/**
	 * Holds only the last activity built by live, and close tears down only that one. A test that
	 * opens a second activity must therefore destroy the first itself, as
	 * aLimitedUserGetsNoPermission does.
	 */
	private ActivityController<LiveViewActivity> controller;
	/**
	 * Set only once show has attached a surface; close then detaches that surface before it
	 * destroys the activity.
	 */
	private BitmapHolder holder;

	/** Runs the main looper until done (15 s at most). */
	private static boolean waitFor(Callable<Boolean> done) throws Exception {
		// 750 rounds with a 20 ms sleep each give the 15 s bound. The sleep lets background
		// network work make progress, and idle() runs whatever that work posted to the main
		// looper.
		for (int i = 0; i < 750 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The condition is checked once more so the caller gets its final value. live ignores the
		// result and uses this only as a bounded wait.
		return done.call();
	}

	/** Logs in and opens the live view as the connection list does, then waits for the stream or a refusal. */
	private LiveViewActivity open(String user, String pw) throws Exception {
		// conn(user, pw) from the base class describes the recorder; LoginActivity finishes once
		// the log-in succeeds.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("conn", conn(user, pw));
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		assertTrue(waitFor(() -> login.isFinishing()));
		// Only the component of the result intent is changed, so the extras that the log-in put on
		// it reach LiveViewActivity.
		return live(shadowOf(login).getResultIntent().setClass(login, LiveViewActivity.class));
	}

	private LiveViewActivity live(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(LiveViewActivity.class, intent).setup();
		final LiveViewActivity live = controller.get();
		// The screen is ready once the progress bar is gone and either the stream receiver exists
		// or a dialog, such as a refusal, is shown. The result is not asserted, so refusal tests
		// can go on to inspect the dialog.
		waitFor(() -> (live.receiver != null || ShadowDialog.getLatestDialog() != null) && !live.progressbar.isShown());
		return live;
	}

	/** Gives the video view a screen of 320x240. */
	private Bitmap show(LiveViewActivity live) throws Exception {
		holder = new BitmapHolder();
		// Calling surfaceChanged directly with the holder makes the view render into
		// holder.screen, which the tests then read pixel by pixel.
		live.mVideoView.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
		return holder.screen;
	}

	@After
	public void close() {
		// The surface is released before the lifecycle teardown, while the activity and its view
		// still exist.
		if (holder != null)
			controller.get().mVideoView.surfaceDestroyed(holder);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private static boolean colourAt(Bitmap screen, int x, int y, int colour) throws Exception {
		// Frames arrive asynchronously, so the pixel is re-read on every round, for up to 15 s.
		return waitFor(() -> screen.getPixel(x, y) == colour);
	}

	/** White (or dark) pixels in the rectangle: text is drawn white over a black shadow. */
	private static int count(Bitmap b, boolean dark, int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (dark ? (b.getPixel(x, y) & 0xC0C0C0) == 0 : b.getPixel(x, y) == Color.WHITE)
					n++;
		return n;
	}

	private static void touch(LiveViewActivity live, long down, long at, int action, float x, float y) {
		// down is the gesture's start time and at is this event's time, both in uptime
		// milliseconds; the last argument is the meta state.
		live.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x, y, 0));
	}

	private static void tap(LiveViewActivity live, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(live, t, t, MotionEvent.ACTION_DOWN, x, y);
		// Only 50 ms pass between down and up, far below Android's long-press timeout, so the pair
		// is a short tap.
		touch(live, t, t + 50, MotionEvent.ACTION_UP, x, y);
	}

	private static int controls(LiveViewActivity live) {
		// In these tests the control bar is either VISIBLE or GONE.
		return live.findViewById(R.id.live_view_controller).getVisibility();
	}

	@Test
	public void liveViewDrawsTheChannelsAndFollowsItsControls() throws Exception {
		final LiveViewActivity live = open("admin", "1234");
		Bitmap screen = show(live);
		// Channel 1 fills the screen in red; the title text must appear in the top-left corner and
		// the time text in the bottom 50 rows.
		assertTrue(colourAt(screen, 160, 120, Color.RED));
		assertTrue("title", count(screen, false, 0, 0, 100, 30) > 20);
		assertTrue("time", count(screen, true, 0, 190, 320, 240) > 50);

		// a tap shows the controls once loaded, another hides them (before a channel change, whose
		// replies show the progress bar again for a while)
		assertTrue(waitFor(() -> !live.progressbar.isShown()));
		tap(live, 100, 100);
		// Advances the main looper's clock by 400 ms so that any delayed work posted by the tap
		// runs before the visibility is read.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, controls(live));
		tap(live, 100, 100);
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, controls(live));

		// 4 channels: four colours; a recorder of 4 channels has no 16-channel button
		assertEquals(View.GONE, live.findViewById(R.id.live_view_16ch).getVisibility());
		live.findViewById(R.id.live_view_4ch).performClick();
		// In the 2x2 grid on the 320x240 screen, (240, 60) is the upper-right cell, channel 2, and
		// (80, 180) is the lower-left cell, channel 3.
		assertTrue(colourAt(screen, 240, 60, Color.GREEN));
		assertTrue(colourAt(screen, 80, 180, Color.BLUE));
		// The mask 0x0000000F sets bits 0 to 3, one bit for each of channels 1 to 4.
		assertTrue(dvr.rtsp.requests.toString().contains("Live_video_channel_mask=0x0000000F"));

		// double tap on the lower right quarter: channel 4 alone
		long t = SystemClock.uptimeMillis();
		// These are activity coordinates, not bitmap coordinates. Two down/up pairs 100 ms apart
		// make up the double tap.
		touch(live, t, t, MotionEvent.ACTION_DOWN, 240, 400);
		touch(live, t, t + 50, MotionEvent.ACTION_UP, 240, 400);
		touch(live, t + 100, t + 100, MotionEvent.ACTION_DOWN, 240, 400);
		touch(live, t + 100, t + 150, MotionEvent.ACTION_UP, 240, 400);
		// A count of one channel on screen, with yellow at the centre, shows that channel 4 is
		// alone.
		assertEquals(1, ITX.current_view_cnt);
		assertTrue(colourAt(screen, 160, 120, Color.YELLOW));

		// swipe to the left: the next page, after the last channel the first
		t = SystemClock.uptimeMillis();
		// The finger moves 280 px to the left within 40 ms.
		touch(live, t, t, MotionEvent.ACTION_DOWN, 300, 200);
		touch(live, t, t + 20, MotionEvent.ACTION_MOVE, 160, 200);
		touch(live, t, t + 40, MotionEvent.ACTION_UP, 20, 200);
		// From channel 4, the last one, the page wraps round: current_view_channel becomes 1 and
		// red, channel 1's colour, returns.
		assertEquals(1, ITX.current_view_channel);
		assertTrue(colourAt(screen, 160, 120, Color.RED));

		// the status is polled: a channel losing its signal is seen
		dvr.state.vloss[1] = '1';
		assertTrue(waitFor(() -> "1".equals(ITX.actVloss[1])));

		live.findViewById(R.id.live_view_disconnect).performClick();
		// Finishing happens at once on the click, with no looper wait.
		assertTrue(live.isFinishing());
	}

	@Test
	public void ptzSendsEachCommandWithTheChosenStep() throws Exception {
		final LiveViewActivity live = open("admin", "1234");
		View ptz = live.findViewById(R.id.live_view_ptz_controller);
		live.findViewById(R.id.live_view_ptz).performClick();
		assertEquals(View.VISIBLE, ptz.getVisibility());
		// The focus_auto control stays hidden while the PTZ panel is open.
		assertEquals(View.GONE, live.findViewById(R.id.focus_auto).getVisibility());

		((Spinner) live.findViewById(R.id.ptz_spn_position_step)).setSelection(2);
		// Idling lets the spinner's selection reach the activity before any button is clicked.
		// Selection 2 is sent as a step of 3 in param1.
		shadowOf(Looper.getMainLooper()).idle();
		int[] buttons = { R.id.controller_up, R.id.controller_left, R.id.controller_right, R.id.controller_down,
				R.id.zoom_in, R.id.zoom_out, R.id.focus_far, R.id.focus_near };
		// commands[i] is the cmd value expected for buttons[i]; each request names channel 0 and
		// the user admin.
		int[] commands = { 2, 0, 1, 3, 5, 4, 13, 12 };
		for (int i = 0; i < buttons.length; i++) {
			live.findViewById(buttons[i]).performClick();
			final int n = i + 1;
			// Waiting for the count i + 1 checks that each click adds exactly one command, in
			// click order.
			assertTrue(waitFor(() -> dvr.state.ptzCommands.size() == n));
			assertEquals("channel=0 cmd=" + commands[i] + " param1=3,0,0 param2=0 user=admin", dvr.state.ptzCommands.get(i));
		}

		live.findViewById(R.id.title_btn_back).performClick();
		assertEquals(View.GONE, ptz.getVisibility());
		// Leaving the PTZ panel brings back the main control bar.
		assertEquals(View.VISIBLE, controls(live));
	}

	@Test
	public void anUnreachableRecorderIsTriedOnceMoreOverHttps() throws Exception {
		final LiveViewActivity live = open("admin", "1234");
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket port = hangingUp(tries)) {
			// On resume, the start-up and status requests each give up after their https try.
			live.getIntent().putExtra("conn", new Connection(1, "dvr", host(), port.getLocalPort(), dvr.state.rtspPort, "admin", "1234"));
			controller.pause().resume();
			// assertGivesUp from the base class checks the tries counted by hangingUp.
			assertGivesUp(tries);
		}
	}

	@Test
	public void captureWritesTheChannelsLastFrameAsJpeg() throws Exception {
		final LiveViewActivity live = open("admin", "1234");
		live.findViewById(R.id.title_btn_capture).performClick();
		// No surface has been given yet, so no frame has been drawn and the save fails.
		assertEquals("Snapshot Save Fail", ShadowToast.getTextOfLatestToast());

		assertTrue(colourAt(show(live), 160, 120, Color.RED));
		live.findViewById(R.id.title_btn_capture).performClick();
		// The success toast may appear later, so the test waits until the toast text changes.
		waitFor(() -> !"Snapshot Save Fail".equals(ShadowToast.getTextOfLatestToast()));
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith("Snapshot Save Success as ") && toast.endsWith("_0.jpg"));
		// 25 is the length of "Snapshot Save Success as ", so the rest of the toast is the file
		// name under ITX.getFilePath().
		FileInputStream in = new FileInputStream(new File(ITX.getFilePath(), toast.substring(25)));
		// 0xFF followed by 0xD8 is the JPEG start-of-image marker.
		assertEquals(0xFF, in.read());
		assertEquals(0xD8, in.read());
		in.close();
	}

	@Test
	public void aLimitedUserGetsNoPermission() throws Exception {
		final LiveViewActivity live = open("user", "1111");
		assertTrue(live.receiver != null);
		int[] buttons = { R.id.live_view_ptz, R.id.live_view_logview, R.id.live_view_search, R.id.live_view_setup };
		for (int button : buttons) {
			// Resetting makes sure the toast read next is this button's own, not one left from the
			// previous button.
			ShadowToast.reset();
			live.findViewById(button).performClick();
			assertEquals("No permission", ShadowToast.getTextOfLatestToast());
		}
		assertEquals(View.GONE, live.findViewById(R.id.live_view_ptz_controller).getVisibility());
		// None of the refused buttons started a screen.
		assertNull(shadowOf(live).getNextStartedActivity());

		// the administrator passes the same buttons
		controller.pause().stop().destroy();
		final LiveViewActivity admin = open("admin", "1234");
		Class<?>[] screens = { SearchByLogActivity.class, SearchByTimelineActivity.class, SetupActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// buttons[i + 1] skips the PTZ button; the log, search and setup buttons map to the
			// three screens in order.
			admin.findViewById(buttons[i + 1]).performClick();
			Intent next = shadowOf(admin).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals("admin", ((Connection) next.getParcelableExtra("conn")).getUserId());
		}

		// remote access taken away after the log-in: the dialog and no stream
		controller.pause().stop().destroy();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveViewActivity.class).putExtra("conn", conn("user", "1111"));
		// The account is replaced on the recorder after the log-in, with every boolean false. live
		// is called directly, so no new log-in takes place before the activity starts.
		dvr.state.users.put("user", new DvrState.User("user", "1111", "USER", false, false, false, false, false));
		LiveViewActivity guest = live(intent);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("User authority setting has been changed by administrator.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// receiver stays null because the refusal started no stream.
		assertNull(guest.receiver);
	}
}
