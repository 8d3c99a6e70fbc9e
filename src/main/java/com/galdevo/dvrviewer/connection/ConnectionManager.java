/*
 * Loads one saved connection by row id through DBAdapter and turns the row into a Connection. A
 * single ConnectionManager is created lazily by getInstance and keeps the context of its first
 * caller.
 */
package com.galdevo.dvrviewer.connection;

import android.content.Context;
import android.database.Cursor;

public class ConnectionManager {

	private static ConnectionManager self = null;
	private Context mContext;
	private DBAdapter mDBAdaptor;
	
	private ConnectionManager(Context context) {
		mContext = context;
		mDBAdaptor = DBAdapter.getInstance(mContext);
	}
	
	public static ConnectionManager getInstance(Context context) {
		// Not synchronized; once self is set, the context passed by later callers is ignored.
		if(self == null) self = new ConnectionManager(context);
		return self;
	}
	
	public Connection getConnection(long rowId) {
		Connection conn =null;
		mDBAdaptor.open();
		Cursor c = mDBAdaptor.fetchConnection(rowId);
		// fetchConnection leaves the cursor on its first row, so columns are read directly; when
		// no row matches, conn stays null and null is returned.
		if (c != null && c.getCount() > 0) {
			String dvrServerName = c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_DVR_SERVER_NAME));
			String url = c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_URL));
			int httpPort = c.getInt(c.getColumnIndexOrThrow(DBAdapter.KEY_HTTP_PORT));
			int rtspPort = c.getInt(c.getColumnIndexOrThrow(DBAdapter.KEY_RTSP_PORT));			
			String userId = c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_USER_ID));
			String userPw = c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_USER_PW));
			conn = new Connection(rowId, dvrServerName, url, httpPort, rtspPort, userId, userPw);
		}
		// Every value has already been copied into conn before the adapter and the cursor are
		// closed.
		mDBAdaptor.close();
		c.close();
		
		return conn;
	}
}
