/*
 * Drives the connection screens under Robolectric against DvrHttpTestBase's HTTP recorder. It
 * covers Intro handing off to the list, adding and editing rows with their validation toasts, and
 * deleting one or all rows through confirmation dialogs. It also covers the About dialog and
 * logging in from a list row. Rows are stored straight through DBAdapter; screens are then built
 * and driven by clicks, menu items and dialog buttons. After each action the main looper is idled
 * so posted work and dialogs exist before asserting. Log-in finishes only after work the test
 * can't step directly, so login and waitFinish poll with short sleeps.
 */
package com.galdevo.dvrviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;

import dvrstub.DvrHttpTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-6: start, the connection list, add, edit, delete, about and log-in, against the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest extends DvrHttpTestBase {

	private DBAdapter db() {
		// Returns the shared adapter opened. store closes it after its insert; the query helpers
		// leave it open.
		return DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
	}

	private long store(String name, String user, String pw) {
		DBAdapter db = db();
		// The row points at the recorder: its host and HTTP port, and the RTSP port from its
		// state.
		long id = db.addConnection(name, host(), dvr.httpPort(), dvr.state.rtspPort, user, pw);
		db.close();
		return id;
	}

	private int count() {
		return db().CountRecord();
	}

	private ActivityController<ConnectionListActivity> list() {
		// setup() runs create, start and resume, so the fragment's list is filled once it returns.
		return Robolectric.buildActivity(ConnectionListActivity.class).setup();
	}

	private static ConnectionListFragment fragment(Activity list) {
		return (ConnectionListFragment) ((ConnectionListActivity) list).getSupportFragmentManager()
				.findFragmentById(R.id.connListFragment);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks a button of the latest AlertDialog, then idles so the click's handler and anything it
	 * posts run before the next assert.
	 */
	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void startFadesIntoTheConnectionList() {
		Activity intro = Robolectric.buildActivity(Intro.class).setup().get();
		// Two seconds on the main looper let Intro's fade end and the list start.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(ConnectionListActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("com.galdevo.dvrviewer", ITX.PACKAGE_NAME);

		// The row is stored after Intro ran, and the list built from Intro's intent still reads it
		// from the database.
		store("Home", "admin", "1234");
		Activity list = Robolectric.buildActivity(ConnectionListActivity.class, next).setup().get();
		assertEquals(1, fragment(list).getListAdapter().getCount());
	}

	/**
	 * Builds a fresh add screen, types the six fields with admin/1234 and presses save.
	 * isFinishing on the result tells whether the row was accepted.
	 */
	private AddConnectionActivity fill(String name, String url, String http, String rtsp) {
		AddConnectionActivity add = Robolectric.buildActivity(AddConnectionActivity.class).setup().get();
		((EditText) add.findViewById(R.id.dvr_server_name)).setText(name);
		((EditText) add.findViewById(R.id.url)).setText(url);
		((EditText) add.findViewById(R.id.http_port)).setText(http);
		((EditText) add.findViewById(R.id.rtsp_port)).setText(rtsp);
		((EditText) add.findViewById(R.id.user_id)).setText("admin");
		((EditText) add.findViewById(R.id.user_pw)).setText("1234");
		add.findViewById(R.id.save).performClick();
		return add;
	}

	@Test
	public void addStoresAValidFormAndRefusesMistakes() {
		Activity list = list().get();
		// A menu item carrying an intent for AddConnectionActivity; the fragment starts that
		// activity.
		fragment(list).onOptionsItemSelected(new RoboMenuItem(0).setIntent(new Intent(list, AddConnectionActivity.class)));
		assertEquals(AddConnectionActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		assertTrue(fill("Shop", "127.0.0.1", "8080", "554").isFinishing());
		assertEquals(1, count());

		// A name of one space counts as empty and keeps the form open.
		assertFalse(fill(" ", "127.0.0.1", "8080", "554").isFinishing());
		assertEquals("Input DVR Server Name.", ShadowToast.getTextOfLatestToast());
		// Names collide regardless of case: SHOP clashes with the stored Shop.
		fill("SHOP", "127.0.0.1", "8080", "554");
		assertEquals("'SHOP' is already exist.", ShadowToast.getTextOfLatestToast());
		fill("Office", "", "8080", "554");
		assertEquals("Input URL address.", ShadowToast.getTextOfLatestToast());
		// 70000 is above the largest TCP port, 65535, and is refused.
		fill("Office", "127.0.0.1", "70000", "554");
		assertEquals("70000 is not available HTTP Port.", ShadowToast.getTextOfLatestToast());
		fill("Office", "127.0.0.1", "80", "");
		assertEquals("Input RTSP Port.", ShadowToast.getTextOfLatestToast());
		// None of the refused forms added a row.
		assertEquals(1, count());

		// too many digits for a port, then saved without ID and password
		AddConnectionActivity add = fill("Office", "127.0.0.1", "99999999999", "554");
		// The overlong number shows up in the toast as Integer.MAX_VALUE, 2147483647.
		assertEquals("2147483647 is not available HTTP Port.", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.http_port)).setText("80");
		((CheckBox) add.findViewById(R.id.save_id)).setChecked(false);
		((CheckBox) add.findViewById(R.id.save_pw)).setChecked(false);
		// With both boxes unchecked, the stored row holds null for ID and password.
		add.findViewById(R.id.save).performClick();
		assertTrue(add.isFinishing());
		// The cursor is read without a move, so fetchConnection must leave it on the found row.
		Cursor row = db().fetchConnection("Office");
		assertNull(row.getString(row.getColumnIndexOrThrow(DBAdapter.KEY_USER_ID)));
		assertNull(row.getString(row.getColumnIndexOrThrow(DBAdapter.KEY_USER_PW)));
	}

	@Test
	public void editShowsTheStoredValuesAndSavesTheRow() {
		long id = store("Home", "admin", "1234");
		// EditConnection takes the row id as the long extra "_id".
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditConnection.class).putExtra("_id", id);
		ActivityController<EditConnection> screen = Robolectric.buildActivity(EditConnection.class, edit).setup();
		Activity form = screen.get();
		assertEquals("Home", ((TextView) form.findViewById(R.id.dvr_server_name)).getText().toString());
		assertEquals(String.valueOf(dvr.httpPort()), ((TextView) form.findViewById(R.id.http_port)).getText().toString());
		assertEquals("1234", ((TextView) form.findViewById(R.id.user_pw)).getText().toString());

		((EditText) form.findViewById(R.id.dvr_server_name)).setText("Garage");
		screen.pause().resume(); // a call comes in: the edits stay
		((EditText) form.findViewById(R.id.rtsp_port)).setText("99999999999");
		// An overlong RTSP port is refused the same way as the HTTP one.
		form.findViewById(R.id.save).performClick();
		assertEquals("2147483647 is not available RTSP Port.", ShadowToast.getTextOfLatestToast());
		((EditText) form.findViewById(R.id.rtsp_port)).setText("10554");
		form.findViewById(R.id.save).performClick();
		assertTrue(form.isFinishing());
		// Reads the row back through the controller, proving that the rename and new port reached
		// the database.
		Connection conn = ConnectController.getInstance(form).setConnection(id);
		assertEquals("Garage", conn.getDvrServerName());
		assertEquals(10554, conn.getRtspPort());
	}

	@Test
	public void deleteOneAndDeleteAllAskFirst() {
		long home = store("Home", "admin", "1234");
		store("Shop", "admin", "1234");
		Activity list = list().get();
		ConnectionListFragment frag = fragment(list);
		ListView rows = frag.getListView();

		// The context menu opens on the first visible row, which the later fetch shows to be Home.
		rows.showContextMenuForChild(rows.getChildAt(0));
		frag.onContextItemSelected(new RoboMenuItem(R.id.m_delete));
		idle();
		// Cancelling the confirmation keeps both rows.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, count());
		frag.onContextItemSelected(new RoboMenuItem(R.id.m_delete));
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, count());
		assertEquals(0, db().fetchConnection("Home").getCount());
		// The visible list shrinks too, not just the table.
		assertEquals(1, rows.getAdapter().getCount());

		// Menu item 1 deletes every row, again after a confirmation dialog.
		frag.onOptionsItemSelected(new RoboMenuItem(1));
		idle();
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, count());
		frag.onOptionsItemSelected(new RoboMenuItem(1));
		idle();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, count());
		assertEquals(0, rows.getAdapter().getCount());
		// addConnection returned a positive id for the stored row.
		assertTrue(home > 0);
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		// Menu item 2 opens the About dialog.
		fragment(list().get()).onOptionsItemSelected(new RoboMenuItem(2));
		idle();
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(hasText(about.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(R.string.about)));
	}

	private static boolean hasText(View v, String text) {
		// Depth-first: a matching TextView ends the search; otherwise each child of a ViewGroup is
		// searched in order.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (hasText(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** Taps the row: the list starts LoginActivity, which is run to its end against the stand-in. */
	private Intent loginIntent;

	private LoginActivity login(Activity list, long id) throws Exception {
		ListView rows = fragment(list).getListView();
		int pos = 0;
		// Walks adapter positions until the item id matches the stored row.
		while (rows.getAdapter().getItemId(pos) != id)
			pos++;
		rows.performItemClick(rows.getChildAt(pos), pos, id);
		// The list starts LoginActivity for a result; its intent is kept so the result can be
		// handed back with receiveResult.
		loginIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
		// Up to 500 x 20 ms = 10 s, until the log-in finishes or shows a dialog, as the password
		// prompt does.
		for (int i = 0; i < 500 && !login.isFinishing() && ShadowDialog.getLatestDialog() == null; i++) {
			idle();
			Thread.sleep(20);
		}
		return login;
	}

	private static boolean waitFinish(Activity a) throws Exception {
		// Same 10 s limit; returns whether the activity finished in time.
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			idle();
			Thread.sleep(20);
		}
		return a.isFinishing();
	}

	@Test
	public void logInOpensLiveViewOrSaysWhyNot() throws Exception {
		long admin = store("Home", "admin", "1234");
		long wrong = store("Wrong", "admin", "0000");
		// A null password makes the log-in ask for it in a dialog.
		long blank = store("Blank", "user", null);
		DBAdapter db = db();
		// Both ports are 1, so neither request gets an answer.
		long off = db.addConnection("Off", host(), 1, 1, "admin", "1234"); // nothing listens on port 1
		db.close();
		Activity list = list().get();

		LoginActivity ok = login(list, admin);
		assertTrue(waitFinish(ok));
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		// Handing the result back makes the list open LiveViewActivity.
		shadowOf(list).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(ok).getResultIntent());
		assertEquals(LiveViewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		assertTrue(waitFinish(login(list, wrong)));
		// A wrong password finishes the log-in and shows this toast.
		assertEquals("Fail to Connect.\nCheck the connecting infomation.", ShadowToast.getTextOfLatestToast());

		LoginActivity ask = login(list, blank);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The prompt is prefilled with the stored user name; the typed password comes back in the
		// result's "conn" Connection extra.
		assertEquals("user", ((EditText) dialog.findViewById(R.id.input_id)).getText().toString());
		((EditText) dialog.findViewById(R.id.input_password)).setText("1111");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitFinish(ask));
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		Connection typed = shadowOf(ask).getResultIntent().getParcelableExtra("conn");
		assertEquals("1111", typed.getUserPw());

		// unreachable over HTTP and then HTTPS: the log-in ends
		assertTrue(waitFinish(login(list, off)));
	}
}
