/*
 * Builds and posts a status-bar notification through the support NotificationCompat builder. The
 * notification uses the app name as its title and shows the badge count. Its sound is picked from
 * a raw resource by type, and tapping it reopens FullscreenActivity. Callers use notification,
 * which passes everything straight to notification11API.
 */
package ru.telsalor.zemgo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

public class NotificationMgr {

	public final static int NID = 32154;
	/**
	 * Тип уведомления - message
	 */
	public static final int TYPE_MESSAGE = 1;
	/**
	 * Уведомление - event
	 */
	public static final int TYPE_EVENT = 2;

	/**
	 * The badge count and ID are passed through unchanged; posting again with the same ID replaces
	 * the earlier notification.
	 */
	public static void notification(Context context, int TYPE, String messageText, int badges, int ID) {
        notification11API(context, TYPE, messageText, badges, ID);
	}

	public static void notification11API(Context context, int TYPE, String messageText, int badge, int ID) {
		// The badge is shown twice: as text in the content info and as the notification number.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
				.setContentText(messageText).setLights(Color.GRAY, 1000, 2000).setContentInfo(badge + "").setNumber(badge)
				.setAutoCancel(true);
		mBuilder.setContentTitle(context.getString(R.string.app_name));

		// Only TYPE_MESSAGE and TYPE_EVENT set a custom sound; any other TYPE posts a silent
		// notification.
		if (TYPE == TYPE_MESSAGE) {
			Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/raw/message");
			mBuilder.setSound(path);
		}
		if (TYPE == TYPE_EVENT) {
			Uri path = Uri.parse("android.resource://" + context.getPackageName() + "/raw/event_mp3");
			mBuilder.setSound(path);
		}
		Intent notificationIntent;


        notificationIntent = new Intent(context, FullscreenActivity.class);

		// CLEAR_TOP with SINGLE_TOP reuses an existing FullscreenActivity at the top of the stack
		// instead of stacking a new copy, so the start-up token check runs again.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		mBuilder.setContentIntent(intent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(ID, mBuilder.getNotification());
	}

}
