/*
 * Stand-in for com.google.analytics.tracking.android.EasyTracker of the Google Analytics v3 SDK
 * (not served by any registry), with only the members the app calls. Nothing is tracked: the
 * calls do nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance(Context context) {
		return instance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
