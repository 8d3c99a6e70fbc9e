/*
 * Runs ListClassTest.test under Robolectric and counts the log lines under tag ListClassTest that
 * end in " : " and a number, expecting exactly ten such timing lines.
 */
package com.dallaria.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ListClassTestTest {
	@Test
	public void runsAndLogsItsTimings() {
		ListClassTest.test();
		int timings = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ListClassTest")) {
			if (item.msg.matches(".* : \\d+")) timings++;
		}
		assertEquals(10, timings);
	}
}
