/*
 * Stand-in for com.facebook.widget.LoginButton of the Facebook SDK 3.x (whose sign-in needs
 * Facebook's servers), with only the members the app calls: a Button for layouts. A click opens the
 * active Session (a new one if there is none or it is closed), which signs in at once with the
 * stand-in token; a click while it is open logs out.
 */
package com.facebook.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

public class LoginButton extends Button {

	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					session.closeAndClearTokenInformation();
					return;
				}
				if (session == null || session.isClosed()) {
					session = new Session(getContext());
					Session.setActiveSession(session);
				}
				session.openForRead(readPermissions);
			}
		});
	}

	/**
	 * The SDK starts its login screen from this fragment. The stand-in signs in without a screen,
	 * so the fragment is not needed.
	 */
	public void setFragment(Fragment fragment) {
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}
}
