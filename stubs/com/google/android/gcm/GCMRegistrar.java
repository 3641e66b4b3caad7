/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client library gcm.jar (not served
 * by any registry), with only the members the app calls. There is no push service here: register()
 * makes this device's registration id itself (kept in this stand-in's SharedPreferences) and hands
 * the app's GCMIntentService the REGISTRATION intent the service would have sent. Delivering pushes
 * is the host's part: a RECEIVE intent with the "push_msg" extra given to GCMIntentService (or to
 * GCMBroadcastReceiver).
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";

	private GCMRegistrar() {
	}

	/**
	 * The library also looks for the push service's package; here the stand-in is that service, so
	 * only the API level is left to check.
	 */
	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8)
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
					+ Build.VERSION.SDK_INT + ")");
	}

	/**
	 * Checks that the manifest declares the C2D_MESSAGE permission and receivers for the push
	 * intents, all guarded by the push service's SEND permission.
	 */
	public static void checkManifest(Context context) {
		PackageManager pm = context.getPackageManager();
		String permissionName = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			pm.getPermissionInfo(permissionName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permissionName);
		}
		checkReceiver(context, GCMBaseIntentService.ACTION_REGISTRATION);
		checkReceiver(context, GCMBaseIntentService.ACTION_RECEIVE);
	}

	private static void checkReceiver(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		if (receivers.isEmpty())
			throw new IllegalStateException("No receivers for action " + action);
		for (ResolveInfo receiver : receivers) {
			if (!PERMISSION_GCM_INTENTS.equals(receiver.activityInfo.permission))
				throw new IllegalStateException("Receiver " + receiver.activityInfo.name
						+ " is not set with permission " + PERMISSION_GCM_INTENTS);
		}
	}

	/** This device's registration id, or "" before the first registration. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers this device: the id made on the first registration is kept and handed out again,
	 * and the app's GCMIntentService gets it in a REGISTRATION intent.
	 */
	public static void register(Context context, String... senderIds) {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		String regId = getRegistrationId(context);
		if (regId.length() == 0) {
			regId = "standin-gcm-" + UUID.randomUUID().toString().replace("-", "");
			setRegistrationId(context, regId);
		}
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		GCMBaseIntentService.runIntentInService(context, intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
