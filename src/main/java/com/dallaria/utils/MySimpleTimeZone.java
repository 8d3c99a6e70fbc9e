/*
 * A SimpleTimeZone tagged with the year it applies to, which also keeps its summer time start and
 * end times.
 */
package com.dallaria.utils;

import java.util.SimpleTimeZone;

/**
 * 한 해의 시간대. 서머타임 시작/종료 시각(그 날의 ms)을 함께 보관한다.
 */
public class MySimpleTimeZone extends SimpleTimeZone {
	private static final long serialVersionUID = 1L;
	private final int year;
	private int dstStartTime;
	private int dstEndTime;

	/**
	 * This constructor sets no summer time, so the start and end times stay 0.
	 */
	public MySimpleTimeZone(int year, int rawOffset, String ID) {
		super(rawOffset, ID);
		this.year = year;
	}

	public MySimpleTimeZone(int year, int rawOffset, String ID, int startMonth, int startDay, int startDayOfWeek,
			int startTime, int endMonth, int endDay, int endDayOfWeek, int endTime, int dstSavings) {
		super(rawOffset, ID, startMonth, startDay, startDayOfWeek, startTime, endMonth, endDay, endDayOfWeek, endTime,
				dstSavings);
		this.year = year;
		// These are copies of the start and end times passed to SimpleTimeZone, which the getters
		// return widened to long.
		this.dstStartTime = startTime;
		this.dstEndTime = endTime;
	}

	public int getYear() {
		return year;
	}

	public long getDstStartTime() {
		return dstStartTime;
	}

	public long getDstEndTime() {
		return dstEndTime;
	}
}
