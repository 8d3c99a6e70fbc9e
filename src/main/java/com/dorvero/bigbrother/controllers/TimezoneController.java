package com.dorvero.bigbrother.controllers;

import com.dallaria.utils.MyTimeZoneManager;
import com.dorvero.bigbrother.common.ITX;
import com.galdevo.dvrviewer.connection.Connection;

import java.util.Map;

/**
 * Connection check (from ConnectController) and the device's time zone.
 */
public class TimezoneController extends ConnectController {
	private static final String TIMEZONE = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.timezone";

	/** The connection database is never opened through this controller. */
	public TimezoneController() {
		super(null);
	}

	/**
	 * The device's time zone for each year. When the request fails, the manager that ITX already
	 * holds is returned.
	 */
	public MyTimeZoneManager setTimeZone(Connection conn) {
		Map<String, String> map = getResponse(conn.getHost(), conn.getHttpPort(), TIMEZONE, conn.getUserId(), conn.getUserPw());
		if (checkResponse(map) == SUCCESS_TO_CONNECT)
			return new MyTimeZoneManager(map);
		return ITX.mytzman;
	}
}
