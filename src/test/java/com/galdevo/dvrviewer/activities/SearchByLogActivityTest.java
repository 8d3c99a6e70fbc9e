/*
 * Drives SearchByLogActivity under Robolectric against the recorder `dvr` of DvrHttpTestBase. open
 * logs in through the base class, starts the screen and waits until its first date field is filled
 * or a dialog appears. period sets the four date and time pickers, and search presses the search
 * button and then waits until the list changes or a toast appears. The main test rebuilds the
 * expected list from dvr.state's own events, formatted by LogMapper, and compares it line by line
 * with the adapter's items. The other tests cover an empty period, a lost connection, the https
 * retry and a refused user.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.LogItem;
import com.dorvero.bigbrother.common.LogMapper;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;
import dvrstub.DvrState;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10 (event-log search) and its part of job 14, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchByLogActivityTest extends DvrHttpTestBase {

	/** Logs in as LoginActivity does, then opens the screen as the live view's log button does. */
	private SearchByLogActivity open(Connection conn) throws Exception {
		login(conn);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchByLogActivity.class).putExtra("conn", conn);
		SearchByLogActivity a = Robolectric.buildActivity(SearchByLogActivity.class, intent).setup().get();
		TextView from = a.findViewById(R.id.log_view_date1);
		// The first date field stays empty until the screen has loaded; a dialog, such as a
		// refusal, also ends the wait, which is bounded at 500 rounds.
		for (int i = 0; i < 500 && from.getText().length() == 0 && ShadowDialog.getLatestDialog() == null; i++)
			idleAWhile();
		return a;
	}

	/** Picks a period on the screen's pickers: day d (GMT, the stand-in's zone) from h1:00 to h2:00. */
	private static void period(SearchByLogActivity a, Calendar d, int h1, int h2) {
		int[] ids = { R.id.log_view_date1, R.id.log_view_time1, R.id.log_view_date2, R.id.log_view_time2 };
		for (int k = 0; k < 4; k++) {
			// Steps 0 and 2 are date pickers, given the year, month and day. Steps 1 and 3 are
			// time pickers, given h1 or h2 and 0; the day of month is passed as the third argument
			// to all four.
			pick(a.findViewById(ids[k]), k % 2 == 0 ? d.get(Calendar.YEAR) : k == 1 ? h1 : h2, k % 2 == 0 ? d.get(Calendar.MONTH) : 0,
					d.get(Calendar.DAY_OF_MONTH));
		}
	}

	private static ListView search(SearchByLogActivity a) throws InterruptedException {
		ShadowToast.reset();
		ListView list = a.findViewById(R.id.log_view_log_list);
		// before is the count left by any earlier search. The wait ends when the count changes or
		// any toast is shown, which is why the toasts are reset first.
		int before = list.getAdapter().getCount();
		a.findViewById(R.id.title_btn_search).performClick();
		for (int i = 0; i < 500 && list.getAdapter().getCount() == before && ShadowToast.shownToastCount() == 0; i++)
			idleAWhile();
		return list;
	}

	@Test
	public void theChosenPeriodAndKindsListTheRecordersRecordsAndARecordOpensPlayback() throws Exception {
		SearchByLogActivity a = open(conn("admin", "1234"));
		// The period starts at midnight until a time is picked.
		assertEquals("00:00:00", ((TextView) a.findViewById(R.id.log_view_time1)).getText().toString());
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.add(Calendar.DAY_OF_MONTH, -1);
		period(a, day, 6, 9);
		assertEquals("06:00:00", ((TextView) a.findViewById(R.id.log_view_time1)).getText().toString());
		((CheckBox) a.findViewById(R.id.log_view_check_motion)).setChecked(true);
		((CheckBox) a.findViewById(R.id.log_view_check_alarm)).setChecked(true);
		ITX.infoTimeZone = Integer.MIN_VALUE; // a recorder that gives no zone: the list uses the phone's
		ListView list = search(a);

		day.set(Calendar.HOUR_OF_DAY, 6);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		// from is the chosen start in epoch seconds: the same instant, 06:00 GMT, that the pickers
		// were given.
		long from = day.getTimeInMillis() / 1000;
		// Three hours, from 06:00 to 09:00.
		List<DvrState.Event> log = dvr.state.events(from, from + 3 * 3600);
		// The list is expected newest first, so the recorder's events are reversed.
		Collections.reverse(log);
		StringBuilder want = new StringBuilder(), got = new StringBuilder();
		// Only types 14 and 15 are kept, to match the two checkboxes that are ticked.
		for (DvrState.Event e : log)
			if (e.type == 14 || e.type == 15)
				want.append(e.time * 1000).append(' ').append(new LogMapper(String.valueOf(e.type), e.param1, e.param2, e.who).getLogData()).append('\n');
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			LogItem item = (LogItem) list.getAdapter().getItem(i);
			got.append(item.getMilliseconds()).append(' ').append(item.getText()).append('\n');
		}
		// Without this fixed count, an empty result on both sides would still pass the string
		// comparison.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(want.toString(), got.toString());

		LogItem first = (LogItem) list.getAdapter().getItem(0);
		// Clicking row 0 opens playback with that record's time and channel.
		list.performItemClick(null, 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(PlaybackActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(first.getMilliseconds(), play.getLongExtra("selTime", 0));
		// getCh returns the channel as text, so it is parsed before the comparison.
		assertEquals(Integer.parseInt(first.getCh()), play.getIntExtra("chId", 0));
		assertEquals(dvr.httpPort(), ((Connection) play.getParcelableExtra("conn")).getHttpPort());
	}

	@Test
	public void anEmptyPeriodSaysSo() throws Exception {
		SearchByLogActivity a = open(conn("admin", "1234"));
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		day.add(Calendar.DAY_OF_MONTH, -30);
		period(a, day, 0, 23);
		((CheckBox) a.findViewById(R.id.log_view_check_etc)).setChecked(true);
		// The only kind ticked is etc, and the test requires no records from it in that period.
		assertEquals(0, search(a).getAdapter().getCount());
		assertEquals("There is not available log data.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecorderLostOverHttpAndHttpsSaysSo() throws Exception {
		SearchByLogActivity a = open(conn("admin", "1234"));
		// With dvr stopped, both the http try and the https retry fail.
		dvr.stop();
		a.findViewById(R.id.title_btn_search).performClick();
		// the progress dialog comes first, once for each try; the failure dialog follows the https one
		String title = "";
		// Each round reads the newest shown dialog, since progress dialogs appear before the
		// failure dialog; the cast assumes that every dialog shown is an AlertDialog. 250 rounds
		// bound the wait.
		for (int i = 0; i < 250 && !title.equals("Connection lost"); i++) {
			idleAWhile();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			title = String.valueOf(shadowOf((AlertDialog) shown.get(shown.size() - 1)).getTitle());
		}
		assertEquals("Connection lost", title);
	}

	@Test
	public void anUnreachableRecorderIsTriedOnceMoreOverHttps() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		try (ServerSocket port = hangingUp(tries)) {
			// Nothing logs in first, so setup alone makes the first request, to the port that
			// hangs up.
			Connection gone = new Connection(1, "dvr", host(), port.getLocalPort(), dvr.state.rtspPort, "admin", "1234");
			Robolectric.buildActivity(SearchByLogActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SearchByLogActivity.class).putExtra("conn", gone)).setup();
			assertGivesUp(tries);
		}
	}

	@Test
	public void aUserWithoutSearchGetsNoPermission() throws Exception {
		SearchByLogActivity a = open(conn("user", "1111"));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("No permission", shadowOf(d).getTitle().toString());
		// Confirming the refusal sends the user on to the live view.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LiveViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
