/*
 * Reply model of the event log search: a result count kept as text, with lists of dates and of log
 * records.
 */
package com.dallaria.httpapi;

import java.util.List;

public class NfApiSearchEventlogModel extends NfApiModel {
	public String result_count;
	public List<String> dates;
	public List<String> logs;
}
