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

	public User check(String name, String password) {
		User u = users.get(name);
		return u != null && u.password.equals(password) ? u : null;
	}
}
