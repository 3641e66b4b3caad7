/*
 * Tracks whether the soft keyboard is shown and tells registered listeners when that changes; it
 * also shows or hides the keyboard. All state is static, and init must run before showKeyboard or
 * hideKeyboard, since it sets the input method manager that they use. Detection compares the root
 * view's height with the watched view's height on each layout pass.
 */
package ru.telsalor.zemgo.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public class KeyboardMgr {

	private static InputMethodManager inputMethodManager;
	private static View view;

	private static List<OnKeyboardChange> listeners = new ArrayList<OnKeyboardChange>();
	
	public static void showKeyboard(View view) {
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
	}

	public static void hideKeyboard(View view) {
		if (view != null) {
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * A height gap of more than 100 pixels between the root view and v counts as the keyboard
	 * being shown. The keyboardShow flag makes listeners fire only on a change of state, not on
	 * every layout pass.
	 */
	public static void init(View v) {
		inputMethodManager = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		view = v;
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private boolean keyboardShow = false;

			@Override
			public void onGlobalLayout() {

				int heightDiff = view.getRootView().getHeight() - view.getHeight();
				if (heightDiff > 100) {
					if (!keyboardShow) {
						keyboardShow = true;
						onKeyboardChange(true);
					}
				} else {
					if (keyboardShow) {
						keyboardShow = false;
						onKeyboardChange(false);
					}
				}
			}
		});
	}

	private static void onKeyboardChange(boolean show) {
		// Calls listeners in insertion order and skips null entries, which addListener accepts.
		for (int i = 0; i < listeners.size(); i++) {
			OnKeyboardChange listener = listeners.get(i);
			if (listener != null) {
				listener.onKeyboardChange(show);
			}
		}
	}

	public static void addListener(OnKeyboardChange listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the listener false before removing it, so it ends up in the hidden state whatever the
	 * keyboard is doing.
	 */
	public static void removeListener(OnKeyboardChange listener) {
		if (listener != null) {
			listener.onKeyboardChange(false);
		}
		listeners.remove(listener);
	}

	public interface OnKeyboardChange {
		
		public void onKeyboardChange(boolean show);
	}
}
