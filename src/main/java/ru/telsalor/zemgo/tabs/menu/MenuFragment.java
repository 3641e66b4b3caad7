package ru.telsalor.zemgo.tabs.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;

/**
 * Left side menu. Its ListLikesMenuView is built in the constructor, because MainActivity uses
 * ListLikesMenuView.getAdapter() right after committing this fragment, before onCreateView runs.
 */
public class MenuFragment extends Fragment {

	private View view;

	/**
	 * Used when the system re-creates the fragment. It leaves view null, so onCreateView inflates
	 * it.
	 */
	public MenuFragment() {}

	public MenuFragment(MainActivity activity) {
		view = View.inflate(activity, R.layout.menu_fragment, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A menu re-made by the system builds its view here.
		if (view == null)
			view = inflater.inflate(R.layout.menu_fragment, null);
		return view;
	}

}
