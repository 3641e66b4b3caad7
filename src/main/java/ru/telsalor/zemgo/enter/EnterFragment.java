/*
 * Inflates the start screen and routes its two buttons to the hosting EnterActivity, which must be
 * this fragment's activity for the casts to hold.
 */
package ru.telsalor.zemgo.enter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;

/**
 * Start screen with the two ways in: log in or register.
 */
public class EnterFragment extends Fragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.enter_fragment, null);
		view.findViewById(R.id.enterLogin).setOnClickListener(this);
		view.findViewById(R.id.enterRegistrationButton).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Each button id maps to one activity call; any other id is ignored.
		switch (v.getId()) {
		case R.id.enterLogin:
			((EnterActivity) getActivity()).goEnter();
			break;
		case R.id.enterRegistrationButton:
			((EnterActivity) getActivity()).goReg();
			break;
		}
	}

}
