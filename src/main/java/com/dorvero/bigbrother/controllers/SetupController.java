package com.dorvero.bigbrother.controllers;

import java.util.Map;

/**
 * Setup API of the device.
 */
public class SetupController extends BaseController {
	private static final String USER_AUTHORITY = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.userauthority";
	private static final String SYSTEM = "/cgi-bin/webra_fcgi.fcgi?api=get_setup.system";

	/** The user's group and the permission flags. */
	public Map<String, String> getUserAuthoritySetup(String host, int port, String user, String password) {
		return getResponse(host, port, USER_AUTHORITY, user, password);
	}

	/** System setup, for example "macaddr". */
	public Map<String, String> getSystemSetup(String host, int port, String user, String password) {
		return getResponse(host, port, SYSTEM, user, password);
	}
}
