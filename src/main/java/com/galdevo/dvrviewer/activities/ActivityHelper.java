/*
 * Keeps one activity reference set at construction; outside its package and subclasses,
 * createInstance is the way to obtain one.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;

/**
 * Helper bound to one activity.
 */
public class ActivityHelper {
	protected Activity mActivity;

	protected ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public static ActivityHelper createInstance(Activity activity) {
		return new ActivityHelper(activity);
	}
}
