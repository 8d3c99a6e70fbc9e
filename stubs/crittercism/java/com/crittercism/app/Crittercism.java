package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the Crittercism crash-report SDK (the served 5.x SDK lacks the
 * init(Context, String, JSONObject) that the app calls). It keeps what it was given and sends
 * nothing.
 */
public final class Crittercism {
	private static String appId;
	private static JSONObject config;

	public static synchronized void init(Context context, String appId, JSONObject config) {
		Crittercism.appId = appId;
		Crittercism.config = config;
	}
}
