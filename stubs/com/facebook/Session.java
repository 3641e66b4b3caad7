/*
 * Stand-in for com.facebook.Session of the Facebook SDK 3.x (whose sign-in needs Facebook's
 * servers), with only the members the app calls plus what LoginButton and UiLifecycleHelper need.
 * There is no Facebook sign-in here: opening a session succeeds at once with the token
 * "standin-facebook-<id>", where <id> is one social id per device, made once and kept in this
 * stand-in's SharedPreferences. The server stand-in accepts only tokens of that form; no real
 * service would.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static final String TAG = "Session";
	private static final String PREFS = "com.facebook.standin";
	private static final String KEY_SOCIAL_ID = "socialId";

	private static Session activeSession;
	/** Helpers that move their callback to each new active session, as the SDK's do. */
	private static final List<UiLifecycleHelper> helpers = new ArrayList<UiLifecycleHelper>();

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;

	public Session(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Closes the session that was active before, as the SDK does. */
	public static void setActiveSession(Session session) {
		Session old = activeSession;
		if (old == session)
			return;
		if (old != null)
			old.close();
		activeSession = session;
		for (UiLifecycleHelper helper : new ArrayList<UiLifecycleHelper>(helpers))
			helper.onActiveSessionChanged(old, session);
	}

	/**
	 * Opens the session for the given read permissions. The stand-in asks no one: the sign-in
	 * succeeds at once and the callbacks hear of the opened session.
	 */
	public void openForRead(List<String> permissions) {
		if (state != SessionState.CREATED)
			throw new UnsupportedOperationException("Cannot open a session that is " + state);
		accessToken = "standin-facebook-" + socialId(context);
		Log.d(TAG, "opened with read permissions " + permissions);
		setState(SessionState.OPENED);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	private void close() {
		if (!state.isClosed())
			setState(SessionState.CLOSED);
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback))
			callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	static void addHelper(UiLifecycleHelper helper) {
		helpers.add(helper);
	}

	static void removeHelper(UiLifecycleHelper helper) {
		helpers.remove(helper);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, null);
	}

	/** This device's social id: a random number made on first use and kept from then on. */
	private static synchronized String socialId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_SOCIAL_ID, null);
		if (id == null) {
			id = String.valueOf(100000000 + new SecureRandom().nextInt(900000000));
			prefs.edit().putString(KEY_SOCIAL_ID, id).commit();
		}
		return id;
	}
}
