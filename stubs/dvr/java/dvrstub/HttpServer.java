/*
 * Serves a recorder's HTTP side from a DvrState on loopback, with one thread and one request per
 * connection.
 */
package dvrstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a DVR video recorder (a device that can't be had here): its HTTP side, on
 * loopback. Every request needs a user of DvrState (Basic, or Digest after a 401 challenge);
 * each reply is computed from the state and the request: the cgi API as key=value lines,
 * info/info.js, and two small setup pages. One request a connection.
 */
public class HttpServer {
	static final String REALM = "DVR";
	static final String API = "/cgi-bin/webra_fcgi.fcgi";
	static final String[] PERMS = { "arch", "ptz", "remote", "setup", "search" };

	final DvrState state;
	final ServerSocket server;
	final Set<String> nonces = Collections.synchronizedSet(new HashSet<String>());
	final SecureRandom random = new SecureRandom();

	/** Listens on 127.0.0.1:port (0: a free port) and serves until stop(). */
	public HttpServer(DvrState state, int port) throws IOException {
		this.state = state;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "dvr-http");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	void acceptLoop() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "dvr-http-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	void serve(Socket s) {
		try {
			s.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty())
				return;
			String[] rl = requestLine.split(" ");
			String method = rl[0], target = rl.length > 1 ? rl[1] : "/";
			Map<String, String> headers = new HashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int c = line.indexOf(':');
				if (c > 0)
					headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
			}
			byte[] body = new byte[0];
			// The body is read only by Content-Length; a chunked request body is not decoded, so
			// its form fields are lost, unlike an HTTP/1.1 server, which must accept chunked
			// bodies.
			if (headers.containsKey("content-length")) {
				body = new byte[Integer.parseInt(headers.get("content-length"))];
				int n = 0;
				while (n < body.length) {
					int r = in.read(body, n, body.length - n);
					if (r < 0)
						break;
					n += r;
				}
			}
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			Map<String, String> params = new LinkedHashMap<String, String>();
			if (q >= 0)
				parseForm(target.substring(q + 1), params);
			parseForm(new String(body, StandardCharsets.UTF_8), params);

			OutputStream out = s.getOutputStream();
			DvrState.User user = authenticate(method, target, headers.get("authorization"));
			if (user == null) {
				String nonce = newNonce();
				reply(out, 401, "Unauthorized", "text/plain",
						"WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", "401 Unauthorized\r\n");
				return;
			}
			if (path.equals(API))
				reply(out, 200, "OK", "text/plain", "", api(user, params));
			else if (path.equals("/info/info.js"))
				reply(out, 200, "OK", "application/javascript", "", infoJs());
			else if (path.equals("/html/setup_cam_cam.htm") || path.equals("/html/setup_cam_title.htm"))
				reply(out, 200, "OK", "text/html", "", setupPage(path.endsWith("title.htm")));
			else
				reply(out, 404, "Not Found", "text/plain", "", "404 Not Found\r\n");
		} catch (Exception e) {
			System.err.println("dvr-http: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	static void parseForm(String form, Map<String, String> params) throws IOException {
		for (String kv : form.split("&")) {
			if (kv.isEmpty())
				continue;
			int e = kv.indexOf('=');
			String k = e < 0 ? kv : kv.substring(0, e), v = e < 0 ? "" : kv.substring(e + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	static void reply(OutputStream out, int code, String text, String type, String extraHeaders, String body)
			throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.1 " + code + " " + text + "\r\n" + extraHeaders + "Content-Type: " + type
				+ "; charset=utf-8\r\nContent-Length: " + b.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(b);
		out.flush();
	}

	String newNonce() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		String nonce = hex(b);
		nonces.add(nonce);
		return nonce;
	}

	/** The user that the Authorization header proves for this request target, or null. */
	DvrState.User authenticate(String method, String target, String auth) {
		if (auth == null)
			return null;
		if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int c = up.indexOf(':');
			return c < 0 ? null : state.check(up.substring(0, c), up.substring(c + 1));
		}
		if (!auth.regionMatches(true, 0, "Digest ", 0, 7))
			return null;
		Map<String, String> p = new HashMap<String, String>();
		Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(auth.substring(7));
		while (m.find())
			p.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2) != null ? m.group(2) : m.group(3));
		DvrState.User u = state.users.get(p.get("username"));
		if (u == null || !nonces.contains(p.get("nonce")) || !REALM.equals(p.get("realm")) || !target.equals(p.get("uri")))
			return null;
		String ha1 = md5(u.name + ":" + REALM + ":" + u.password);
		String ha2 = md5(method + ":" + p.get("uri"));
		String expected = p.get("qop") != null
				? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
				: md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
		return expected.equalsIgnoreCase(p.get("response")) ? u : null;
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	boolean isAdmin(DvrState.User u) {
		return u.group.equals("ADMIN");
	}

	/** A permission of a group: on when a user of that group has it. */
	int groupFlag(String group, String perm) {
		for (DvrState.User u : state.users.values()) {
			if (!u.group.equals(group))
				continue;
			boolean on = perm.equals("arch") ? u.archive : perm.equals("ptz") ? u.ptz : perm.equals("remote") ? u.remote
					: perm.equals("setup") ? u.setup : u.search;
			if (on)
				return 1;
		}
		return 0;
	}

	void authority(StringBuilder r, DvrState.User u) {
		r.append("login_usr=").append(u.name).append("\r\n");
		r.append("login_group=").append(u.group).append("\r\n");
		for (String perm : PERMS) {
			r.append(perm).append("man=").append(groupFlag("MANAGER", perm)).append("\r\n");
			r.append(perm).append("usr=").append(groupFlag("USER", perm)).append("\r\n");
		}
	}

	static String code(int c) {
		return "return_code=0x0000000" + c + "\r\n";
	}

	String api(DvrState.User u, Map<String, String> p) throws IOException {
		String api = p.get("api");
		StringBuilder r = new StringBuilder();
		if ("get_live.live.status".equals(api)) {
			r.append(code(0));
			authority(r, u);
			r.append("act_vloss=").append(new String(state.vloss, 0, state.channels)).append("\r\n");
			r.append("sysdb_cam_title=").append(state.sysdbCamTitle).append("\r\n");
			r.append("sysdb_covert=").append(state.sysdbCovert).append("\r\n");
			r.append("sysdb_tzone=").append(state.sysdbTzone).append("\r\n");
			r.append("curr_gmttime=").append(state.now()).append("\r\n");
		} else if ("get_setup.userauthority".equals(api)) {
			r.append(code(0));
			authority(r, u);
		} else if ("get_setup.system".equals(api)) {
			r.append(code(0)).append("macaddr=").append(state.macAddress).append("\r\n");
		} else if ("get_setup.timezone".equals(api)) {
			timeZone(r);
		} else if ("set_live.live.ptz".equals(api)) {
			int ch = toInt(p.get("channel"), -1);
			if (!isAdmin(u) && !u.ptz)
				r.append(code(4));
			else if (ch < 0 || ch >= state.channels || toInt(p.get("cmd"), -1) < 0)
				r.append(code(3));
			else {
				String cmd = "channel=" + ch + " cmd=" + p.get("cmd") + " param1=" + p.get("param1") + " param2="
						+ p.get("param2") + " user=" + u.name;
				state.ptzCommands.add(cmd);
				System.out.println("dvr ptz: " + cmd);
				r.append(code(0));
			}
		} else if ("search.eventlog".equals(api)) {
			if (!isAdmin(u) && !u.search)
				r.append(code(4));
			else
				eventLog(r, p);
		} else if ("search.timeline".equals(api)) {
			int res = toInt(p.get("resolution"), 0), count = toInt(p.get("count"), 0);
			if (!isAdmin(u) && !u.search)
				r.append(code(4));
			else if (res <= 0 || count <= 0 || p.get("start_time") == null)
				r.append(code(3));
			else
				timeline(r, Long.parseLong(p.get("start_time")), res, count, "1".equals(p.get("split_channel")));
		} else {
			r.append(code(3));
		}
		return r.toString();
	}

	static int toInt(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return dflt;
		}
	}

	/** POSIX offset text: "+05:00:00" is five hours west of GMT. */
	static String posix(int hoursEast) {
		return (hoursEast > 0 ? "-" : "+") + String.format("%02d:00:00", Math.abs(hoursEast));
	}

	void timeZone(StringBuilder r) throws IOException {
		int h = state.tzHours();
		r.append(code(0));
		r.append("tz_idx=").append(state.timeZoneIndex).append("\r\n");
		r.append("tz_name=").append(String.format("GMT%s%02d:00", h < 0 ? "-" : "+", Math.abs(h))).append("\r\n");
		r.append("count=").append(2037 - 2000 + 1).append("\r\n");
		for (int year = 2000; year <= 2037; year++) {
			String data = year + ",STD" + posix(h);
			if (state.dst)
				data += ",DST" + posix(h + 1) + String.format(",JD%d/02:00:00,JD%d/03:00:00",
						DvrState.lastSunday(year, 2), DvrState.lastSunday(year, 9));
			r.append("data").append(year - 2000).append('=').append(URLEncoder.encode(data, "UTF-8")).append("\r\n");
		}
	}

	void eventLog(StringBuilder r, Map<String, String> p) throws IOException {
		Set<Integer> types = new HashSet<Integer>();
		if ("1".equals(p.get("alarmvent")) || "1".equals(p.get("alarmevent")))
			types.add(14);
		if ("1".equals(p.get("motionevent")))
			types.add(15);
		if ("1".equals(p.get("recordevent")))
			Collections.addAll(types, 23, 24);
		if ("1".equals(p.get("setupevent")))
			Collections.addAll(types, 12, 13);
		if ("1".equals(p.get("smartevent")))
			Collections.addAll(types, 19, 20, 21, 22);
		if ("1".equals(p.get("systemevent")))
			for (int t = 0; t <= 11; t++)
				types.add(t);
		if ("1".equals(p.get("vlossevent")))
			types.add(17);
		if (p.get("start_time") == null || p.get("end_time") == null) {
			r.append(code(3));
			return;
		}
		List<DvrState.Event> log = state.events(Long.parseLong(p.get("start_time")), Long.parseLong(p.get("end_time")));
		if ("1".equals(p.get("logsort")))
			Collections.reverse(log);
		r.append(code(0));
		StringBuilder items = new StringBuilder();
		int n = 0;
		for (DvrState.Event e : log) {
			if (!types.contains(e.type))
				continue;
			items.append("date").append(n).append('=').append(e.time).append("\r\n");
			items.append("log").append(n).append('=').append(URLEncoder.encode(e.record(), "UTF-8")).append("\r\n");
			n++;
		}
		r.append("result_count=").append(n).append("\r\n").append(items);
	}

	void timeline(StringBuilder r, long start, int res, int count, boolean split) {
		long now = state.now();
		int step = Math.min(res, 60);
		StringBuilder rt = new StringBuilder();
		for (int ch = 0; ch < (split ? state.channels : 1); ch++) {
			for (int k = 0; k < count; k++) {
				boolean rec = false;
				for (long t = start + (long) k * res; !rec && t < start + (long) (k + 1) * res && t <= now; t += step)
					for (int c = split ? ch : 0; !rec && c < (split ? ch + 1 : state.channels); c++)
						rec = state.recorded(c, t);
				rt.append(rec ? '1' : '0');
			}
		}
		r.append(code(0)).append("RTRes=").append(rt).append("\r\n");
	}

	String infoJs() {
		StringBuilder r = new StringBuilder();
		info(r, "INFO_MODEL", state.model);
		info(r, "INFO_VENDOR", state.vendor);
		info(r, "INFO_DVRREADY", 1);
		info(r, "INFO_DVRSTATUS", 0);
		info(r, "INFO_DVRCHANNEL", state.channels);
		info(r, "INFO_DISCONNECTRESON", 0);
		info(r, "INFO_LANGUAGE", "ENGLISH");
		info(r, "INFO_TIMEZONE", state.timeZoneIndex);
		info(r, "INFO_DATEFORMAT", state.dateFormat);
		info(r, "INFO_TIMEFORMAT", state.timeFormat);
		info(r, "INFO_DST", state.dst ? 1 : 0);
		info(r, "INFO_CAMTYPE", "NTSC");
		info(r, "INFO_RTSPPORT", state.rtspPort);
		for (int i = 0; i < state.channels; i++) {
			info(r, "INFO_COVERTCH[" + i + "]", state.covert[i]);
			info(r, "INFO_CAMTITLE[" + i + "]", state.titles[i]);
		}
		info(r, "INFO_CAMTITLE_ON", 1);
		info(r, "INFO_EVENTICON_ON", 1);
		info(r, "INFO_EXISTDISK", 1);
		return r.toString();
	}

	static void info(StringBuilder r, String key, Object value) {
		r.append(key).append("=\"").append(value).append("\";\r\n");
	}

	String setupPage(boolean titles) {
		StringBuilder r = new StringBuilder("<html><head><title>").append(titles ? "Camera Title" : "Camera Setup")
				.append("</title></head><body><h3>").append(state.model).append(titles ? " - Camera Title" : " - Camera")
				.append("</h3><table>");
		for (int i = 0; i < state.channels; i++) {
			r.append("<tr><td>CH").append(i + 1).append("</td><td>").append(state.titles[i]).append("</td>");
			if (!titles)
				r.append("<td>").append(state.covert[i] == 1 ? "covert" : "visible").append("</td><td>")
						.append(state.vloss[i] == '1' ? "video loss" : "signal").append("</td>");
			r.append("</tr>");
		}
		return r.append("</table></body></html>").toString();
	}
}
