package ru.telsalor.zemgo.tabs.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;

/**
 * Base of the app's screens. The host activity and task manager are shared statically, while each
 * instance has its own image loader.
 */
public class BaseFragment extends Fragment {

	/**
	 * Static, so every instance shares the activity of whichever fragment ran onCreate last.
	 * Screens hosted by BaseBalansActivity would fail the cast; that activity is never started.
	 */
	protected static MainActivity mActivity;
	protected static AsyncTaskManager mAsyncTaskManager;
	protected ImageLoader imagesLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		imagesLoader = Utils.getImageLoader(getActivity());
	}

	/**
	 * Back from this screen. The tab hosts (BaseTabFragment, SettingsFragment, BaseBalansTab) pop
	 * it from their stack when this returns true; a screen shown in the main content area is left
	 * through the activity's own Back.
	 */
	public boolean onBackPressed() {
		if (getId() == R.id.content)
			mActivity.onBackPressed();
		// Always true, so a tab host pops the screen in every case.
		return true;
	}

	public void hideKeyboard(EditText text) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the field's window token, so the field has to be attached to a window.
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}

	/**
	 * Releases the drawables of a view tree. An AdapterView does not support removeAllViews, so
	 * its children are only unbound.
	 */
	protected void unbindDrawables(View view) {
		// Detaching the callback keeps a drawable that outlives the view from holding a reference
		// back to it.
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup) {
			// Children are unbound first; only then is the group emptied.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	protected int getDp(int dp) {
		return Utils.getDp(dp, getActivity());
	}

}
