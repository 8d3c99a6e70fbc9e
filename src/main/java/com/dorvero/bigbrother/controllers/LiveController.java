package com.dorvero.bigbrother.controllers;

import java.util.Map;

/**
 * Live API of the device.
 */
public class LiveController extends BaseController {
	private static final String LIVE_STATUS = "/cgi-bin/webra_fcgi.fcgi?api=get_live.live.status";

	/**
	 * The user's group and permissions, the video-loss flags, the setup counters and the device's
	 * GMT time.
	 */
	public Map<String, String> liveStatus(String host, int port, String user, String password) {
		return getResponse(host, port, LIVE_STATUS, user, password);
	}
}
