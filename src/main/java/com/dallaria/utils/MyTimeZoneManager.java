/*
 * Builds a list of per-year time zone entries from a string map and answers lookups by year or by
 * instant. The map supplies tz_idx, tz_name, count and URL-encoded "data..." entries. Each data
 * entry becomes a MySimpleTimeZone: a fixed offset, or an offset plus a daylight-saving period.
 * The object can be written to and read from a Parcel. getCalendar, getStartofDay and
 * isDateAmongDST all go through getTimezone, which picks the entry for the year of an instant.
 */
package com.dallaria.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class MyTimeZoneManager implements Parcelable {
	/**
	 * Filled in the map's key iteration order; getTimezone depends on this order when two years
	 * are equally near.
	 */
	ArrayList<MySimpleTimeZone> tzarr = new ArrayList<MySimpleTimeZone>();
	private int tzIdx;
	private String tzName;
	/**
	 * Only compared against zero: zero makes every lookup return a zero-offset zone named tzName,
	 * without looking at tzarr.
	 */
	private int count;
	private int offset;

	public static final Parcelable.Creator<MyTimeZoneManager> CREATOR = new Parcelable.Creator<MyTimeZoneManager>() {
		public MyTimeZoneManager createFromParcel(Parcel in) {
			return new MyTimeZoneManager(in);
		}

		public MyTimeZoneManager[] newArray(int size) {
			return new MyTimeZoneManager[size];
		}
	};

	public MyTimeZoneManager() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; the offset field is not carried
	 * through the Parcel.
	 */
	public MyTimeZoneManager(Parcel in) {
		tzIdx = in.readInt();
		tzName = in.readString();
		count = in.readInt();
		tzarr = (ArrayList<MySimpleTimeZone>) in.readSerializable();
	}

	public MyTimeZoneManager(Map<String, String> strmap) {
		this.parseDst(strmap);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor. tzarr goes through Serializable, so its
	 * elements must be serializable at runtime.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(tzIdx);
		dest.writeString(tzName);
		dest.writeInt(count);
		dest.writeSerializable(tzarr);
	}

	/**
	 * 문자열의 시간을 MS단위 정수로 표현
	 * 
	 * @param time
	 *            시간문자열
	 * @return MS 단위 정수의 시간
	 */
	private int str2ms(String time) {
		// For example, "05:30" gives (5*3600 + 30*60)*1000 = 19,800,000 and "01:02:03" gives
		// 3,723,000; a single field gives 0, and a non-numeric field leaves -1.
		String[] tstrs = time.split(":");

		int result = -1;
		try {
			int offset = 0;
			if (tstrs.length > 2) {
				offset = Integer.parseInt(tstrs[0]) * 60 * 60 + Integer.parseInt(tstrs[1]) * 60 + Integer.parseInt(tstrs[2]);
			} else if (tstrs.length == 2) {
				offset = Integer.parseInt(tstrs[0]) * 60 * 60 + Integer.parseInt(tstrs[1]) * 60;
			}
			result = offset * 1000;
		} catch (Exception e) {
			// error : result = -1;
		}
		return result;
	}

	private void parseTZ(String tz, String dst) {
		int idx = tz.length() - 7 - 1;
	}

	private void parseDSTtime(String dst) {
		String[] tms = dst.split(",");

		String[] start = tms[0].split("\\/");
		String[] end = tms[1].split("\\/");
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(start[0].substring(2)));
		c.add(Calendar.MILLISECOND, str2ms(start[1]));
		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);
		c.get(Calendar.MILLISECOND);
		c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(end[0].substring(2)));
		c.add(Calendar.HOUR, Integer.parseInt(end[1].substring(2)));

		c.get(Calendar.MONTH);
		c.get(Calendar.DAY_OF_MONTH);
		c.get(Calendar.MILLISECOND);
	}

	/**
	 * Each data entry is "year,name+offset" or "year,name+offset,dstname+offset,start,end". A
	 * missing or non-numeric tz_idx or count, or a bad year, throws a NumberFormatException out of
	 * the constructor; only UnsupportedEncodingException is caught per entry.
	 */
	@SuppressWarnings("deprecation")
	private void parseDst(Map<String, String> strmap) {
		tzIdx = Integer.parseInt(strmap.get("tz_idx"));
		tzName = strmap.get("tz_name");
		count = Integer.parseInt(strmap.get("count"));

		Iterator<String> ii = strmap.keySet().iterator();
		if (count != 0) {
			while (ii.hasNext()) {
				String key = ii.next();
				if (key.startsWith("data") == false)
					continue;

				try {
					String data = URLDecoder.decode(strmap.get(key), "UTF-8");
					boolean dst = false;
					String[] tzval = data.split(",");

					int year = Integer.parseInt(tzval[0]);
					MySimpleTimeZone sdz;
					if (tzval.length == 5) {
						// DST
						int idx = 0;

						// the last 8 characters hold the offset, preceded by its sign
						idx = tzval[1].length() - 7 - 1;
						// The last 8 characters are the offset and the character before them is
						// its sign. '-' keeps the value positive and any other sign negates it:
						// "XYZ-09:00:00" gives idx 4, sign '-', offset 32,400,000 and the name
						// "XYZ".
						dst = tzval[1].charAt(idx - 1) == '-' ? true : false;
						int offset1 = str2ms(tzval[1].substring(idx));
						offset1 = dst ? offset1 : -offset1;

						int idx2 = tzval[2].length() - 7 - 1;
						dst = tzval[2].charAt(idx2 - 1) == '-' ? true : false;
						int offset2 = str2ms(tzval[2].substring(idx2));
						offset2 = dst ? offset2 : -offset2;

						// The difference between the second and the first offset is used as the
						// daylight saving amount.
						int dstSavings = offset2 - offset1;
						// Overwrites the tz_name value, so after parsing, tzName holds the name of
						// the last entry processed.
						tzName = tzval[1].substring(0, idx - 1);

						String[] start = tzval[3].split("\\/");
						String[] end = tzval[4].split("\\/");
						Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
						c.set(Calendar.YEAR, year);
						// The first two characters are skipped and the rest is a day of the year.
						// The GMT calendar with the year set turns it into a 0-based month and a
						// day of the month: day 60 of 2012 gives month 1, day 29.
						c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(start[0].substring(2)));
						int startDayOfWeek = 0;
						int startTime = str2ms(start[1]);

						int startMonth = c.get(Calendar.MONTH);
						int startDay = c.get(Calendar.DAY_OF_MONTH);

						c.set(Calendar.DAY_OF_YEAR, Integer.parseInt(end[0].substring(2)));
						int endDayOfWeek = 0;
						int endTime = str2ms(end[1]);

						int endDay = c.get(Calendar.DAY_OF_MONTH);
						int endMonth = c.get(Calendar.MONTH);

						sdz = new MySimpleTimeZone(year, offset1, tzName, startMonth, startDay, startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime, dstSavings);
					} else {
						int idx = 0;

						idx = tzval[1].length() - 7 - 1;
						dst = tzval[1].charAt(idx - 1) == '-' ? true : false;
						int offset1 = str2ms(tzval[1].substring(idx));
						offset1 = dst ? offset1 : -offset1;

						tzName = tzval[1].substring(0, idx - 1);
						sdz = new MySimpleTimeZone(year, offset1, tzName);
					}
					tzarr.add(sdz);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private int getoffsetFromName(String name) {
		String[] zones = name.split(" ");
		if (zones.length == 2) {
			boolean negative = (zones[0].charAt(3) == '-') ? true : false;
			int offset = str2ms(zones[0].substring(4));
			offset = negative ? offset : -offset;
			return offset;
		}
		return 0;
	}

	/**
	 * Only an exact year match is returned; when count is non-zero and no entry has that year, the
	 * result is null.
	 */
	public MySimpleTimeZone getTimezoneByYear(int yeartime) {
		MySimpleTimeZone zone = null;

		if (count == 0) {
			zone = new MySimpleTimeZone(0, 0, tzName);
		} else {
			Iterator<MySimpleTimeZone> ii = tzarr.iterator();
			while (ii.hasNext()) {
				zone = ii.next();
				if (zone.getYear() == yeartime)
					return zone;
			}
			zone = null;
		}

		return zone;
	}

	/**
	 * Takes the year of the instant in GMT and returns the entry for that year if there is one.
	 */
	public MySimpleTimeZone getTimezone(long calendarTime) {
		MySimpleTimeZone zone = null;
		if (count == 0) {
			zone = new MySimpleTimeZone(0, 0, this.tzName);
		} else {

			Iterator<MySimpleTimeZone> ii = tzarr.iterator();
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(calendarTime);
			int year = cal.get(Calendar.YEAR);
			MySimpleTimeZone nearest = null;

			while (ii.hasNext()) {
				zone = ii.next();
				if (zone.getYear() == year)
					return zone;
				// The strict < keeps the earlier entry on a tie: with entries 2010 and then 2014,
				// a query for 2012 gets 2010.
				if (nearest == null || Math.abs(zone.getYear() - year) < Math.abs(nearest.getYear() - year))
					nearest = zone;
			}
			// a year without a data entry takes the zone of the nearest year that has one
			zone = nearest;
		}

		return zone;
	}

	/**
	 * Calendar.getInstance accepts tz because MySimpleTimeZone is a TimeZone; the returned
	 * calendar shows the instant in the zone chosen for its year.
	 */
	public Calendar getCalendar(long time) {
		MySimpleTimeZone tz = getTimezone(time);
		Date objDate = new Date(time);

		// 서머타임인지 여부판단
		if (tz.inDaylightTime(objDate)) {
			// getDSTSavings: 서머타임이 적용되는 기간이라면 적용되는 millisecond
			long savings = tz.getDSTSavings();
		}

		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(time);

		return c;
	}

	/**
	 * Sets hour, minute and second to zero in the zone chosen for the instant's year, giving that
	 * local day's midnight.
	 */
	private long getStartofDay(long time) {
		MySimpleTimeZone tz = getTimezone(time);
		Calendar c = Calendar.getInstance(tz);
		c.setTimeInMillis(time);

		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		return c.getTimeInMillis();
	}

	/**
	 * True when the daylight-saving status differs between local midnight and 86,400,000 ms (24
	 * hours) later, meaning a transition falls within that span.
	 */
	public boolean isDateAmongDST(long time) {
		boolean value = false;
		MySimpleTimeZone tz = getTimezone(time);
		long t = getStartofDay(time);

		Date d1 = new Date(t);
		Date d2 = new Date(86400000 + t);

		value = (tz.inDaylightTime(d1) != tz.inDaylightTime(d2)) ? true : false;
		return value;
	}
}
