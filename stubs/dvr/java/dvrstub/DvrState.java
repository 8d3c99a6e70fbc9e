package dvrstub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a DVR video recorder (a device that can't be had here): the state that its HTTP and
 * RTSP sides answer from. Users, channels, recording times, an event log around its clock, the PTZ
 * commands it received, and its time zone.
 */
public class DvrState {
	public static class User {
		public final String name, password, group;
		public final boolean remote, archive, ptz, search, setup;

		public User(String name, String password, String group, boolean remote, boolean archive, boolean ptz,
				boolean search, boolean setup) {
			this.name = name;
			this.password = password;
			this.group = group;
			this.remote = remote;
			this.archive = archive;
			this.ptz = ptz;
			this.search = search;
			this.setup = setup;
		}
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public int channels = 4;
	public final String[] titles;
	/** '0' signal, '1' video loss, a char a channel. */
	public final char[] vloss;
	/** 1 where the channel is covert (hidden from non-administrators). */
	public final int[] covert;
	/** Index into the app's GMT_TIME table (12 is GMT+00:00). */
	public int timeZoneIndex = 12;
	public final List<String> ptzCommands = Collections.synchronizedList(new ArrayList<String>());
	/** Summer time (last Sunday of March 02:00 to last Sunday of October 03:00, one hour). */
	public boolean dst = false;
	/** RTSP port that info.js names. */
	public int rtspPort = 554;
	public String model = "NVS_0400", vendor = "STANDIN", macAddress = "00:1C:2D:3E:4F:50";
	/** info.js date format (0 yyyy/mm/dd, 1 mm/dd/yyyy, 2 dd/mm/yyyy) and time format (0 24h, 1 12h). */
	public int dateFormat = 0, timeFormat = 0;
	/** Change counters of the camera titles, covert flags and time zone (live status sysdb_*). */
	public long sysdbCamTitle = 1, sysdbCovert = 1, sysdbTzone = 1;
	/** Days before the clock that the event log reaches back. */
	public int logDays = 7;

	public DvrState() {
		users.put("admin", new User("admin", "1234", "ADMIN", true, true, true, true, true));
		users.put("user", new User("user", "1111", "USER", true, false, false, false, false));
		titles = new String[channels];
		vloss = new char[channels];
		covert = new int[channels];
		for (int i = 0; i < channels; i++) {
			titles[i] = "CAM" + (i + 1);
			vloss[i] = '0';
		}
	}

	/** The recorder's clock, seconds since the epoch (GMT). */
	public long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Whether channel ch (0-based) recorded at time t (seconds): every channel records all day,
	 * except for the first (10 * (ch + 1)) minutes of each hour.
	 */
	public boolean recorded(int ch, long t) {
		if (ch < 0 || ch >= channels)
			return false;
		return (t % 3600) >= 600L * (ch + 1);
	}

	/** One event-log record: the four fields that the app's LogMapper reads. */
	public static class Event {
		public final long time;
		public final int type;
		public final String param1, param2, who;

		Event(long time, int type, int param1, String param2, String who) {
			this.time = time;
			this.type = type;
			this.param1 = Integer.toString(param1);
			this.param2 = param2;
			this.who = who;
		}

		public String record() {
			return type + "," + param1 + "," + param2 + "," + who;
		}
	}

	/**
	 * The event log from..to (seconds, both included), oldest first, within the last logDays
	 * days of the clock. Each hour: recording off at the full hour and on again when recorded()
	 * says so, a motion on/off on one channel, a sensor on/off on another; every 3 hours a remote
	 * log on/off, every 6 a video loss and return, every 12 a setup change, daily a disk warning.
	 */
	public List<Event> events(long from, long to) {
		List<Event> log = new ArrayList<Event>();
		long now = now();
		long lo = Math.max(from, now - logDays * 86400L), hi = Math.min(to, now);
		for (long h = Math.floorDiv(lo, 3600L) * 3600; h <= hi; h += 3600) {
			int hour = (int) (h / 3600);
			List<Event> hourLog = new ArrayList<Event>();
			for (int ch = 0; ch < channels; ch++) {
				hourLog.add(new Event(h, 24, ch, "0", "system"));
				hourLog.add(new Event(h + 600L * (ch + 1), 23, ch, "0", "system"));
			}
			int mch = hour % channels;
			hourLog.add(new Event(h + 600L * (mch + 1) + 120, 15, mch, "1", "system"));
			hourLog.add(new Event(h + 600L * (mch + 1) + 180, 15, mch, "0", "system"));
			int sch = (hour + 1) % channels;
			hourLog.add(new Event(h + 1500, 14, sch, "1", "system"));
			hourLog.add(new Event(h + 1530, 14, sch, "0", "system"));
			if (hour % 3 == 0) {
				hourLog.add(new Event(h + 2400, 10, 0, "0", "admin"));
				hourLog.add(new Event(h + 2460, 11, 0, "0", "admin"));
			}
			if (hour % 6 == 0) {
				int vch = (hour / 6) % channels;
				hourLog.add(new Event(h + 900, 17, vch, "1", "system"));
				hourLog.add(new Event(h + 960, 17, vch, "0", "system"));
			}
			if (hour % 12 == 0)
				hourLog.add(new Event(h + 2700, 13, 0, "1", "admin"));
			else if (hour % 12 == 6)
				hourLog.add(new Event(h + 2700, 12, 0, "0", "admin"));
			if (hour % 24 == 3)
				hourLog.add(new Event(h + 300, 19, 0, "0", "system"));
			for (Event e : hourLog)
				if (e.time >= lo && e.time <= hi)
					log.add(e);
		}
		Collections.sort(log, new java.util.Comparator<Event>() {
			public int compare(Event a, Event b) {
				return Long.compare(a.time, b.time);
			}
		});
		return log;
	}

	/** Hours east of GMT of the time zone (index 12 is GMT+00:00). */
	public int tzHours() {
		return timeZoneIndex - 12;
	}

	/** Day of the year (1..366) of the last Sunday of a month (0-based) in a year. */
	static int lastSunday(int year, int month) {
		java.util.GregorianCalendar c = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(year, month + 1, 1);
		do
			c.add(java.util.Calendar.DAY_OF_MONTH, -1);
		while (c.get(java.util.Calendar.DAY_OF_WEEK) != java.util.Calendar.SUNDAY);
		return c.get(java.util.Calendar.DAY_OF_YEAR);
	}

	public User check(String name, String password) {
		User u = users.get(name);
		return u != null && u.password.equals(password) ? u : null;
	}
}
