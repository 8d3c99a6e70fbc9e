package com.dorvero.bigbrother.controllers;

import java.util.Map;

/**
 * Search API of the device.
 */
public class SearchController extends BaseController {
	private static final String TIMELINE = "/cgi-bin/webra_fcgi.fcgi?api=search.timeline";

	/**
	 * Recording timeline from startTime (seconds, GMT): "RTRes" holds count slots of resolution
	 * seconds for each channel, one character a slot, channel after channel when splitChannel is 1.
	 */
	public Map<String, String> searchTimeLine(String host, int port, String user, String password, long startTime,
			int resolution, int count, int splitChannel) {
		String path = TIMELINE + "&start_time=" + startTime + "&resolution=" + resolution + "&count=" + count
				+ "&split_channel=" + splitChannel;
		return getResponse(host, port, path, user, password);
	}
}
