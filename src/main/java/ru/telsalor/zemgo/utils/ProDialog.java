package ru.telsalor.zemgo.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The busy dialog shown by AsyncTaskManager while a task runs.
 */
public class ProDialog extends ProgressDialog {

	/**
	 * Adds nothing to ProgressDialog; any context the dialog can be built with works.
	 */
	public ProDialog(Context context) {
		super(context);
	}
}
