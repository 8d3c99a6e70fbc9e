/*
 * Stores saved DVR connections in one SQLite table and offers insert, update, delete, lookup and
 * count operations on it. open must be called before any of them, since it creates the helper and
 * sets mDb, and close releases the helper afterwards. DatabaseHelper creates the table on first
 * use and, on a version change, drops and rebuilds it. Lookups return cursors already moved to
 * their first row.
 */
package com.galdevo.dvrviewer.connection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBAdapter {
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DVR_SERVER_NAME = "dvr_server_name";
	public static final String KEY_URL = "url";
	public static final String KEY_HTTP_PORT = "http_port";
	public static final String KEY_RTSP_PORT = "rtsp_port";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_PW = "user_pw";
	
	final Logger logger = LoggerFactory.getLogger(getClass());
	
	private static final String DATABASE_NAME = "itxsec";
	
	private static final String DATABASE_TABLE = "connecting_info"; 							// DB 테이블 접속정보
	private static final String DATABASE_CREATE = "create table " + DATABASE_TABLE +" (" + 	// DB 테이블 생성 쿼리문
	KEY_ROWID + " integer primary key autoincrement, " +"" + 
	KEY_DVR_SERVER_NAME + " TEXT not null, " + "" +
	KEY_URL + " TEXT not null, " + "" + 
	KEY_HTTP_PORT + " INTEGER not null, " + 
	KEY_RTSP_PORT + " INTEGER, " + 
	KEY_USER_ID + " TEXT, " + 
	KEY_USER_PW + " TEXT" +");";
	
	/**
	 * Raising this runs onUpgrade, which erases all saved connections.
	 */
	private static final int DATABASE_VERSION = 1;
	private static DBAdapter me = null;
	
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;
	private final Context mCtx;

	private DBAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	public static DBAdapter getInstance(Context ctx) {
		// me is never assigned in this class, so each call builds a new adapter for ctx, and mDb
		// belongs to that instance.
		return me == null ? new DBAdapter(ctx) : me;
	}

	/**
	 * Each call makes a new helper; if a writable database cannot be opened, it falls back to a
	 * read-only handle, on which only queries work.
	 */
	public DBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		
		try {
			mDb = mDbHelper.getWritableDatabase();
		} catch (SQLiteException ex) {
			mDb = mDbHelper.getReadableDatabase();
		}
		return this;
	}

	public void close() {
		// Closing the helper closes the database it opened; any exception is printed, not
		// rethrown.
		try {
			logger.info("DBAdapter Close");
			mDbHelper.close();			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public long addConnection(String dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DVR_SERVER_NAME, dvr_server_name);
		initialValues.put(KEY_URL, url);
		initialValues.put(KEY_HTTP_PORT, http_port);
		initialValues.put(KEY_RTSP_PORT, rtsp_port);
		initialValues.put(KEY_USER_ID, user_id);
		initialValues.put(KEY_USER_PW, user_pw);
		// Returns the new row id, or -1 when the insert fails, for example when a NOT NULL column
		// receives null.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	public boolean deleteConnection(long rowID) {
		// rowID is a long, so the concatenated WHERE clause holds only a number; returns true when
		// at least one row was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
	}
	
	public boolean deleteAllConnection() {
		// A null WHERE clause deletes every row; returns false when the table was already empty.
		return mDb.delete(DATABASE_TABLE, null, null) > 0;
	}

	public Cursor fetchAllConnectionInfo() {
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, 
				null, null, null, null, null);
	}

	public Cursor fetchConnection(long rowID) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, 
				KEY_ROWID + "=" + rowID, null,
				null, null, null, null);
		// On an empty result moveToFirst returns false and the cursor stays before the first row,
		// so callers must check getCount before reading.
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	public Cursor fetchConnection(String dvr_server_name) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
				new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, 
				"lower("+ KEY_DVR_SERVER_NAME + ")=?", new String[] { dvr_server_name.toLowerCase() },
				null, null, null, null);
		if (mCursor != null) mCursor.moveToFirst();
		return mCursor;
	}

	public boolean updateConnection(long rowID, String dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
		ContentValues args = new ContentValues();
		args.put(KEY_DVR_SERVER_NAME, dvr_server_name);
		args.put(KEY_URL, url);
		args.put(KEY_HTTP_PORT, http_port);
		args.put(KEY_RTSP_PORT, rtsp_port);
		args.put(KEY_USER_ID, user_id);
		args.put(KEY_USER_PW, user_pw);
		// Overwrites all six value columns; returns true only when a row with rowID existed.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowID, null) > 0;
	}
	
	public int CountRecord() {
		int cnt = 0;
		String sql = "select count(*) ct from "+DATABASE_TABLE;
		Cursor cursor = mDb.rawQuery(sql, null);
		cursor.moveToFirst();

		// count(*) always returns exactly one row, so moveToFirst succeeds even on an empty table,
		// which gives ct = 0.
		cnt= cursor.getInt(cursor.getColumnIndexOrThrow("ct"));
		cursor.close();

		return  cnt;
	}

	public void insertTestData() {
		// Wipes the table, then adds 30 rows named IPX0 to IPX29, with HTTP ports 8080 to 8109 and
		// RTSP ports 5554 to 5583.
		mDb.delete(DATABASE_TABLE, null, null);
		for (int i = 0; i < 30; i++) {
			addConnection("IPX"+i, "192.168.120.204", 8080+i, 5554+i, "ADMIN", "1234");
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		final Logger logger = LoggerFactory.getLogger(getClass());
		
		public DatabaseHelper(Context context) {
			// Opens or creates the itxsec database; onCreate or onUpgrade runs on the first
			// getWritableDatabase or getReadableDatabase call that needs it.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			logger.warn("Upgrading db from version" + oldVersion + " to" + newVersion + ", which will destroy all old data");
			// The table is dropped with all its rows before being recreated, so no saved
			// connection survives a version change.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}
}
