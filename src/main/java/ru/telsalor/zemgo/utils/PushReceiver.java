/*
 * Turns a push payload, read from an intent's "message" extra, into one of three outcomes. It
 * refreshes the open message screen, refreshes the peoples screen, or posts a system notification.
 * A single shared instance keeps the uuid of the last push it handled, so repeats are dropped.
 * Pushes are ignored when there is no current user, when the sender field is -1, or when the push
 * is addressed to a different user id. Any exception during handling is printed and swallowed.
 */
package ru.telsalor.zemgo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Vibrator;
import android.util.Log;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.message.MessageFragment;
import ru.telsalor.zemgo.utils.gson_objects.PushBean;

public class PushReceiver extends BroadcastReceiver {

	private static PushReceiver pushReceiver;

	private static final String TAG_ID_PUSH = "id";

	public static final int NOTIFICATION_ID = 1;

	private Context context;
	/**
	 * Starts empty, so the first push with any non-empty uuid passes the duplicate check.
	 */
	private String lastPushId = "";

	/**
	 * Creates the shared instance on the first call; later calls return the same one and do not
	 * use their context argument.
	 */
	public static PushReceiver getInstance(Context context) {
		if (pushReceiver == null) {
			pushReceiver = new PushReceiver(context);
		}
		return pushReceiver;
	}

	private PushReceiver(Context context) {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void generateNotification(final Context context, final Intent intent) {

		this.context = context;
		Log.w("PUSH", intent.getExtras().getString("message"));
		try {

			if (Utils.getUser() == null)
				return;

			final ServiceProvider sp = ServiceProvider.getInstance(context);
			PushBean push = sp.parsePush(intent.getExtras().getString("message"), context);
			// Both the sender value and a uuid different from the last one handled are required
			// before any further check is made.
			if ((push != null && push.params != null && push.params.from != -1)
					&& (!lastPushId.equals(push.params.uuid))) {
				if(Utils.getUser() != null && push.params.toMongoId.equals(Utils.getUser().userId)){
					// 22: message screen
					if (MainActivity.getCurrentScreen() == MainActivity.OPEN_MESSAGE
							&& MessageFragment.getCurrentUser() != null && MessageFragment.getCurrentUser().userId.equals(push.params.fromUser.userId)
									&& push.params.getType().equals(PushType.MESSAGE)) {
						// Sends an empty message with what=0 so the open chat can refresh itself;
						// no notification is shown in this case.
						MessageFragment.handler.sendEmptyMessage(0);
						lastPushId = push.params.uuid;
					// 3: peoples screen
					} else if (MainActivity.getCurrentScreen() == 3 && push.params.getType().equals(PushType.FRIEND_REQUEST)) {
						PeoplesFragment.handler.sendEmptyMessage(0);
						lastPushId = push.params.uuid;
					} else {
						// No notification is posted when the user's push flag is off, and in that
						// case lastPushId is left unchanged.
						if (!lastPushId.equals(push.params.uuid) && Utils.getUser().push) {
							lastPushId = push.params.uuid;
							Push.setPush(push.params);
							int icon = R.drawable.icon;

							long when = System.currentTimeMillis();

							NotificationManager notificationManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);

							String title = context.getString(R.string.app_name);

							Intent notificationIntent = new Intent(context, MainActivity.class);
							notificationIntent.setAction(TAG_ID_PUSH);
							notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							notificationIntent.putExtra("push", push);
							// FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending
							// intent, so tapping the notification delivers this push's extra
							// rather than an older one.
							PendingIntent intentPending = PendingIntent.getActivity(context, 0, notificationIntent,
									PendingIntent.FLAG_CANCEL_CURRENT);

							Notification notification = new Notification.Builder(context)
									.setContentIntent(intentPending).setContentTitle(title)
									.setContentText(push.message).setSmallIcon(icon).setWhen(when).setAutoCancel(true)
									.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon)).build();

							// Always uses id 0, so each new notification replaces the one before
							// it.
							notificationManager.notify(0, notification);

							if (Utils.getUser().sound) {
								Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
								// Vibrates for 500 ms, and only when the user's sound flag is set.
								v.vibrate(500);
							}

						}

					}
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
