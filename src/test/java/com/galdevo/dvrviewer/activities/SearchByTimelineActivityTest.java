/*
 * Drives SearchByTimelineActivity under Robolectric against the recorder `dvr` of DvrHttpTestBase.
 * It reads each channel's bar for the day straight from the static TimelineLayout.mStatus image
 * views. Each bar becomes a string of '1' and '0' characters, one per pixel column, and is
 * compared with a string built from dvr.state.recorded, where each column maps to one of the day's
 * 144 ten-minute slots. awaitBars detects a redraw only by a change in channel 1's background
 * object, so a caller must capture the old background before triggering the redraw.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvero.bigbrother.views.TimelineLayout;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 11 (timeline search) and its part of job 14, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchByTimelineActivityTest extends DvrHttpTestBase {

	/** Waits until the bars of the day are drawn again (a new background on channel 1). */
	private static void awaitBars(Object old) throws InterruptedException {
		// Passing null waits for the first drawing; the wait is bounded at 500 rounds.
		for (int i = 0; i < 500 && TimelineLayout.mStatus[0].getBackground() == old; i++)
			idleAWhile();
		// One more round after the change gives the rest of the posted drawing time to run.
		idleAWhile();
	}

	/** Logs in as LoginActivity does, then opens the screen as the live view's search button does. */
	private SearchByTimelineActivity open(Connection conn, long selTime) throws Exception {
		login(conn);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchByTimelineActivity.class).putExtra("conn", conn).putExtra("selTime", selTime);
		SearchByTimelineActivity a = Robolectric.buildActivity(SearchByTimelineActivity.class, intent).setup().get();
		awaitBars(null);
		return a;
	}

	private static String text(SearchByTimelineActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The bar of channel ch as drawn: '1' where a pixel column shows recording (blue), else '0'. */
	private static String bar(int ch) {
		// Assumes the background is a BitmapDrawable; only the middle row of pixels is sampled.
		Bitmap b = ((BitmapDrawable) TimelineLayout.mStatus[ch].getBackground()).getBitmap();
		StringBuilder s = new StringBuilder();
		for (int x = 0; x < b.getWidth(); x++)
			s.append(b.getPixel(x, b.getHeight() / 2) == 0xFF43C2E2 ? '1' : '0');
		return s.toString();
	}

	@Test
	public void theDaysBarsShowTheRecordingsAndPlayOpensPlaybackAtThePickedTime() throws Exception {
		SearchByTimelineActivity a = open(conn("admin", "1234"), 0);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Captured before the pick, so that awaitBars can tell when the bars are redrawn for the
		// new day.
		Object old = TimelineLayout.mStatus[0].getBackground();
		pick(a.findViewById(R.id.search_timeline_input_date), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		awaitBars(old);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// start is midnight GMT of the chosen day, in epoch seconds.
		long start = day.getTimeInMillis() / 1000;
		for (int ch = 0; ch < 4; ch++) {
			String bar = bar(ch);
			StringBuilder want = new StringBuilder();
			for (int x = 0; x < bar.length(); x++)
				want.append(dvr.state.recorded(ch, start + 600L * (x * 144 / bar.length()) + 599) ? '1' : '0');
			assertEquals("channel " + (ch + 1), want.toString(), bar);
		}
		// a touch halfway along the bars picks 12:00, the time picker 06:30
		ImageView status = TimelineLayout.mStatus[0];
		int[] at = new int[2];
		status.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// The touch lands 2 px below the top of channel 1's bar, halfway along it, in window
		// coordinates.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + status.getWidth() / 2f, at[1] + 2, 0));
		// Halfway along a 24-hour bar is 12:00.
		assertEquals("12:00:00", text(a, R.id.search_timeline_input_time));
		pick(a.findViewById(R.id.search_timeline_input_time), 6, 30, 0);
		assertEquals("06:30:00", text(a, R.id.search_timeline_input_time));

		a.findViewById(R.id.title_btn_play).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		// 06:30 on the chosen day is start + 23400 seconds, sent in milliseconds.
		assertEquals((start + 6 * 3600 + 1800) * 1000, play.getLongExtra("selTime", 0));
		// Channel 1's bar was the one touched, and chId 1 is sent.
		assertEquals(1, play.getIntExtra("chId", 0));
		assertEquals(dvr.httpPort(), ((Connection) play.getParcelableExtra("conn")).getHttpPort());
	}

	@Test
	public void onTheDaySummerTimeStartsTheSkippedHourIsEmptyAndLaterHoursMoveRight() throws Exception {
		dvr.state.dst = true;
		long start = 1743292800L; // 2025-03-30, the last Sunday of March: at 02:00 the clock goes to 03:00
		// 43200 s is twelve hours, so selTime is noon of that day, in milliseconds.
		open(conn("admin", "1234"), (start + 43200) * 1000);
		for (int ch = 0; ch < 4; ch++) {
			String bar = bar(ch);
			StringBuilder want = new StringBuilder();
			for (int x = 0; x < bar.length(); x++) {
				int k = x * 144 / bar.length();
				// Slots 0 to 11 keep their place, and slots 12 to 17, the skipped hour, must be
				// empty. From slot 18 onwards, slot k shows slot k - 6. For example, slot 18,
				// drawn at 03:00, is checked at start + 7799.
				k = k < 12 ? k : k < 18 ? -1 : k - 6;
				want.append(k >= 0 && dvr.state.recorded(ch, start + 600L * k + 599) ? '1' : '0');
			}
			assertEquals("channel " + (ch + 1), want.toString(), bar);
		}
	}

	@Test
	public void withSummerTimeNotFollowedAWinterTimeKeepsItsHour() throws Exception {
		dvr.state.dst = true; // the zone has summer time, which the recorder's clock does not follow
		login(conn("admin", "1234"));
		// Set after the log-in, overriding the value the log-in stored.
		ITX.infoDst = 0;
		long noon = 1736683200000L; // 2025-01-12 12:00, standard time in the stand-in's zone
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchByTimelineActivity.class).putExtra("conn", conn("admin", "1234")).putExtra("selTime", noon);
		SearchByTimelineActivity a = Robolectric.buildActivity(SearchByTimelineActivity.class, intent).setup().get();
		// Noon goes in and noon is shown, with no hour added for summer time.
		assertEquals("12:00:00", text(a, R.id.search_timeline_input_time));
		a.findViewById(R.id.title_btn_play).performClick();
		// Noon also goes out unchanged when play opens playback.
		assertEquals(noon, shadowOf(a).getNextStartedActivity().getLongExtra("selTime", 0));
	}

	@Test
	public void aUserWithoutSearchGetsNoPermissionAndNoBars() throws Exception {
		SearchByTimelineActivity a = open(conn("user", "1111"), 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No permission", shadowOf(d).getTitle().toString());
		// Channel 2's bar contains no pixel showing a recording.
		assertEquals(-1, bar(1).indexOf('1'));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the refusal finishes the screen.
		assertTrue(a.isFinishing());
	}
}
