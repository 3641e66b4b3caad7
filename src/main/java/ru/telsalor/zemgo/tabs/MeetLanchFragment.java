package ru.telsalor.zemgo.tabs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.view.CityView;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class MeetLanchFragment extends Fragment {
	
	CityView city;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lanch_screen, null);
		// Configures the shared top bar for this screen: title set, filter, add-photo and message
		// hidden, coins hidden.
		MainBarView.setTitle(getString(R.string.tab_meet));
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(true);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		city = (CityView)view.findViewById(R.id.editTextCitySettings);
		return view;
	}
	
	/**
	 * The city field must be closed when the fragment goes away; city is set only once
	 * onCreateView has run, so a fragment whose view was never made has none to close.
	 */
	public void onDestroy(){
		if (city != null)
			city.close();
		super.onDestroy();
	}

}
