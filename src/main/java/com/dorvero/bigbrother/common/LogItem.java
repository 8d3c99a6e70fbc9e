package com.dorvero.bigbrother.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * One row of the event log: its number, its time, and the record "type,param1,param2,who" read
 * through LogMapper.
 */
public class LogItem {
	private final int no;
	private final long milliseconds;
	private final String dateTime;
	private final LogMapper mapper;

	public LogItem(int no, long milliseconds, TimeZone timeZone, String logData) {
		this.no = no;
		this.milliseconds = milliseconds;
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(timeZone);
		this.dateTime = format.format(new Date(milliseconds));
		String[] f = (logData == null ? "" : logData).split(",", 4);
		this.mapper = new LogMapper(f[0], f.length > 1 ? f[1] : null, f.length > 2 ? f[2] : null, f.length > 3 ? f[3] : null);
	}

	public int getNo() {
		return no;
	}

	public long getMilliseconds() {
		return milliseconds;
	}

	public String getDateTime() {
		return dateTime;
	}

	/** The channel (1-based) the record names, or null. */
	public String getCh() {
		return mapper.getCh();
	}

	public String getText() {
		return mapper.getLogData();
	}
}
