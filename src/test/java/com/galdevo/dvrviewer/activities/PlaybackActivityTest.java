/*
 * Drives PlaybackActivity under Robolectric against the recorder `dvr` of DvrHttpTestBase. After
 * logging in through LoginActivity, it opens the screen with the same extras the event-log search
 * passes. The video view draws into a 320x240 bitmap kept by holder. The tests read that bitmap's
 * pixels together with the RTSP requests recorded in dvr.rtsp, and take the last request as the
 * effect of each control. until pumps the main looper and fails the test on timeout, and tap
 * combines a click with a wait for a new request, the expected stream state and the end of
 * loading.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.dallaria.videoview.VideoDrawerTest.BitmapHolder;
import com.dallaria.videoview.VideoPlayView;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 12, playback from a search (and job 14 for it), against the recorder stand-in's recordings. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest extends DvrHttpTestBase {
	/** StreamReceiver's states: frames flowing, paused. */
	private static final int PLAYING = 4, PAUSED = 7;
	/**
	 * Every playback PLAY request begins with this text; the channel mask comes next.
	 */
	private static final String PB = "PLAY rtsp://127.0.0.1/playback?Pb_video_channel_mask=";

	/**
	 * Shared by open and close, so the surface is released through the same holder that attached
	 * it.
	 */
	private final BitmapHolder holder = new BitmapHolder();
	private ActivityController<PlaybackActivity> controller;
	private PlaybackActivity a;
	private VideoPlayView view;
	private Connection conn;

	@After
	public void close() {
		if (view != null)
			view.surfaceDestroyed(holder);
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** Logs in, then opens playback of the channel at time t as the event-log search does. */
	private void open(String user, String pw, long t, int ch) {
		// Kept so the connection handed on to later screens can be compared with it.
		conn = conn(user, pw);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("conn", conn);
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
		until(login::isFinishing, "log-in");
		// Set before the activity starts; the test later reads it back as the position being
		// played.
		ITX.start_time = t;
		Bundle search = new Bundle();
		search.putBoolean("mMotionIsChecked", true);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
		i.putExtra("conn", conn);
		// t is in seconds, while selTime is in milliseconds.
		i.putExtra("selTime", t * 1000);
		i.putExtra("chId", ch);
		// back 2 and instanceState are what the back button passes on to SearchByLogActivity, as
		// the first test checks.
		i.putExtra("back", 2);
		i.putExtra("instanceState", search);
		controller = Robolectric.buildActivity(PlaybackActivity.class, i).setup();
		a = controller.get();
		view = a.mVideoView;
		view.surfaceChanged(holder, PixelFormat.RGBA_8888, 320, 240);
	}

	private static void until(BooleanSupplier done, String what) {
		// 500 rounds of 20 ms bound the wait to about 10 s. The condition is checked after each
		// idle, so work just posted counts.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		fail("no " + what);
	}

	/** Taps a control and waits until the stream is in the state and loading has ended. */
	private void tap(int id, final int state) {
		// Counting the requests before the click makes the wait demand a new request, so a state
		// left over from the previous tap cannot satisfy it.
		final int before = dvr.rtsp.requests.size();
		a.findViewById(id).performClick();
		until(() -> dvr.rtsp.requests.size() > before && a.receiver.getState() == state
				&& !a.progressbar.isShown(), a.getResources().getResourceEntryName(id));
	}

	private String last() {
		return dvr.rtsp.requests.get(dvr.rtsp.requests.size() - 1);
	}

	private int pixel(int x, int y) {
		return holder.screen.getPixel(x, y);
	}

	/** White pixels in the rectangle: drawn text. */
	private int white(int left, int top, int right, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = left; x < right; x++)
				if (pixel(x, y) == Color.WHITE)
					n++;
		return n;
	}

	@Test
	public void playsTheRecordingFromTheSearchTimeWithItsControls() throws Exception {
		// 35 minutes past the hour, two hours ago: channels 1-3 record from minute 10, 20, 30
		final long t = (dvr.state.now() / 3600 - 2) * 3600 + 35 * 60;
		open("admin", "1234", t, 2);
		until(() -> pixel(160, 120) == Color.GREEN && a.receiver.getState() == PLAYING, "channel 2's frames");
		assertEquals(PB + "0x00000002&Pb_audio_channel_mask=0x00000000&Live_stream_index=2&Iframe_only=0&Pb_start_time="
				+ t + "&Pb_end_time=0&Pb_direction=Forward&Pb_speed=1/ RTSP/1.0", last());
		// The drawn position must start at t and advance by less than 10 s by the time of this
		// check.
		assertTrue("drawn from the time", ITX.start_time >= t && ITX.start_time < t + 10);
		assertTrue("title", white(0, 0, 100, 40) > 10);
		// the date's rows against the rows below it, where only the time bar is white
		assertTrue("date", white(0, 214, 320, 228) > white(0, 228, 320, 240) + 40);

		tap(R.id.playback_pause, PAUSED);
		assertEquals("PAUSE rtsp://127.0.0.1/playback/ RTSP/1.0", last());

		tap(R.id.playback_play_backward, PLAYING);
		// from is the position at which backward play began; the wait needs the position to drop
		// by more than 1 s below it.
		final long from = ITX.start_time;
		// Backward play sends the current position as the end time and 0 as the start time.
		assertTrue(last().endsWith("Pb_start_time=0&Pb_end_time=" + from + "&Pb_direction=Backward&Pb_speed=1/ RTSP/1.0"));
		until(() -> ITX.start_time < from - 1, "frames going back");

		// Fast forward from backward restarts at x2; each tap doubles up to x64, then wraps to x2.
		for (int x : new int[] { 2, 4, 8, 16, 32, 64, 2 }) {
			// Each tap must produce a new request and reach PLAYING again before its speed is
			// checked.
			tap(R.id.playback_faster_forward, PLAYING);
			assertTrue(last(), last().endsWith("Pb_direction=Forward&Pb_speed=" + x + "/ RTSP/1.0"));
		}
		// The speed label is shown while the speed is not x1, and is hidden again after normal
		// forward play.
		assertEquals(View.VISIBLE, a.infoSpeed.getVisibility());
		tap(R.id.playback_faster_backward, PLAYING);
		assertTrue(last().endsWith("Pb_direction=Backward&Pb_speed=2/ RTSP/1.0"));
		tap(R.id.playback_play_forward, PLAYING);
		assertTrue(last().endsWith("Pb_direction=Forward&Pb_speed=1/ RTSP/1.0"));
		assertEquals(View.INVISIBLE, a.infoSpeed.getVisibility());

		// Four channels from the first of the group, then one: the group's first.
		tap(R.id.live_view_4ch, PLAYING);
		// Channel 2 belongs to the group of channels 1 to 4, so the mask covers all four channels.
		assertTrue(last().startsWith(PB + "0x0000000F&"));
		// In the grid, (80, 60) is channel 1 in red, (240, 60) is channel 2 in green and (80, 180)
		// is channel 3 in blue.
		until(() -> pixel(80, 60) == Color.RED && pixel(240, 60) == Color.GREEN && pixel(80, 180) == Color.BLUE,
				"four channels");
		tap(R.id.live_view_1ch, PLAYING);
		assertTrue(last().startsWith(PB + "0x00000001&"));
		until(() -> pixel(160, 120) == Color.RED, "channel 1's frames");

		a.findViewById(R.id.title_btn_back).performClick();
		// The back button sends TEARDOWN before it starts the search screen.
		assertEquals("TEARDOWN rtsp://127.0.0.1/playback/ RTSP/1.0", last());
		Intent back = shadowOf(a).getNextStartedActivity();
		assertEquals(SearchByLogActivity.class.getName(), back.getComponent().getClassName());
		// The search time and the checkbox state come back unchanged, so the log screen can
		// restore its search.
		assertEquals(t * 1000, back.getLongExtra("selTime", 0));
		assertTrue(back.getBundleExtra("instanceState").getBoolean("mMotionIsChecked"));
		a.findViewById(R.id.title_btn_liveview).performClick();
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		// Comparing the RTSP port shows that the same connection is handed on.
		assertEquals(conn.getRtspPort(), ((Connection) live.getParcelableExtra("conn")).getRtspPort());
	}

	@Test
	public void aUserWithoutSearchGetsNoPermissionAndNoStream() throws Exception {
		// The time is one hour ago, on channel 1.
		open("user", "1111", dvr.state.now() - 3600, 1);
		until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && "No permission".equals(
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle()), "permission dialog");
		// Not a single RTSP request may reach the recorder when search is refused.
		assertTrue(dvr.rtsp.requests.isEmpty());
	}
}
