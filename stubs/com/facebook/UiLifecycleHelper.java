/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook SDK 3.x (whose sign-in needs
 * Facebook's servers), with only the members the app calls: it makes sure there is an active
 * Session and hands the screen's StatusCallback the changes of the active session while the screen
 * is alive.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null)
			Session.setActiveSession(new Session(activity));
		Session.addHelper(this);
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.addCallback(callback);
	}

	/**
	 * The SDK takes its login screen's result here. The stand-in signs in without a screen, so
	 * there is no result to take.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null)
			session.removeCallback(callback);
	}

	public void onDestroy() {
		Session.removeHelper(this);
	}

	/**
	 * The SDK saves the session into the state here to bring it back after the process is gone.
	 * The stand-in's session lives only as long as the process (the app closes it on destroy
	 * anyway), so there is nothing to save.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	void onActiveSessionChanged(Session oldSession, Session newSession) {
		if (callback == null)
			return;
		if (oldSession != null)
			oldSession.removeCallback(callback);
		if (newSession != null)
			newSession.addCallback(callback);
	}
}
