/*
 * Checks LogMapper, which turns a recorder log record of type, two parameters and user into
 * display text and a channel. Channel records show the first parameter plus one. System and setup
 * records name a screen or item picked by the second parameter, then the user. The types tried
 * with no text mapping, and a null type, give null.
 */
package com.dorvero.bigbrother.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LogMapperTest {
	private static LogMapper map(String type, String p1, String p2, String who) {
		return new LogMapper(type, p1, p2, who);
	}

	@Test
	public void channelRecordsShowTheChannelOneBased() {
		// Type 14 with channel 0 and state 1 reads "SENSOR ON : 1"; getCh returns that same
		// one-based number as a string.
		LogMapper sensor = map("14", "0", "1", "");
		assertEquals("SENSOR ON : 1", sensor.getLogData());
		assertEquals("1", sensor.getCh());
		assertEquals("MOTION DETECTION OFF : 3", map("15", "2", "0", "").getLogData());
		assertEquals("VIDEO LOSS : 2", map("17", "1", "1", "").getLogData());
		// For video loss, state 0 reads VIDEO IN rather than an OFF.
		assertEquals("VIDEO IN : 2", map("17", "1", "0", "").getLogData());
		// In these two recording records, state 2 reads ON and state 4 reads OFF, unlike the 1/0
		// of the sensor records.
		assertEquals("MOTION RECORDING ON : 1", map("23", "0", "2", "").getLogData());
		assertEquals("PANIC RECORDING OFF : 4", map("24", "3", "4", "").getLogData());
	}

	@Test
	public void nonNumericChannelLeavesNoChannel() {
		// A channel that isn't numeric leaves getCh null, and the text then ends in "null".
		LogMapper motion = map("15", "x", "1", "");
		assertNull(motion.getCh());
		assertEquals("MOTION DETECTION ON : null", motion.getLogData());
	}

	@Test
	public void systemAndSetupRecordsNameTheScreenAndUser() {
		assertEquals("SYSTEM STARTED", map("0", "", "", "").getLogData());
		assertEquals("LOCAL LOG ON : LIVE DISPLAY : admin", map("8", "", "0", "admin").getLogData());
		assertEquals("REMOTE LOG OFF : SEARCH : user", map("11", "", "1", "user").getLogData());
		assertEquals("RECORD SETUP CHANGED : RECORD MODE : admin", map("12", "", "0", "admin").getLogData());
		assertEquals("SYSTEM SETUP CHANGED : NETWORK IP : admin", map("13", "", "38", "admin").getLogData());
		assertEquals("DISK FULL : EXTERNAL STORAGE", map("21", "", "1", "").getLogData());
		// Null parameters and user don't throw, and type 13 carries no channel.
		assertNull(map("13", null, null, null).getCh());
	}

	@Test
	public void unknownTypesGiveNoText() {
		assertNull(map("16", "0", "0", "").getLogData());
		assertNull(map("18", "0", "0", "").getLogData());
		assertNull(map(null, "0", "0", "").getLogData());
	}
}
