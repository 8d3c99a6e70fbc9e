package dvrstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the RTSP side of a DVR video recorder (a device that can't be had here). RTSP over
 * TCP on loopback: OPTIONS; DESCRIBE and SETUP behind Digest; PLAY of live channels (by channel
 * mask) or of recordings (start time, direction, speed); PAUSE; TEARDOWN. Frames go interleaved on
 * the same socket in the codec stand-in's form (stubs/native/itxcodec.c): raw RGB_565 pictures of
 * 352x240, a colour a channel and a white bar at the bottom that moves with the time stamp.
 * Every request line is printed and kept in {@link #requests}.
 */
public class RtspServer {
	public static final String REALM = "DVR";
	public static final int WIDTH = 352, HEIGHT = 240;
	/** Height of the time bar strip at the bottom; the bar is 8 pixels wide, one step a second. */
	public static final int BAR_HEIGHT = 24;
	/** RGB_565 colour of each channel (channel id modulo 16). */
	public static final int[] COLOURS = { 0xF800, 0x07E0, 0x001F, 0xFFE0, 0x07FF, 0xF81F, 0xFC00, 0x801F,
			0x8400, 0x0410, 0x8010, 0x4208, 0xC618, 0x0400, 0x8000, 0x0010 };
	/** Frames go out five a second a channel. */
	static final int FRAME_INTERVAL_MS = 200;
	static final int FRAME_RATE = 5;
	/** Picture bytes in one interleaved packet at most. */
	static final int MAX_CHUNK = 16000;

	private final DvrState state;
	private ServerSocket server;
	private final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Random random = new Random();

	public RtspServer(DvrState state) {
		this.state = state;
	}

	/** Listens on loopback at the port (0: a free one) and serves each connection on its own thread. */
	public void start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Connection c = new Connection(server.accept());
						connections.add(c);
						Thread ct = new Thread(c, "dvr-rtsp-conn");
						ct.setDaemon(true);
						ct.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "dvr-rtsp");
		t.setDaemon(true);
		t.start();
		System.out.println("DVR stand-in RTSP on port " + getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Connection c : connections.toArray(new Connection[0]))
			c.close();
	}

	/** The picture of a channel at a time: its colour, and the bar at (seconds % 44) * 8. */
	static byte[] picture(int ch, long seconds) {
		byte[] px = new byte[WIDTH * HEIGHT * 2];
		int colour = COLOURS[ch % COLOURS.length];
		int barX = (int) (seconds % (WIDTH / 8)) * 8;
		for (int y = 0, i = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++, i += 2) {
				int c = y >= HEIGHT - BAR_HEIGHT && x >= barX && x < barX + 8 ? 0xFFFF : colour;
				px[i] = (byte) c;
				px[i + 1] = (byte) (c >> 8);
			}
		}
		return px;
	}

	private static final Pattern PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private static String query(String uri, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "=([^&/ ]*)").matcher(uri);
		return m.find() ? m.group(1) : null;
	}

	/** One client connection: its nonce, its session and its stream. */
	class Connection implements Runnable {
		private final Socket socket;
		private OutputStream out;
		private final String nonce = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		private String session;
		private Streamer streamer;
		private final int[] seq = new int[256];

		Connection(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				InputStream in = socket.getInputStream();
				out = socket.getOutputStream();
				while (true) {
					String line = HttpServer.readLine(in);
					if (line == null)
						break;
					if (line.length() == 0)
						continue;
					Map<String, String> h = new HashMap<String, String>();
					String l;
					while ((l = HttpServer.readLine(in)) != null && l.length() > 0) {
						int colon = l.indexOf(':');
						if (colon > 0)
							h.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
					}
					if (h.containsKey("content-length")) {
						for (int n = Integer.parseInt(h.get("content-length")); n > 0; n--)
							in.read();
					}
					System.out.println("RTSP " + line);
					requests.add(line);
					if (!handle(line, h))
						break;
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		/** Answers one request; false when the connection ends. */
		private boolean handle(String line, Map<String, String> h) throws IOException {
			String[] parts = line.split(" ");
			String method = parts[0];
			String uri = parts.length > 1 ? parts[1] : "";
			String cseq = h.containsKey("cseq") ? h.get("cseq") : "0";
			if (method.equals("OPTIONS")) {
				reply(200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n", null);
			} else if (method.equals("DESCRIBE") || method.equals("SETUP")) {
				if (authorized(method, h.get("authorization")) == null) {
					reply(401, "Unauthorized", cseq,
							"WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n", null);
				} else if (method.equals("DESCRIBE")) {
					String sdp = "v=0\r\no=- " + nonce + " 1 IN IP4 127.0.0.1\r\ns=" + REALM + "\r\nt=0 0\r\n"
							+ "a=x-channels:" + state.channels + "\r\nm=video 0 RTP/AVP 96\r\n"
							+ "a=rtpmap:96 ITX/90000\r\na=control:track0\r\n";
					reply(200, "OK", cseq, "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n", sdp);
				} else {
					if (session == null)
						session = Integer.toString(10000000 + random.nextInt(90000000));
					reply(200, "OK", cseq, "Session: " + session + ";timeout=60\r\n"
							+ "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", null);
				}
			} else if (method.equals("PLAY") || method.equals("PAUSE") || method.equals("TEARDOWN")) {
				String s = h.get("session");
				if (session == null || s == null || !session.equals(s.split(";")[0].trim())) {
					reply(454, "Session Not Found", cseq, "", null);
					return true;
				}
				stopStream();
				if (method.equals("TEARDOWN")) {
					reply(200, "OK", cseq, "Session: " + session + "\r\n", null);
					return false;
				}
				reply(200, "OK", cseq, "Session: " + session + "\r\n", null);
				if (method.equals("PLAY"))
					startStream(uri);
			} else {
				reply(501, "Not Implemented", cseq, "", null);
			}
			return true;
		}

		/** The user whose Digest response matches this connection's nonce, or null. */
		private DvrState.User authorized(String method, String auth) {
			if (auth == null || !auth.startsWith("Digest "))
				return null;
			Map<String, String> p = new HashMap<String, String>();
			Matcher m = PARAM.matcher(auth);
			while (m.find())
				p.put(m.group(1), m.group(2));
			DvrState.User u = state.users.get(p.get("username"));
			if (u == null || !REALM.equals(p.get("realm")) || !nonce.equals(p.get("nonce")) || p.get("uri") == null)
				return null;
			String expected = HttpServer.md5(HttpServer.md5(u.name + ":" + REALM + ":" + u.password) + ":" + nonce + ":"
					+ HttpServer.md5(method + ":" + p.get("uri")));
			return expected.equals(p.get("response")) ? u : null;
		}

		private void startStream(String uri) {
			boolean playback = uri.contains("/playback");
			String mask = query(uri, playback ? "Pb_video_channel_mask" : "Live_video_channel_mask");
			streamer = new Streamer(mask == null ? 0 : Long.parseLong(mask.replaceFirst("^0[xX]", ""), 16));
			if (playback) {
				long start = Long.parseLong(query(uri, "Pb_start_time"));
				long end = Long.parseLong(query(uri, "Pb_end_time"));
				streamer.playback = true;
				streamer.forward = !"Backward".equals(query(uri, "Pb_direction"));
				streamer.speed = Math.max(1, Integer.parseInt(query(uri, "Pb_speed").replaceAll("\\D", "")));
				streamer.start = start;
				streamer.end = end;
				streamer.timeMs = (streamer.forward || end == 0 ? start : end) * 1000;
			}
			streamer.start();
		}

		private void stopStream() {
			Streamer s = streamer;
			streamer = null;
			if (s != null) {
				s.on = false;
				s.interrupt();
				try {
					s.join(5000);
				} catch (InterruptedException e) {
				}
			}
		}

		private void reply(int code, String text, String cseq, String headers, String body) throws IOException {
			StringBuilder sb = new StringBuilder();
			sb.append("RTSP/1.0 ").append(code).append(' ').append(text).append("\r\n");
			sb.append("CSeq: ").append(cseq).append("\r\n").append(headers);
			byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
			if (body != null)
				sb.append("Content-Length: ").append(b.length).append("\r\n");
			sb.append("\r\n");
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			all.write(sb.toString().getBytes("UTF-8"));
			all.write(b);
			write(all.toByteArray());
		}

		/** Each write is one whole reply or one whole packet. */
		private void write(byte[] b) throws IOException {
			synchronized (this) {
				out.write(b);
				out.flush();
			}
		}

		/** Sends one frame of a channel in as many packets as it needs. */
		void sendFrame(int ch, long timeMs) throws IOException {
			long seconds = timeMs / 1000;
			int subsec = (int) (timeMs % 1000) / 5;
			byte[] pic = picture(ch, seconds);
			int sq = seq[ch] = (seq[ch] + 1) & 0xFFFF;
			long rtpTime = seconds * 90000 + (timeMs % 1000) * 90;
			for (int off = 0; off < pic.length;) {
				boolean first = off == 0;
				int n = Math.min(MAX_CHUNK, pic.length - off);
				boolean last = off + n == pic.length;
				int len = 12 + (first ? 24 : 0) + n;
				byte[] p = new byte[4 + len];
				p[0] = '$';
				p[1] = 0;
				p[2] = (byte) (len >> 8);
				p[3] = (byte) len;
				p[4] = (byte) 0x80;
				p[5] = (byte) ((last ? 0x80 : 0) | 96);
				p[6] = (byte) (sq >> 8);
				p[7] = (byte) sq;
				putBE(p, 8, rtpTime);
				putBE(p, 12, ch + 1);
				int at = 16;
				if (first) {
					p[at] = (byte) ch;
					p[at + 1] = 0; // codec
					putLE(p, at + 4, pic.length);
					p[at + 8] = 1; // key frame
					p[at + 9] = (byte) subsec;
					p[at + 10] = 1; // 352x240
					p[at + 11] = FRAME_RATE;
					putLE(p, at + 12, seconds);
					at += 24;
				}
				System.arraycopy(pic, off, p, at, n);
				write(p);
				off += n;
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
			stopStream();
			connections.remove(this);
		}

		/** Streams the masked channels until stopped. */
		class Streamer extends Thread {
			final long mask;
			volatile boolean on = true;
			boolean playback, forward = true;
			int speed = 1;
			long start, end, timeMs;

			Streamer(long mask) {
				super("dvr-rtsp-stream");
				setDaemon(true);
				this.mask = mask;
			}

			public void run() {
				try {
					while (on) {
						long t = playback ? timeMs : System.currentTimeMillis();
						if (playback && (forward ? end > 0 && t > end * 1000 : start > 0 && t < start * 1000))
							break;
						for (int ch = 0; ch < state.channels && on; ch++) {
							if ((mask & (1L << ch)) == 0)
								continue;
							if (playback ? !state.recorded(ch, t / 1000) : state.vloss[ch] == '1')
								continue;
							sendFrame(ch, t);
						}
						if (playback)
							timeMs += (forward ? 1 : -1) * (long) FRAME_INTERVAL_MS * speed;
						Thread.sleep(FRAME_INTERVAL_MS);
					}
				} catch (InterruptedException e) {
					// PAUSE, TEARDOWN or a new PLAY
				} catch (SocketException e) {
					// the client went away
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void putBE(byte[] p, int at, long v) {
		for (int i = 0; i < 4; i++)
			p[at + i] = (byte) (v >> (24 - 8 * i));
	}

	private static void putLE(byte[] p, int at, long v) {
		for (int i = 0; i < 4; i++)
			p[at + i] = (byte) (v >> (8 * i));
	}
}
