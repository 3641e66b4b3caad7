/*
 * Loads, shows and edits the current user's profile form. onCreateView inflates the layout, sets
 * up the shared main bar and calls iniUI, which binds widgets, wires listeners and starts a
 * GetUserInfoTask through the AsyncTaskManager. When that task completes, onTaskComplete calls
 * OnUserInfoComplete, and fillInfo then copies Utils.getUser() into the widgets and keeps that
 * object in settings. The radio buttons, spinners and birthday picker write straight into
 * settings. The save button copies the text fields in, starts a SaveUserInfoTask and shows a toast
 * from its Boolean result.
 */
package ru.telsalor.zemgo.tabs.settings;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.interfaces.OnUserInfoCompleteListener;
import ru.telsalor.zemgo.models.Attitude;
import ru.telsalor.zemgo.models.LookingFor;
import ru.telsalor.zemgo.models.SearchFor;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.Data;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserInfoTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SaveUserInfoTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

/**
 * The fragment is its own click, spinner, task and user-info listener, so every callback shares
 * the settings field and the widget references bound in iniUI.
 */
public class ProfileSettingsFragment extends BaseFragment
		implements View.OnClickListener, OnUserInfoCompleteListener,
		AdapterView.OnItemSelectedListener, OnTaskCompleteListener {
	View view;
	EditText name, lastName, city, about, height;
	TextView nameText, lastNameText, cityText, aboutText, heightText,
			lookingForText, alcoholText, searchText, smokeText, gender,
			birthday, birthdayText;
	Spinner lookingFor, searchFor, alcohol, smoke;
	RadioButton man, woman;
	Button save;
	String[] genderText = { "МУЖСКОЙ", "ЖЕНСКИЙ" };
	/**
	 * Position 0 maps to LookingFor.GUY and 1 to GIRL, both in fillInfo and in onItemSelected, so
	 * reordering this array means changing both switches.
	 */
	String[] loookingForText = { "ПАРНЯ", "ДЕВУШКИ" };
	/**
	 * Positions 0, 1 and 2 map to FLIRT, SEX and SERIOUS in fillInfo and in onItemSelected.
	 */
	String[] searchForText = { "ФЛИРТ", "СЕКС", "СЕРЬЕЗНЫЕ ОТНОШЕНИЯ" };
	/**
	 * The alcohol and smoke spinners share this array; positions 0, 1 and 2 stand for NEUTRAL,
	 * POSITIVE and NEGATIVE in every switch below.
	 */
	String[] attitude = { "НЕЙТРАЛЬНОЕ", "ПОЛОЖИТЕЛЬНОЕ", "ОТРИЦАТЕЛЬНОЕ" };
	ArrayAdapter<String> adapterAlcohol, adapterSmoke, adapterGender,
			adapterLookingFor, adapterSearchFor;

	/**
	 * Null until fillInfo runs. After that it is the User returned by Utils.getUser(); the
	 * callbacks change it in place, and the save task receives this same object.
	 */
	private User settings;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the container's layout params are not applied to the
		// root view.
		view = inflater.inflate(R.layout.profile_settings_screen, null);

		// The main bar is shared, so it is set again each time this view is created: profile
		// title, with the filter, add-photo and message actions hidden.
		MainBarView.setTitle(getString(R.string.profile));
		MainBarView.showHideFilter(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		MainBarView.hideSettings(false);

		iniUI(view);
		return view;
	}

	private void iniUI(View view) {
		// The manager reports finished tasks to this fragment's onTaskComplete. The activity's
		// retained non-configuration instance is passed to it before the new load is set up.
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		name = (EditText) view.findViewById(R.id.textProfileSettingsName);
		lastName = (EditText) view.findViewById(R.id.textProfileSettingsLastName);
		city = (EditText) view.findViewById(R.id.textProfileSettingsCity);
		about = (EditText) view.findViewById(R.id.textProfileSettingsAbout);
		height = (EditText) view.findViewById(R.id.textProfileSettingsHeight);
		birthday = (TextView) view.findViewById(R.id.textProfileSettingsBirthday);
		birthdayText = (TextView) view.findViewById(R.id.textProfileSettingsBirthdayText);
		nameText = (TextView) view.findViewById(R.id.textProfileSettingsNameText);
		lastNameText = (TextView) view.findViewById(R.id.textProfileSettingsLastNameText);
		cityText = (TextView) view.findViewById(R.id.textProfileSettingsCityText);
		aboutText = (TextView) view.findViewById(R.id.textProfileSettingsAboutText);
		heightText = (TextView) view.findViewById(R.id.textProfileSettingsHeightText);
		lookingForText = (TextView) view.findViewById(R.id.textProfileSettingsLookingForText);
		searchText = (TextView) view.findViewById(R.id.textProfileSettingsSearchForText);
		alcoholText = (TextView) view.findViewById(R.id.textProfileSettingsAlcoholText);
		smokeText = (TextView) view.findViewById(R.id.textProfileSettingsSmokeText);
		gender = (TextView) view.findViewById(R.id.textProfileSettingsGenderText);

		birthdayText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		nameText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		lastNameText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		cityText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		aboutText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		heightText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		lookingForText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		searchText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		alcoholText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		smokeText.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		gender.setTypeface(Utils.getFonts(Utils.FONT_BOLD));

		man = (RadioButton) view.findViewById(R.id.radioButtonMan);
		woman = (RadioButton) view.findViewById(R.id.radioButtonWoman);

		lookingFor = (Spinner) view.findViewById(R.id.spinnerProfileSettingsLookingFor);
		searchFor = (Spinner) view.findViewById(R.id.spinnerProfileSettingsSearchFor);
		alcohol = (Spinner) view.findViewById(R.id.spinnerProfileSettingsAlcohol);
		smoke = (Spinner) view.findViewById(R.id.spinnerProfileSettingsSmoke);

		save = (Button) view.findViewById(R.id.buttonSaveProfileSettings);

		// The alcohol and smoke spinners get separate adapter instances over the same attitude
		// array.
		adapterGender = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, genderText);
		adapterLookingFor = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, loookingForText);
		adapterSearchFor = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, searchForText);
		adapterSmoke = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, attitude);
		adapterAlcohol = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner_item, attitude);

		lookingFor.setAdapter(adapterLookingFor);
		searchFor.setAdapter(adapterSearchFor);
		alcohol.setAdapter(adapterAlcohol);
		smoke.setAdapter(adapterSmoke);

		// Android also fires onItemSelected for the first layout and for the setSelection calls in
		// fillInfo. Before the load, settings is null, so onItemSelected does nothing for those
		// early calls.
		lookingFor.setOnItemSelectedListener(this);
		searchFor.setOnItemSelectedListener(this);
		alcohol.setOnItemSelectedListener(this);
		smoke.setOnItemSelectedListener(this);

		birthday.setOnClickListener(this);
		save.setOnClickListener(this);
		man.setOnClickListener(this);
		woman.setOnClickListener(this);

		// The load finishes in onTaskComplete, which fills the form; settings stays null until
		// then, so onClick ignores clicks made before that.
		mAsyncTaskManager.setupTask(new GetUserInfoTask(getActivity(), null));
	}

	private void fillInfo() {

		settings = Utils.getUser();

		// Null city and about fields are shown as empty text. A null bdate is shown as a fixed
		// placeholder instead of a formatted date.
		name.setText(settings.firstName);
		lastName.setText(settings.lastName);
		city.setText(settings.city == null ? "" : Utils.getUser().city);
		about.setText(settings.getUserInfo().about == null ? ""
				: settings.getUserInfo().about);
		birthday.setText(settings.getUserInfo().bdate != null ? Utils
				.getDate(String.valueOf(settings.getUserInfo().bdate), true)
				: "не указана");
		// Height is always written as a number. On save, it must parse back as an integer or the
		// save stops.
		height.setText(String.valueOf(settings.getUserInfo().height));
		// Each enum maps to the spinner position of its label. For example, drinking NEGATIVE
		// selects position 2, and onItemSelected maps position 2 back to NEGATIVE.
		switch (settings.getUserInfo().interest.drinking) {
		case NEGATIVE:
			alcohol.setSelection(2);
			break;
		case NEUTRAL:
			alcohol.setSelection(0);
			break;
		case POSITIVE:
			alcohol.setSelection(1);
			break;
		}
		switch (settings.getUserInfo().interest.smoking) {
		case NEGATIVE:
			smoke.setSelection(2);
			break;
		case NEUTRAL:
			smoke.setSelection(0);
			break;
		case POSITIVE:
			smoke.setSelection(1);
			break;
		}
		switch (settings.getUserInfo().interest.lookingFor) {
		case GIRL:
			lookingFor.setSelection(1);

			break;
		case GUY:
			lookingFor.setSelection(0);

			break;
		}
		switch (settings.getUserInfo().interest.searchFor) {
		case SEX:
			searchFor.setSelection(1);

			break;
		case FLIRT:
			searchFor.setSelection(0);

			break;
		case SERIOUS:
			searchFor.setSelection(2);

			break;
		}
		// Gender 0 checks woman and 1 checks man. Any other value leaves both radio buttons as
		// they were.
		switch (settings.gender) {
		case 0:
			woman.setChecked(true);
			man.setChecked(false);
			break;
		case 1:
			man.setChecked(true);
			woman.setChecked(false);
			break;
		}

	}

	@Override
	public void onClick(View v) {
		if (settings == null)
			return;
		switch (v.getId()) {

		case R.id.radioButtonMan:
			// This value is only provisional: on save, gender is worked out again from
			// woman.isChecked().
			settings.gender = 1;
			woman.setSelected(false);
			man.setSelected(true);
			break;
		case R.id.radioButtonWoman:
			settings.gender = 0;
			woman.setSelected(true);
			man.setSelected(false);
			break;
		case R.id.textProfileSettingsBirthday:
			// bdate holds milliseconds; dropping the last three digits gives seconds. An unset
			// birthday opens the picker on today's date.
			String newDate = settings.info.bdate == null ? String.valueOf(System.currentTimeMillis() / 1000)
					: settings.info.bdate.substring(0, settings.info.bdate.length() - 3);
			// Example: a bdate of "1234567890000" is cut to "1234567890", then multiplied by 1000
			// to get milliseconds. The picker opens on that day's year, month and day in the
			// default time zone.
			Calendar mydate = Calendar.getInstance();
			mydate.setTimeInMillis(Long.parseLong(newDate) * 1000);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// componentTimeToTimestamp returns seconds, and appending "000"
							// restores the millisecond string form. The birthday click handler
							// relies on that form when it strips the last three digits.
							settings.info.bdate = String.valueOf(componentTimeToTimestamp(
									year, monthOfYear, dayOfMonth));
							settings.info.bdate = settings.info.bdate + "000";
							birthday.setText(Utils.getDate(
									settings.info.bdate, true));

						}
					}, mydate.get(Calendar.YEAR), mydate.get(Calendar.MONTH),
					mydate.get(Calendar.DAY_OF_MONTH));
			dialog.show();
			break;
		case R.id.buttonSaveProfileSettings:
			// The save needs a connection and a non-empty name, checked in that order; each
			// failure shows its own toast and starts no task.
			if (Utils.isOnline(getActivity())) {
				if (!name.getText().toString().equals("")) {
					settings.firstName = name.getText().toString();
					settings.lastName = lastName.getText().toString();
					// An empty city field keeps the earlier value in settings instead of clearing
					// it.
					if (!city.getText().toString().equals(""))
						settings.city = city.getText().toString();
					// A height field that is empty or not a number stops the save before the task
					// starts.
					try {
						settings.info.height = Integer.parseInt(height.getText()
								.toString());
					} catch (NumberFormatException e) {
						Utils.toastText(mActivity, "Рост указан неверно");
						// The name fields and city have already been written into settings. An
						// invalid height leaves them changed, but no save task runs and the
						// keyboard stays open.
						break;
					}
					// Woman gives 0; every other state, including neither button checked, gives 1.
					settings.gender = woman.isChecked() ? 0 : 1;
					settings.getUserInfo().about = about.getText().toString();
					// The task gets the settings object itself, so every spinner, radio and date
					// change made earlier is sent along with these fields.
					mAsyncTaskManager.setupTask(new SaveUserInfoTask(
							getActivity(), settings));
					hideKeyboard(about);
					hideKeyboard(city);
					hideKeyboard(height);
					hideKeyboard(lastName);
					hideKeyboard(name);
				} else {
					Utils.toastText(mActivity, "Поле с именем не может быть пуcтым");
				}
			} else {
				Utils.toastText(getActivity(), "Возможно отсутствует интернет");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only checks that data is non-null. fillInfo reads the user again from Utils.getUser() and
	 * does not use data.
	 */
	@Override
	public void OnUserInfoComplete(Data data) {
		if (data != null) {
			fillInfo();
		}
	}

	/**
	 * Starts from the current instant and overwrites year, month and day; month is zero-based, as
	 * DatePicker supplies it. It then sets the hour, minute, second and millisecond fields to zero
	 * and returns whole seconds.
	 */
	private long componentTimeToTimestamp(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return (int) (c.getTimeInMillis() / 1000L);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// This is the reverse of the switches in fillInfo. The null checks ignore selections made
		// before the load finishes.
		if (parent.equals(lookingFor) && settings != null) {
			switch (position) {
			case 0:
				settings.info.interest.lookingFor = LookingFor.GUY;
				break;
			case 1:
				settings.info.interest.lookingFor = LookingFor.GIRL;
				break;
			}
		}
		if (parent.equals(searchFor) && settings != null) {
			switch (position) {
			case 0:
				settings.info.interest.searchFor = SearchFor.FLIRT;
				break;
			case 1:
				settings.info.interest.searchFor = SearchFor.SEX;
				break;
			case 2:
				settings.info.interest.searchFor = SearchFor.SERIOUS;
				break;
			}
		}
		// Alcohol and smoke use the same position-to-Attitude mapping, because both spinners show
		// the attitude array.
		if (parent.equals(alcohol) && settings != null) {
			switch (position) {
			case 0:
				settings.info.interest.drinking = Attitude.NEUTRAL;
				break;
			case 1:
				settings.info.interest.drinking = Attitude.POSITIVE;
				break;
			case 2:
				settings.info.interest.drinking = Attitude.NEGATIVE;
				break;
			}
		}
		if (parent.equals(smoke) && settings != null) {
			switch (position) {
			case 0:
				settings.info.interest.smoking = Attitude.NEUTRAL;
				break;
			case 1:
				settings.info.interest.smoking = Attitude.POSITIVE;
				break;
			case 2:
				settings.info.interest.smoking = Attitude.NEGATIVE;
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Uses the window token of the given field, so any of the form's EditTexts can close the
	 * keyboard for the window.
	 */
	@Override
	public void hideKeyboard(EditText text) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		// The load task's own result is not read; the user info comes from Utils.getUser().
		if (task instanceof GetUserInfoTask) {
			OnUserInfoComplete(Utils.getUser().getUserInfo());
		} else if (task instanceof SaveUserInfoTask) {
			try {
				// The task has already finished, so get() returns at once. A null or false result
				// shows the failure toast, and any exception thrown here shows no toast.
				Boolean result = (Boolean) task.get();
				if (result != null&&result) {
					Toast.makeText(getActivity(), "Сохранено", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getActivity(),
							"Не удалось сохранить данные, попробуйте еще раз",
							Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (Exception e) {
			}

		}
	}

	@Override
	public void onDestroy() {
		// Closes the keyboard for each text field before the base fragment's own teardown runs.
		hideKeyboard(about);
		hideKeyboard(city);
		hideKeyboard(height);
		hideKeyboard(lastName);
		hideKeyboard(name);
		super.onDestroy();
	}
}
