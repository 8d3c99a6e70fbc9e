package com.galdevo.dvrviewer;

import android.app.Application;

/**
 * Runs the application's one-time set-up (crash reports, logging) when the first screen starts.
 */
public class Initiator {
	private static boolean initialized = false;

	public static synchronized void init(Application app) {
		if (!initialized && app instanceof DvrViewer) {
			((DvrViewer) app).init();
			initialized = true;
		}
	}
}
