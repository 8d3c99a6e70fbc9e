/*
 * Builds MyTimeZoneManager from the map a recorder sends: tz_idx, tz_name, count, and URL-encoded
 * dataN lines. Each dataN line holds a year, a standard zone, an optional summer zone and its
 * day-numbered transitions. The tests check per-year zones, local calendars, summer-time day tests
 * and the fallback for years without data. Instants are built in GMT through gmt, so results don't
 * depend on the machine's zone.
 */
package com.dallaria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Recorder time-zone data in the form get_setup.timezone sends it. */
public class MyTimeZoneManagerTest {
	private static final long HOUR = 3600000L;

	/** A manager of zone EST with one data entry a year. */
	private static MyTimeZoneManager manager(String... data) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		map.put("tz_idx", "7");
		map.put("tz_name", "EST");
		map.put("count", Integer.toString(data.length));
		for (int i = 0; i < data.length; i++)
			map.put("data" + i, URLEncoder.encode(data[i], "UTF-8"));
		return new MyTimeZoneManager(map);
	}

	// Summer time from day 20 (Jan 20) 02:00 to day 50 (Feb 19) 02:00: both before Feb 29, so the
	// days mean the same dates in every year.
	private static MyTimeZoneManager manager() throws Exception {
		// The 2031 entry has only a standard zone, so that year has no summer time.
		return manager("2030,EST+05:00:00,EDT+04:00:00,JD20/02:00:00,JD50/02:00:00", "2031,JST-09:00:00");
	}

	private static long gmt(int year, int month, int day, int hour) {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// clear() zeroes the milliseconds and other fields that set doesn't touch, so each instant
		// is an exact hour.
		c.clear();
		c.set(year, month, day, hour, 0, 0);
		return c.getTimeInMillis();
	}

	@Test
	public void zonesByYearCarryOffsetsAndSummerTime() throws Exception {
		MyTimeZoneManager m = manager();
		MySimpleTimeZone dst = m.getTimezoneByYear(2030);
		// The sign is inverted from the data string: EST+05:00:00 is five hours behind GMT, so -5
		// h, while JST-09:00:00 gives +9 h.
		assertEquals(-5 * HOUR, dst.getRawOffset());
		// Savings is the gap between the EST and EDT offsets, 5 h - 4 h = 1 h.
		assertEquals(HOUR, dst.getDSTSavings());
		assertEquals(2 * HOUR, dst.getDstStartTime());
		assertEquals(2 * HOUR, dst.getDstEndTime());
		MySimpleTimeZone std = m.getTimezoneByYear(2031);
		assertEquals(9 * HOUR, std.getRawOffset());
		assertEquals(0, std.getDSTSavings());
		// A year before every entry gets null here rather than the nearest year's zone.
		assertNull(m.getTimezoneByYear(2029));
	}

	@Test
	public void calendarShowsTheRecorderLocalTime() throws Exception {
		MyTimeZoneManager m = manager();
		// In summer time (EDT, GMT-4) and outside it (EST, GMT-5).
		assertEquals(8, m.getCalendar(gmt(2030, Calendar.FEBRUARY, 1, 12)).get(Calendar.HOUR_OF_DAY));
		// 12:00 GMT minus 4 h gives 8 inside summer time (Feb 1); minus 5 h gives 7 outside it
		// (Mar 1).
		assertEquals(7, m.getCalendar(gmt(2030, Calendar.MARCH, 1, 12)).get(Calendar.HOUR_OF_DAY));
		// In 2031 the zone is GMT+9: June 1 20:00 GMT becomes June 2 05:00, crossing the date.
		Calendar tokyo = m.getCalendar(gmt(2031, Calendar.JUNE, 1, 20));
		assertEquals(2, tokyo.get(Calendar.DAY_OF_MONTH));
		assertEquals(5, tokyo.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void onlyTransitionDaysAreAmongDST() throws Exception {
		MyTimeZoneManager m = manager();
		// 17:00 GMT is midday local, after the 02:00 switch on either transition day.
		// isDateAmongDST is expected true on the two transition days and false on Feb 1 between
		// them.
		assertTrue(m.isDateAmongDST(gmt(2030, Calendar.JANUARY, 20, 17)));
		assertTrue(m.isDateAmongDST(gmt(2030, Calendar.FEBRUARY, 19, 17)));
		assertFalse(m.isDateAmongDST(gmt(2030, Calendar.FEBRUARY, 1, 17)));
		// 2031 has no summer time, so the same date is no transition day.
		assertFalse(m.isDateAmongDST(gmt(2031, Calendar.JANUARY, 20, 17)));
	}

	@Test
	public void aYearWithoutDataTakesTheNearestYearsZone() throws Exception {
		MyTimeZoneManager m = manager();
		// 2029 precedes the data, so 2030's zone is used: March 1 is outside its summer time, 12 -
		// 5 = 7.
		assertEquals(7, m.getCalendar(gmt(2029, Calendar.MARCH, 1, 12)).get(Calendar.HOUR_OF_DAY));
		// 2035 follows the data; the nearest year, 2031, has no summer time, so its Jan 20 isn't a
		// transition day.
		assertFalse(m.isDateAmongDST(gmt(2035, Calendar.JANUARY, 20, 17)));
	}

	/** Day 100 is April 9 in 2032 (a leap year) and April 10 in 2033, whatever the year is now. */
	@Test
	public void summerTimeDaysCountInTheDataYear() throws Exception {
		MyTimeZoneManager m = manager("2032,EST+05:00:00,EDT+04:00:00,JD100/02:00:00,JD300/02:00:00",
				"2033,EST+05:00:00,EDT+04:00:00,JD100/02:00:00,JD300/02:00:00");
		assertTrue(m.isDateAmongDST(gmt(2032, Calendar.APRIL, 9, 17)));
		assertTrue(m.isDateAmongDST(gmt(2033, Calendar.APRIL, 10, 17)));
	}
}
