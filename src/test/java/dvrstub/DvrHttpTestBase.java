package dvrstub;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dallaria.httpapi.proc.NfOkHttpStack;
import com.dallaria.httpapi.proc.RequestManager;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Test base (Robolectric): a recorder stand-in on free loopback ports for each test, the app's
 * connection to it, and the app's request queue with its replies delivered on the main looper.
 */
public abstract class DvrHttpTestBase {
	protected Dvr dvr;
	protected final AtomicReference<VolleyError> error = new AtomicReference<VolleyError>();
	protected final Response.ErrorListener errors = error::set;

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
}
