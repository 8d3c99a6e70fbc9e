/*
 * Application subclass whose init sets up ACRA and Crittercism crash reporting and log4j, then
 * stores the package name in ITX.PACKAGE_NAME. onCreate itself only calls the superclass.
 */
package com.galdevo.dvrviewer;

import android.app.Application;
import android.os.Build;

import com.crittercism.app.Crittercism;
import com.dorvero.bigbrother.common.ITX;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class DvrViewer extends Application {
	final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * True on API level 9 or lower; it is set once, when the class loads.
	 */
	private static boolean isOldAPIs = Build.VERSION.SDK_INT <= 9;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs ACRA, then logging with debug off so logcat output is disabled, then Crittercism with
	 * logcat collection on.
	 */
	void init() {
		ACRA.init(this);
		final boolean use_debug = false;
		ConfigureLog4J.configure(use_debug);
		JSONObject crittercismConfig = new JSONObject();
		// put with a boolean and a non-null key does not throw here, so the empty catch is never
		// reached.
		try {
			crittercismConfig.put("shouldCollectLogcat", true);
		} catch (JSONException e) {
		}

		Crittercism.init(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID",
				crittercismConfig);

		ITX.PACKAGE_NAME = getPackageName();
	}
}
