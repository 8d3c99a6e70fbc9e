package dvrstub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.dorvero.bigbrother.controllers.TimezoneController;
import com.galdevo.dvrviewer.connection.Connection;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test base (Robolectric): a recorder stand-in on free loopback ports for each test, the app's
 * connection to it, and the app's request queue with its replies delivered on the main looper.
 */
public abstract class DvrHttpTestBase {
	protected Dvr dvr;
	protected final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
	protected final Response.ErrorListener errors = error::set;

	/** The app's controller is made once for the app's life; each test's app gets a new one. */
	@Before
	public void newApp() throws Exception {
		Field instance = ConnectController.class.getDeclaredField("connectionController");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void startDvr() throws Exception {
		dvr = Dvr.start(new DvrState(), 0, 0);
	}

	@After
	public void stopDvr() throws Exception {
		dvr.stop();
	}

	protected Connection conn(String user, String password) {
		return new Connection(1, "dvr", host(), dvr.httpPort(), dvr.state.rtspPort, user, password);
	}

	protected static String host() {
		return "127.0.0.1";
	}

	/** Logs in as the app does before a search or setup screen opens: the recorder's info and time zone. */
	protected static void login(Connection conn) {
		TimezoneController login = new TimezoneController();
		assertEquals(0, login.checkConnection(conn, 0));
		ITX.mytzman = login.setTimeZone(conn);
	}

	protected static void idleAWhile() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}

	/** Taps a date or time field and sets its picker: year, month, day or hour, minute. */
	protected static void pick(View field, int a, int b, int c) {
		field.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof DatePickerDialog)
			((DatePickerDialog) d).updateDate(a, b, c);
		else
			((TimePickerDialog) d).updateTime(a, b);
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The queue as the screens make it. */
	protected static RequestQueue queue() {
		RequestManager.init(RuntimeEnvironment.getApplication());
		RequestManager.getInstance().setHttpStack(new NfOkHttpStack());
		return RequestManager.getInstance().getRequestQueue();
	}

	/** Runs the main looper until the listener filled ref (10 s at most). */
	protected <T> T deliver(AtomicReference<T> ref) throws InterruptedException {
		for (int i = 0; i < 500 && ref.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ref != (Object) error)
				assertNull("request failed", error.get());
			if (ref.get() == null)
				Thread.sleep(20);
		}
		if (ref.get() == null)
			fail("no reply delivered");
		return ref.get();
	}

	/** A port that hangs up on each connection, as a recorder gone from the network; tries counts them. */
	protected static ServerSocket hangingUp(AtomicInteger tries) throws IOException {
		ServerSocket port = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					port.accept().close();
					tries.incrementAndGet();
				}
			} catch (IOException closed) {
			}
		}).start();
		return port;
	}

	/** The screen tried and then gave up: no more tries come in a further second. */
	protected static void assertGivesUp(AtomicInteger tries) throws InterruptedException {
		for (int i = 0; i < 100; i++)
			idleAWhile();
		int settled = tries.get();
		for (int i = 0; i < 50; i++)
			idleAWhile();
		assertTrue(settled > 0);
		assertEquals(settled, tries.get());
	}
}
