/*
 * Stores DVR connection entries (server name, URL, HTTP and RTSP ports, user id and password) in
 * one SQLite table and offers insert, update, delete, fetch and count operations on it. A caller
 * gets an adapter through getInstance and must call open before any data method, because every
 * data method uses mDb and only open assigns it. close releases the helper. The nested
 * DatabaseHelper creates the table on first use and drops and recreates it when the schema version
 * rises. Fetch methods return cursors that the caller must close.
 */
package com.dorvero.bigbrother.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBAdapter
{

     final Logger logger = LoggerFactory.getLogger(this.getClass());

	public static final String KEY_ROWID = "_id";
	public static final String KEY_DVR_SERVER_NAME = "dvr_server_name";
	public static final String KEY_URL = "url";
	public static final String KEY_HTTP_PORT = "http_port";
	public static final String KEY_RTSP_PORT = "rtsp_port";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_USER_PW = "user_pw";
		
	private static final String DATABASE_NAME = "itxsec";
	private static final String DATABASE_TABLE = "connecting_info";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade, which here discards every stored
	 * row.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * _id is autoincrement, so ids of deleted rows are not handed out again. Server name, URL and
	 * HTTP port are NOT NULL, so a null name or URL makes insert fail.
	 */
	private static final String DATABASE_CREATE =
	"create table connecting_info (_id integer primary key autoincrement, "
	+ "dvr_server_name TEXT not null, url TEXT not null, http_port INTEGER not null, rtsp_port INTEGER, "
	+ "user_id TEXT, user_pw TEXT);";

	private final Context mCtx;
	private static DBAdapter me = null;
	
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
    	
      final Logger logger = LoggerFactory.getLogger(this.getClass());

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(DATABASE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	logger.warn("Upgrading db from version" + oldVersion + " to" + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS connecting_info");
            onCreate(db);
        }
    }

	private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    
	private DBAdapter(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Returns me when it is set, otherwise a new adapter around ctx. The adapter cannot be used
	 * until open is called.
	 */
	public static DBAdapter getInstance(Context ctx) {
		return me == null ? new DBAdapter(ctx) : me;
	}
	
    /**
     * Builds a new helper on each call and asks for a writable handle. If SQLite cannot open it
     * writable, it falls back to a readable handle, and later insert, update and delete calls then
     * fail. Returning this lets callers chain getInstance(ctx).open().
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

    /**
     * Closing the helper also closes the database it opened. Any exception is caught and printed,
     * including the NullPointerException thrown when open was never called.
     */
    public void close() 
    {
    	try 
    	{
    		logger.info("DBAdapter Close");
            mDbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the new row id from SQLite, or -1 when the insert fails, for example on a null
     * server name or URL.
     */
    public long addConnectingInfo(String dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        initialValues.put(KEY_URL, url);
        initialValues.put(KEY_HTTP_PORT, http_port);
        initialValues.put(KEY_RTSP_PORT, rtsp_port);
        initialValues.put(KEY_USER_ID, user_id);
        initialValues.put(KEY_USER_PW, user_pw);
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }
    
    
    public boolean deleteConnectingInfo(long rowID) {
        // Matches on the numeric _id and returns true only when at least one row was removed, so
        // an unknown id gives false.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowID, null) > 0;
    }

    public boolean deleteAllConnectingInfo() {
        // A null where clause removes every row. On an already empty table the result is false.
        return mDb.delete(DATABASE_TABLE, null, null) > 0;
    }

    public Cursor fetchAllConnectionInfo() {
        return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
        		KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, null, null, null, null, null);
    }
    
    public Cursor fetchConnectingInfo(long rowID) throws SQLException {
        // A distinct query on _id. moveToFirst puts the cursor on the match when one exists; with
        // no match the cursor is empty and reading a column throws.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
        		KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, KEY_ROWID + "=" + rowID, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public Cursor fetchConnectingInfo(String dvr_server_name) throws SQLException {
        // Compares lower-cased stored names with the lower-cased argument, so "IPX1" and "ipx1"
        // match. A null dvr_server_name throws NullPointerException before the query runs. Names
        // are not unique, so several rows can match; the cursor starts on the first.
        Cursor mCursor = 
        		mDb.query(
        				true, DATABASE_TABLE, 
        				new String[] { KEY_ROWID, KEY_DVR_SERVER_NAME, KEY_URL, KEY_HTTP_PORT, KEY_RTSP_PORT, KEY_USER_ID, KEY_USER_PW }, 
        				"lower(" + KEY_DVR_SERVER_NAME + ")=?",
        				new String[] { dvr_server_name.toLowerCase() }, null, null, null, null);
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    public boolean updateConnectingInfo(long the_id, String dvr_server_name, String url, int http_port, int rtsp_port, String user_id, String user_pw) {
        ContentValues args = new ContentValues();

        args.put(KEY_DVR_SERVER_NAME, dvr_server_name);
        args.put(KEY_URL, url);
        args.put(KEY_HTTP_PORT, http_port);
        args.put(KEY_RTSP_PORT, rtsp_port);
        args.put(KEY_USER_ID, user_id);
        args.put(KEY_USER_PW, user_pw);
        
        // Overwrites all six data columns of the row with the given _id. Returns false when no row
        // has that id.
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" +the_id, null) > 0;
    }
    
    public int CountRecord() {
        // count(*) always yields exactly one row, so moveToFirst succeeds and the alias ct can be
        // read. This cursor is closed here, unlike the cursors the fetch methods return.
        String sql = "select count(*) ct from " + DATABASE_TABLE;
    	Cursor cursor = mDb.rawQuery(sql, null);
        cursor.moveToFirst();
        int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("ct"));
        cursor.close();
        return cnt;
    }
    
    public void insertTestData() {

    	// Clears the table first, so afterwards it holds only the 30 generated rows IPX0 to IPX29.
    	// For example, i = 2 gets HTTP port 8082 and RTSP port 5556.
    	mDb.delete(DATABASE_TABLE, null, null);
      int i = 0;
      
      for( i = 0 ; i < 30 ;  i++)
    	{
    		addConnectingInfo("IPX" + i, "192.168.120.204",i+8080,i+5554, "ADMIN", "1234");
    	}
    }
}
