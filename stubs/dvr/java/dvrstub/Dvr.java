package dvrstub;

import java.io.IOException;

/**
 * Stand-in for a DVR video recorder (a device that can't be had here), on loopback: one
 * DvrState answered by its HTTP side and its RTSP side.
 *
 * Run: java -cp target/test-classes dvrstub.Dvr --http 8080 --rtsp 8554
 * Tests: Dvr.start() (free ports).
 */
public class Dvr {
	public final DvrState state;
	public final HttpServer http;
	public RtspServer rtsp;

	Dvr(DvrState state, HttpServer http) {
		this.state = state;
		this.http = http;
	}

	public int httpPort() {
		return http.getPort();
	}

	/** A recorder with the default state on free ports. */
	public static Dvr start() throws IOException {
		return start(new DvrState(), 0, 0);
	}

	/** Starts both sides on 127.0.0.1 (port 0: a free one); info.js names the RTSP port. */
	public static Dvr start(DvrState state, int httpPort, int rtspPort) throws IOException {
		RtspServer rtsp = new RtspServer(state);
		rtsp.start(rtspPort);
		state.rtspPort = rtsp.getPort();
		HttpServer http = new HttpServer(state, httpPort);
		Dvr dvr = new Dvr(state, http);
		dvr.rtsp = rtsp;
		return dvr;
	}

	public void stop() throws IOException {
		http.stop();
		rtsp.stop();
	}

	public static void main(String[] args) throws Exception {
		int httpPort = 8080, rtspPort = 8554;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--http"))
				httpPort = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--rtsp"))
				rtspPort = Integer.parseInt(args[i + 1]);
		}
		Dvr dvr = start(new DvrState(), httpPort, rtspPort);
		System.out.println("DVR stand-in: http://127.0.0.1:" + dvr.httpPort() + "/ rtsp port " + dvr.state.rtspPort
				+ "; users admin/1234, user/1111");
		Thread.currentThread().join();
	}
}
