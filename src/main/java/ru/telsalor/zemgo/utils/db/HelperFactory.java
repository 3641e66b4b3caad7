package ru.telsalor.zemgo.utils.db;

import android.content.Context;

/**
 * Static access to the DBHelper singleton, set up by ZemgoApp.
 */
public class HelperFactory {

	private static DBHelper databaseHelper;

	/**
	 * Null until setHelper runs and again after releaseHelper.
	 */
	public static DBHelper getHelper() {
		return databaseHelper;
	}

	public static void setHelper(Context context) {
		databaseHelper = DBHelper.getHelper(context);
	}

	/**
	 * DBHelper.close also resets DBHelper's own singleton.
	 */
	public static void releaseHelper() {
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		// Cleared even when nothing was set, so getHelper then gives null.
		databaseHelper = null;
	}
}
