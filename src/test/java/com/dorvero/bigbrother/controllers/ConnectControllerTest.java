/*
 * Runs the controllers against the dvrstub HTTP recorder supplied by DvrHttpTestBase through dvr,
 * conn and host. It covers connection and authority checks, info.js filling ITX's statics, the
 * time-zone controller, event-log search and the recording timeline. It also checks when CHttpUtil
 * sends credentials. Tests change the recorder's DvrState before the request that reads it, then
 * compare what the controller parsed.
 */
package com.dorvero.bigbrother.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.dallaria.utils.CHttpUtil;
import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;
import dvrstub.DvrState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The controllers' requests (CHttpUtil, BaseController.getResponse) against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectControllerTest extends DvrHttpTestBase {
	/**
	 * JUnit builds a fresh test object per test, so each test gets its own controller on the
	 * Robolectric application.
	 */
	private final ConnectController ctrl = new ConnectController(RuntimeEnvironment.getApplication());

	@Test
	public void administratorConnectsAndInfoJsFillsItx() {
		// The recorder's arrays are 0-based: titles[1] is the second camera and comes back as
		// "Gate" in infoCamTitle[1].
		dvr.state.titles[1] = "Gate";
		dvr.state.covert[3] = 1;
		dvr.state.rtspPort = 10554;
		ITX.infoCamTitle = new String[4];

		assertEquals(ConnectController.SUCCESS_TO_CONNECT, ctrl.checkConnection(conn("admin", "1234"), ConnectController.SETUP_AUTHORITY));
		assertEquals("ADMIN", ITX.loginGroup);
		assertEquals(4, ITX.infoDVRChannel);
		assertEquals("NVS_0400", ITX.infoModel);
		assertEquals(10554, ITX.infoRTSPPort);
		assertEquals(12, ITX.infoTimeZone);
		assertEquals(Arrays.asList("CAM1", "Gate", "CAM3", "CAM4"), Arrays.asList(ITX.infoCamTitle));
		assertEquals(1, ITX.infoCovertCh[3]);
	}

	@Test
	public void limitedUserPassesByAuthority() {
		Connection user = conn("user", "1111");
		// The user account may view remotely but is refused PTZ and search; a refusal is
		// AUTHENTICATION_ERR, not a failure to connect.
		assertEquals(ConnectController.SUCCESS_TO_CONNECT, ctrl.checkConnection(user, ConnectController.REMOTE_AUTHORITY));
		assertEquals(ConnectController.AUTHENTICATION_ERR, ctrl.checkConnection(user, ConnectController.PTZ_AUTHORITY));
		assertEquals(ConnectController.AUTHENTICATION_ERR, ctrl.checkConnection(user, ConnectController.SEARCH_AUTHORITY));
		assertEquals(ConnectController.SUCCESS_TO_CONNECT, ctrl.checkPermission(user));
		assertEquals("USER", ITX.loginGroup);
		// Setup requests also work with the user's log-in: the system setup's macaddr equals the
		// recorder's.
		assertEquals(dvr.state.macAddress, new SetupController().getSystemSetup(host(), dvr.httpPort(), "user", "1111").get("macaddr"));

		// A wrong password gives FAIL_TO_CONNECT. The controller keeps the HTTP status in its
		// response message and loses its remote authority.
		assertEquals(ConnectController.FAIL_TO_CONNECT, ctrl.checkConnection(conn("user", "0000"), ConnectController.REMOTE_AUTHORITY));
		assertEquals("Response Messages : 401 - Unauthorized", ctrl.getResponseMsg());
		assertFalse(ctrl.hasAuthority(ConnectController.REMOTE_AUTHORITY));
	}

	@Test
	public void timeZoneControllerGivesTheRecordersTimeZone() {
		dvr.state.timeZoneIndex = 7; // GMT-05:00
		MyTimeZoneManager m = new TimezoneController().setTimeZone(conn("admin", "1234"));
		// Zone index 7 on the recorder is GMT-05:00, so the raw offset is -5 x 3 600 000 = -18 000
		// 000 ms.
		assertEquals(-5 * 3600000, m.getTimezone(System.currentTimeMillis()).getRawOffset());
	}

	private static CheckBox box(boolean checked) {
		CheckBox b = new CheckBox(RuntimeEnvironment.getApplication());
		b.setChecked(checked);
		return b;
	}

	/** "time type,param1,param2,who" of each record in the reply, in its order. */
	private static List<String> records(Map<String, String> map) throws Exception {
		// Success is return_code 0x00000000; records come as result_count pairs of dateN and
		// URL-encoded logN.
		assertEquals("0x00000000", map.get("return_code"));
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < Integer.parseInt(map.get("result_count")); i++)
			got.add(map.get("date" + i) + " " + URLDecoder.decode(map.get("log" + i), "UTF-8"));
		return got;
	}

	@Test
	public void eventLogSearchGivesTheRecordsOfTheCheckedKindsInThePeriod() throws Exception {
		long now = dvr.state.now();
		Calendar from = Calendar.getInstance(), to = Calendar.getInstance();
		// The recorder counts seconds and Calendar milliseconds, hence the 1000 factor; the window
		// runs from 6 h to 1 h ago.
		from.setTimeInMillis((now - 6 * 3600) * 1000);
		to.setTimeInMillis((now - 3600) * 1000);

		// Checking the first and third boxes must yield exactly the types 14, 23 and 24 found in
		// the recorder's events for the window.
		List<String> got = records(ctrl.requestLogData(conn("admin", "1234"), from, to, box(true), box(false), box(true), box(false)));
		List<String> expected = new ArrayList<String>();
		// Each match is inserted at index 0, reversing the order events() gives, and the reply
		// must match that reversed order.
		for (DvrState.Event e : dvr.state.events(now - 6 * 3600, now - 3600))
			if (e.type == 14 || e.type == 23 || e.type == 24)
				expected.add(0, e.time + " " + e.record());
		// Stops a vacuous pass when the window holds no matching event.
		assertFalse(expected.isEmpty());
		assertEquals(expected, got);

		from.setTimeInMillis((now - 86400) * 1000);
		to.setTimeInMillis(now * 1000);
		// With only the fourth box checked, every record of the past day must be of the remaining
		// types: 0-13, 17 or 19-22.
		List<String> etc = records(ctrl.requestLogData(conn("admin", "1234"), from, to, box(false), box(false), box(false), box(true)));
		assertFalse(etc.isEmpty());
		for (String r : etc) {
			// A record reads "time type,param1,param2,who", so splitting on space or comma puts
			// the type at index 1.
			int type = Integer.parseInt(r.split("[ ,]")[1]);
			assertTrue(r, type <= 13 || type == 17 || (type >= 19 && type <= 22));
		}
	}

	@Test
	public void timelineMarksTheSlotsEachChannelRecorded() {
		long hour = dvr.state.now() / 3600 * 3600 - 3600; // the last full hour
		// RTRes gives each channel in turn six characters, one per 600 s slot of the hour: 4 x 6 =
		// 24. Channel 0 starts at minute 10, so only its first slot is 0 ("011111"). Channel 3
		// starts at minute 40, giving "000011".
		Map<String, String> map = new SearchController().searchTimeLine(host(), dvr.httpPort(), "admin", "1234", hour, 600, 6, 1);
		assertEquals("0x00000000", map.get("return_code"));
		// The stand-in's channel n (0-based) records from minute 10 * (n + 1) of each hour.
		assertEquals("011111" + "001111" + "000111" + "000011", map.get("RTRes"));
	}

	@Test
	public void plainHttpCarriesNoPasswordBeforeTheRecorderAsks() throws Exception {
		// A port that hangs up on plain requests, as an https one does, sees no credentials.
		StringBuilder head = new StringBuilder();
		// The server socket closes when the try ends, which breaks the accept loop with an
		// IOException.
		try (ServerSocket port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// Only the first connection's header lines are kept, up to the blank line.
					// Each socket closes right after, so the client meets a hang-up with no reply.
					for (boolean first = true;; first = false)
						try (Socket s = port.accept()) {
							BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
							for (String l; first && !(l = in.readLine()).isEmpty();)
								head.append(l).append('\n');
						}
				} catch (IOException closed) {
				}
			}).start();
			// A port that hangs up without replying makes DownloadHtml return null.
			assertEquals(null, CHttpUtil.getInstance().DownloadHtml(host(), port.getLocalPort(), "/info/info.js", "admin", "1234"));
		} finally {
			// Resets the shared CHttpUtil instance so later tests start from init's state.
			CHttpUtil.getInstance().init();
		}
		assertTrue(head.toString(), head.toString().startsWith("GET /info/info.js"));
		// The first, plain request carries no Authorization header; credentials are sent only once
		// the recorder asks.
		assertFalse(head.toString(), head.toString().contains("Authorization"));
	}
}
