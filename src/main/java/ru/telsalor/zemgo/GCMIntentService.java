package ru.telsalor.zemgo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.PushReceiver;

/**
 * GCM Intent Service that handles the message when the phone receives a message
 * via Google Cloud Messenger.
 *
 * <p>
 * In the onMessage() method of the Service,
 * Calls a method that has been "Generate Notification"
 * In PushReceivers
 * Application notifies the user that the event.
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Passed to the base service and to GCMRegistrar.register; it must match the sender configured
	 * for the push backend.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
     * Constructor, passing the registration SENDER_ID
     *
     */
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String registrationId) {
		Log.w("GCM", "UNREGISTERED");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Intent bIntent = new Intent();
        // Only the "push_msg" extra is passed on, under the key "message".
        bIntent.putExtra("message", intent.getExtras().getString("push_msg"));
		PushReceiver.getInstance(context).generateNotification(context, bIntent);

	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The id stored by GCMRegistrar is saved, not the registrationId argument.
		Prefs.setDeviceId(GCMRegistrar.getRegistrationId(context));
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.w("GCM", "UNREGISTERED");
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Gets the GCM device token and saves it to Prefs
	 *
	 * @param ctx
	 *            Context
	 */
	public static void registerService(Context ctx) {
		try {
			// Проверка на обязательное наличие Google Service Framework
			GCMRegistrar.checkDevice(ctx);

			// Проверка на обязательное наличие manifest.xml
			GCMRegistrar.checkManifest(ctx);

			// Непосредственно регистрация устройства.
			String regId = GCMRegistrar.getRegistrationId(ctx);
			Log.e("registration_ID", regId);

			// An empty id means the device is not registered yet. Registration finishes
			// asynchronously, so the id read right after may still be empty; onRegistered stores
			// it later.
			if (regId.equals("")) {
				GCMRegistrar.register(ctx, SENDER_ID);
				regId = GCMRegistrar.getRegistrationId(ctx);
			}
			Prefs.setDeviceId(regId);

		} catch (Exception e) {
			Log.e("GCM", "GCM Error");
			e.printStackTrace();
		}
	}
}
