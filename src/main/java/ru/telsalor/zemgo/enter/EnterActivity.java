/*
 * Hosts the sign-in flow in the single container enterRegistration, swapping screens with replace
 * so one shows at a time. The tags "reg", "vk" and "forgot" let onBackPressed tell which screen is
 * up. Any of those three leads back to a fresh login fragment; otherwise back finishes the
 * activity. Fragments call showProgress and hideProgress to toggle the shared progress bar.
 */
package ru.telsalor.zemgo.enter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ProgressBar;

import ru.telsalor.zemgo.R;

public class EnterActivity extends FragmentActivity {

	Fragment enter;
	Fragment reg;
	Fragment auth;
	Fragment forgot;
	Fragment vk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_screen);
		// The login screen is shown on every create.
		goEnter();
	}

	public void goEnter() {
		auth = new AuthorizationFragment();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Left-in animations mark a step back to login; the other screens slide in from the right.
		ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
		ft.replace(R.id.enterRegistration, auth, "auth");
		ft.commit();
	}

	public void goReg() {
		reg = new RegistrationFragment();
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
		ft.replace(R.id.enterRegistration, reg, "reg");
		ft.commit();
	}

	public void openEnterFragment() {
		// Added without a tag, so onBackPressed does not find it and back finishes the activity.
		enter = new EnterFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.enterRegistration, enter);
		ft.commit();
	}

	public void openVKFragment(int enter) {
		// The mode comes from callers, as VKFragment.ENTER_VK or ENTER_MAIL.
		vk = new VKFragment(enter);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
		ft.replace(R.id.enterRegistration, vk, "vk");
		ft.commit();
	}

	public void openForgotFragment() {
		forgot = new ForgotFragment();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
		ft.replace(R.id.enterRegistration, forgot, "forgot");
		ft.commit();
	}

	public void showProgress() {
		((ProgressBar) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		((ProgressBar) findViewById(R.id.progress)).setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Tag lookups find whichever screen replace left in the container. Forgot, registration
		// and VK all go back to login, and with none of them present the activity closes.
		ForgotFragment forgot = (ForgotFragment) getSupportFragmentManager().findFragmentByTag("forgot");
		RegistrationFragment registration = (RegistrationFragment) getSupportFragmentManager().findFragmentByTag("reg");
		VKFragment vk = (VKFragment) getSupportFragmentManager().findFragmentByTag("vk");

		if (forgot != null) {
			goEnter();
		} else if (registration != null) {
			goEnter();
		} else if (vk != null) {
			goEnter();
			getSupportFragmentManager().beginTransaction().remove(vk).commit();
		} else {
			finish();
		}
	}
}
