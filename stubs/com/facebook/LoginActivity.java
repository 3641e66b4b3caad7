/*
 * Stand-in for com.facebook.LoginActivity of the Facebook SDK 3.x (whose sign-in needs Facebook's
 * servers). The app's manifest declares it, so the class exists; the stand-in Session signs in
 * without it, so nothing starts it, and if something does it closes at once with RESULT_CANCELED.
 */
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class LoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
