/*
 * Drives the setup screen under Robolectric against the recorder that the base class starts for
 * each test. open() runs the base class's login first and only then builds the activity with the
 * connection as its "conn" extra. The admin test reads the URL the WebView was told to load and
 * answers the page's HTTP auth callback to learn which login the screen sends. It then fetches
 * that URL itself and checks the refresh and live-view buttons. The user test waits for the
 * permission dialog and checks that confirming it moves on to the live view.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;

import dvrstub.DvrHttpTestBase;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 13 (recorder setup) and its part of job 14, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest extends DvrHttpTestBase {

	/** Logs in as LoginActivity does, then opens the screen as the live view's setup button does. */
	private ActivityController<SetupActivity> open(Connection conn) throws Exception {
		// login asserts that the connection check returns 0, so a recorder that does not answer
		// fails the test here rather than inside the screen.
		login(conn);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetupActivity.class).putExtra("conn", conn);
		// setup() takes the activity through create, start and resume, so the WebView's URL is
		// already set when open returns.
		return Robolectric.buildActivity(SetupActivity.class, intent).setup();
	}

	/** What the recorder serves at url to the user the page's login handler answers with. */
	private static String fetch(String url, String[] login) throws Exception {
		// HttpURLConnection sends the Basic credentials with the first request, so
		// HttpServer.authenticate accepts them without a Digest 401 round.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString((login[0] + ":" + login[1]).getBytes(StandardCharsets.UTF_8)));
		// A wrong login gets 401 from HttpServer, so it fails here rather than showing up later as
		// a missing page.
		assertEquals(200, c.getResponseCode());
		InputStream in = c.getInputStream();
		// The \A delimiter makes the whole stream one token, so next() returns the full body; an
		// empty body would throw NoSuchElementException instead.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	public void theSetupPageLoadsWithTheUsersLoginRefreshesAndGoesBack() throws Exception {
		ActivityController<SetupActivity> screen = open(conn("admin", "1234"));
		SetupActivity a = screen.get();
		WebView web = a.findViewById(R.id.setup_webview);
		String url = shadowOf(web).getLastLoadedUrl();
		// The ?no_frame query is part of the loaded URL; HttpServer matches only the path before
		// '?', so this URL still serves the camera setup page.
		assertEquals("http://127.0.0.1:" + dvr.httpPort() + "/html/setup_cam_cam.htm?no_frame", url);

		final String[] login = new String[2];
		// Calls the client's auth callback directly with a handler that only records what proceed
		// receives; the realm "DVR" is the one HttpServer challenges with.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				login[0] = user;
				login[1] = password;
			}
		}, "127.0.0.1", "DVR");
		// Only the user name is asserted here; the password goes into fetch, where a wrong one
		// fails as a 401.
		assertEquals("admin", login[0]);
		String page = fetch(url, login);
		// Passing page as the message prints the body on failure. "NVS_0400" is DvrState's default
		// model and "CAM4" the fourth default camera title, and both appear in the camera setup
		// page.
		assertTrue(page, page.contains("NVS_0400 - Camera") && page.contains("CAM4"));

		a.findViewById(R.id.title_btn_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		a.findViewById(R.id.title_btn_liveview).performClick();
		Intent live = shadowOf(a).getNextStartedActivity();
		assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
		// The same connection object travels on to the live view as its "conn" extra, recognised
		// here by the recorder's HTTP port.
		assertEquals(dvr.httpPort(), ((Connection) live.getParcelableExtra("conn")).getHttpPort());
		screen.pause();
	}

	@Test
	public void aUserWithoutSetupGetsNoPermissionAndLeaves() throws Exception {
		ActivityController<SetupActivity> screen = open(conn("user", "1111"));
		SetupActivity a = screen.get();
		// The dialog is not there when setup() returns, so the loop idles the main looper and
		// sleeps 20 ms at most 250 times, about 5 s. If no dialog appears, getLatestDialog stays
		// null and the title check below fails.
		for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// DvrState's "user"/"1111" account has its setup flag off, unlike admin.
		assertEquals("No permission", shadowOf(d).getTitle().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the dialog both starts the live view and finishes this screen.
		assertEquals(LiveViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
