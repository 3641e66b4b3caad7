/*
 * Decides when to ask the user to rate the app and shows the rating dialog. app_launched counts
 * visits and keeps the time of the first one in shared preferences; once both thresholds are met
 * it opens showRateDialog with its own preferences editor. The dialog's buttons either stop the
 * prompt for good or reset the visit count, writing through that same editor, so showRateDialog
 * needs an editor of the same preferences file.
 */
package ru.telsalor.zemgo.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Prefs;

/**
 * Prompt to rate the app in the store. It keeps its counters in the app's preferences (Prefs),
 * the file whose editor FeedbackFragment passes to showRateDialog.
 */
public class AppRater {

	/**
	 * Set by the rate or the decline button; once true, app_launched returns at once and counts
	 * nothing more.
	 */
	private static final String DONT_SHOW_AGAIN = "apprater_dont_show_again";
	private static final String LAUNCH_COUNT = "apprater_launch_count";
	private static final String DATE_FIRST_LAUNCH = "apprater_date_first_launch";

	/**
	 * The prompt comes by itself only after this many visits and days since the first one.
	 */
	private static final int LAUNCHES_UNTIL_PROMPT = 7;
	private static final int DAYS_UNTIL_PROMPT = 3;

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Prefs.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		// This visit is counted before the check, so the seventh call is the first that can
		// prompt.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launchCount);
		long firstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
		// Zero means no first visit has been stored yet; the current time is stored once and then
		// kept.
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(DATE_FIRST_LAUNCH, firstLaunch);
		}
		// Committed before the dialog opens, because its buttons write through the same editor
		// later.
		editor.commit();

		// Example: with the first visit on day 0, the seventh visit on day 2 gives no prompt; any
		// later visit from day 3 on does, as long as the count has not been reset.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(context, editor);
	}

	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Оцените " + context.getString(R.string.app_name));
		builder.setMessage("Если Вам нравится " + context.getString(R.string.app_name)
				+ ", пожалуйста, поставьте оценку в магазине приложений. Спасибо за поддержку!");
		builder.setCancelable(true);
		builder.setPositiveButton("Оценить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(DONT_SHOW_AGAIN, true);
				editor.commit();
				// The store page is looked up by this app's package name, after the flag is saved.
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + context.getPackageName())));
			}
		});
		builder.setNeutralButton("Напомнить позже", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Starts the count again, so the prompt returns after as many visits.
				editor.putLong(LAUNCH_COUNT, 0);
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Нет, спасибо", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean(DONT_SHOW_AGAIN, true);
				editor.commit();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
