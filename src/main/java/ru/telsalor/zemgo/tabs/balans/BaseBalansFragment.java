package ru.telsalor.zemgo.tabs.balans;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;

public class BaseBalansFragment extends Fragment {

	/**
	 * Static, so every instance shares the activity of whichever fragment ran onCreate last.
	 */
	protected static BaseBalansActivity mActivity;
	protected static AsyncTaskManager mAsyncTaskManager;
	protected ImageLoader imagesLoader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (BaseBalansActivity) getActivity();
		imagesLoader = Utils.getImageLoader(getActivity());
	}

}
