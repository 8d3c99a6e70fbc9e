/*
 * Runs the connection table through DBAdapter on Robolectric's application: two inserts, a lookup
 * by name, an update read back through ConnectionManager, then single and full deletes, with the
 * record count checked after each change.
 */
package com.galdevo.dvrviewer.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	@Test
	public void storesFindsUpdatesAndDeletesConnections() {
		DBAdapter db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		long home = db.addConnection("Home DVR", "127.0.0.1", 8080, 554, "admin", "1234");
		long shop = db.addConnection("Shop", "localhost", 80, 8554, "user", "1111");
		assertEquals(2, db.CountRecord());

		// The name lookup ignores case but needs the whole name: "HOME dvr" finds "Home DVR",
		// while "Home" finds nothing.
		Cursor c = db.fetchConnection("HOME dvr");
		assertEquals(1, c.getCount());
		// getLong is read without moveToFirst, so the cursor from fetchConnection must already
		// stand on its first row.
		assertEquals(home, c.getLong(c.getColumnIndexOrThrow(DBAdapter.KEY_ROWID)));
		c.close();
		assertEquals(0, db.fetchConnection("Home").getCount());

		assertTrue(db.updateConnection(shop, "Shop 2", "localhost", 81, 8555, "user", "2222"));
		// The updated row is read back through ConnectionManager rather than through the update's
		// arguments, so this checks what was stored.
		Connection updated = ConnectionManager.getInstance(RuntimeEnvironment.getApplication()).getConnection(shop);
		assertEquals("Shop 2", updated.getDvrServerName());
		assertEquals(81, updated.getHttpPort());
		assertEquals(8555, updated.getRtspPort());
		assertEquals("2222", updated.getUserPw());

		db = DBAdapter.getInstance(RuntimeEnvironment.getApplication()).open();
		assertTrue(db.deleteConnection(home));
		// A second delete of the same row id returns false, so the result reports whether a row
		// was actually removed.
		assertFalse(db.deleteConnection(home));
		assertEquals(1, db.CountRecord());
		assertTrue(db.deleteAllConnection());
		assertEquals(0, db.CountRecord());
		db.close();
	}
}
