/*
 * A sign-up form with name, email, password and gender radio buttons. The send button validates
 * the fields in order, then runs LoginTask with the name and gender, the same task the login
 * screen uses. On success it opens MainActivity with a SETTINGS push and finishes the enter
 * activity.
 */
package ru.telsalor.zemgo.enter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.MoneyBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBodyBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.LoginTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;

public class RegistrationFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnTaskCompleteListener {
	EditText name, email, pass;
	RadioButton man, woman;
	Button reg;
	String nameText, emailText, passText;
	ArrayAdapter<String> adapterGender;
	/**
	 * Index 0 is female and 1 is male, matching the gender codes the radio buttons and
	 * onItemSelected set.
	 */
	String[] genderText = { "ЖЕНСКИЙ", "МУЖСКОЙ" };
	/**
	 * -1 means no gender chosen. The checked-state test blocks sending until one radio button is
	 * checked.
	 */
	int gender = -1;
	private AsyncTaskManager mAsyncTaskManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.registration_screen, null);
		name = (EditText) view.findViewById(R.id.regName);
		email = (EditText) view.findViewById(R.id.regEmail);
		pass = (EditText) view.findViewById(R.id.regPass);
		reg = (Button) view.findViewById(R.id.regRegistration);
		man = (RadioButton) view.findViewById(R.id.radioButtonMan);
		woman = (RadioButton) view.findViewById(R.id.radioButtonWoman);
		adapterGender = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, genderText);
		reg.setOnClickListener(this);
		man.setOnClickListener(this);
		woman.setOnClickListener(this);

		// One manager is made per view and reused for every send; it reattaches any retained task
		// as the view is built.
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radioButtonMan:
			// Each radio click checks its own button and unchecks the other by hand, setting 1 for
			// man or 0 for woman.
			man.setChecked(true);
			woman.setChecked(false);
			gender = 1;
			break;
		case R.id.radioButtonWoman:
			man.setChecked(false);
			woman.setChecked(true);
			gender = 0;
			break;
		case R.id.regRegistration:
			nameText = name.getText().toString();
			emailText = email.getText().toString();
			passText = pass.getText().toString();
			// Checks run in this order: name fails isContainSymbols, name has a space, bad email,
			// empty password, no gender, offline; the first failure shows its toast and stops. For
			// example, the name "Ann Lee" stops at the space check.
			if (!Utils.isContainSymbols(nameText)) {
				Toast.makeText(getActivity(), "Введите имя", Toast.LENGTH_SHORT).show();
			} else if (nameText.contains(" ")) {
				Utils.toastText(getActivity(), "Имя не может содержать пробел.");
			} else if (!Utils.isEmailValid(emailText)) {
				Toast.makeText(getActivity(), "Введите email.", Toast.LENGTH_SHORT).show();
			} else if (passText.equals("")) {
				Toast.makeText(getActivity(), "Введите пароль.", Toast.LENGTH_SHORT).show();
			} else if (!man.isChecked() && !woman.isChecked()) {
				Utils.toastText(getActivity(), "Выберите пол.");
			} else {
				if (!Utils.isOnline(getActivity())) {
					Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
					return;
				}

				mAsyncTaskManager.setupTask(new LoginTask(getActivity(), emailText, passText, nameText, gender, null));
			}
			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner position is used directly as the gender code, in genderText order.
		gender = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		MoneyBean res;
		try {
			// A null result or a false result flag leaves the form on screen. Unlike login, no
			// "message" extra is added: only the SETTINGS push and action "id" go to MainActivity.
			res = (MoneyBean) task.get();
			if (res == null) {
				return;
			}
			if (res.response.result) {
				PushBean push = new PushBean();
				push.params = new PushBodyBean();
				push.params.type = PushType.SETTINGS.name();

				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("push", push);
				intent.setAction("id");
				startActivity(intent);
				getActivity().finish();
			}
		} catch (InterruptedException e) {
			// Failures are only printed, and the form stays as it is.
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
}
