/*
 * Stand-in for com.google.android.gcm.GCMBroadcastReceiver of the GCM client library gcm.jar (not
 * served by any registry): the receiver the manifest declares for the push intents; it passes
 * each one on to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		GCMBaseIntentService.runIntentInService(context, intent);
	}
}
