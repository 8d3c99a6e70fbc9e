/*
 * Holds one saved DVR server entry: name, host, HTTP and RTSP ports, user id and password, plus an
 * SSL mode that starts as USE_SSL.UNKNOWN. It implements Parcelable so that activities can pass it
 * in intent extras, and writeToParcel and the Parcel constructor must handle the same fields in
 * the same order. isVaid checks whether the entry holds enough data to connect.
 */
package com.galdevo.dvrviewer.connection;

import android.os.Parcel;
import android.os.Parcelable;

public class Connection implements Parcelable {
	
	private long rowId;
	private String dvrServerName;
	private String host;
	private int httpPort;
	private int rtspPort;
	private String userId;
	private String userPw;
	/**
	 * Not written to the Parcel, so a copy rebuilt through CREATOR always starts as UNKNOWN.
	 */
	private int useSSL = USE_SSL.UNKNOWN;
	
	/**
	 * Plain int constants for useSSL; any other int can still be stored through setUseSSL.
	 */
	public interface USE_SSL {
		public int UNKNOWN = -1;
		public int NoSSL = 0;
		public int useSSL = 1;
	}
	
	/**
	 * The url argument is stored as host, and getHost returns it unchanged.
	 */
	public Connection(long rowId, String dvrServerName, String url, int httpPort, int rtspPort, String userId, String userPw) {
		this.rowId = rowId;
		this.dvrServerName = dvrServerName;
		this.host = url;
		this.httpPort = httpPort;
		this.rtspPort = rtspPort;
		this.userId = userId;
		this.userPw = userPw;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes (a long, two strings, two ints, two
	 * strings); swapping any pair would put values into the wrong fields.
	 */
	private Connection (Parcel src) {
	    rowId = src.readLong();
	    dvrServerName = src.readString();
	    host = src.readString();
		httpPort = src.readInt();
		rtspPort = src.readInt();
	    userId = src.readString();
	    userPw = src.readString();
	}

	public static final Creator<Connection> CREATOR = new Creator<Connection>() {
		public Connection createFromParcel(Parcel src) {
			return new Connection(src);
		}
		public Connection[] newArray(int size) {
			return new Connection[size];
		}
	};
	
	public long getRowId() {
		return rowId;
	}
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}
	public String getDvrServerName() {
		return dvrServerName;
	}
	public void setDvrServerName(String dvrServerName) {
		this.dvrServerName = dvrServerName;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String url) {
		this.host = url;
	}
	public int getHttpPort() {
		return httpPort;
	}
	public void setHttpPort(int httpPort) {
		this.httpPort = httpPort;
	} 
	public int getRtspPort() {
		return rtspPort;
	}
	public void setRtspPort(int rtspPort) {
		this.rtspPort = rtspPort;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserPw() {
		return userPw;
	}
	public void setUserPw(String userPw) {
		this.userPw = userPw;
	}
	
	/**
	 * False when the server name, host, user id or password is null or empty, or when httpPort is
	 * negative; rtspPort is not checked. Example: host "" fails, while httpPort 0 passes.
	 */
	public boolean isVaid() {
		if (getDvrServerName() == null || (getDvrServerName() != null && getDvrServerName().equals(""))
				|| getHost() == null || (getHost() != null && getHost().equals("")) 
				|| getHttpPort() < 0
				|| getUserId() == null || (getUserId() != null && getUserId().equals("")) 
				|| getUserPw() == null || (getUserPw() != null && getUserPw().equals(""))){
			return false;
		}
		return true;
	}
	
	/**
	 * 0 means the Parcel holds no file descriptors or other special objects.
	 */
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(rowId);
		dest.writeString(dvrServerName);
	    dest.writeString(host);
		dest.writeInt(httpPort);
		dest.writeInt(rtspPort);
		dest.writeString(userId);
		dest.writeString(userPw);	
	}

	public int getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(int useSSL) {
		this.useSSL = useSSL;
	}
}
