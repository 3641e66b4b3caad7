/*
 * Stand-in for com.testflightapp.lib.TestFlight (the beta-testing SDK; the service is gone and the
 * library is not served by any registry), with only the member the app calls. It does nothing.
 */
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {

	/**
	 * Does nothing here; the real SDK starts its session for token.
	 */
	public static void takeOff(Application application, String token) {
	}
}
