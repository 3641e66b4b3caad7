/*
 * Drives a three-step account verification screen: email, then phone, then photo. On creation it
 * fetches the server's verification status with GetVerifTask. onTaskComplete maps the returned
 * flags onto the shared user's verif field (current step) and confirm field (sub-state), then
 * setSelectedVerify redraws the step markers, input field and buttons. Clicks and photo picks
 * start VerifTask to submit a value or ConfirmTask to submit a received code, and their results go
 * through updateUser, which writes the new step and sub-state through the user DAO and redraws.
 * All of this state lives in the object returned by Utils.getUser(), and every redraw reads it
 * afresh.
 */
package ru.telsalor.zemgo.tabs.settings;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.dialogs.DialogPhoto;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.gson_objects.VerifBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.ConfirmTask;
import ru.telsalor.zemgo.utils.tasks.GetVerifTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.VerifTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class VerificationFragment extends BaseFragment implements
		OnTaskCompleteListener, OnClickListener, OnDialogPhotoDismissListener {

	/**
	 * Request code handed to DialogPhoto; onActivityResult accepts a result without checking it.
	 */
	public static final int LOAD_VERIF_IMAGE = 23;
	/**
	 * Step indices into steps, textSteps and the first entries of textEnter; they are also the
	 * values stored in the user's verif field.
	 */
	private static final int STEP_EMAIL = 0;
	private static final int STEP_PHONE = 1;
	private static final int STEP_PHOTO = 2;
	/**
	 * Values of the user's confirm field. The first three equal the step indices, so CONFIRM_* and
	 * STEP_* are used interchangeably; -1 means nothing has been submitted yet in the current
	 * step.
	 */
	private static final int CONFIRM_EMAIL = 0;
	private static final int CONFIRM_PHONE = 1;
	private static final int CONFIRM_PHOTO = 2;
	private static final int NOT_CONFIRM_PHOTO = 3;
	private static final int WAIT_CONFIRM_PHOTO = 4;
	private View view;
	/**
	 * Step marker ids, parallel to textSteps, one per STEP_* index.
	 */
	private int[] steps = { R.id.one, R.id.second, R.id.third };
	private int[] textSteps = { R.id.textVerifEmail, R.id.textVerifPhone,
			R.id.textVerifFace };
	private EditText text;
	private Button send, backStep;
	private ImageView lineOne, lineSecond;
	private TextView titleSteps;
	/**
	 * setSelectedVerify reads textEnter entries 0 to 4, so R.array.verif_text needs at least five
	 * strings.
	 */
	private String selectedImagePath, textEnter[];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The status request starts each time the view is built, and no step is drawn until its
		// result reaches onTaskComplete.
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetVerifTask(mActivity));

		MainBarView.setTitle(getString(R.string.verif));
		view = inflater.inflate(R.layout.verification_screen, null);

		text = (EditText) view.findViewById(R.id.textVerify);
		send = (Button) view.findViewById(R.id.sendVerif);
		backStep = (Button) view.findViewById(R.id.backVerifStep);
		lineOne = (ImageView) view.findViewById(R.id.lineOne);
		lineSecond = (ImageView) view.findViewById(R.id.lineSecond);
		titleSteps = (TextView) view.findViewById(R.id.textEnterVerify);

		send.setOnClickListener(this);
		backStep.setOnClickListener(this);
		textEnter = getResources().getStringArray(R.array.verif_text);
		return view;
	}

	/**
	 * Redraws the screen for a step from the user's confirm value, marking earlier steps as done
	 * in the highlight color. In the email and phone steps, confirm -1 shows entry of the address
	 * or number, and any other value switches to code entry with the back button. A step outside 0
	 * to 2 matches no case and changes nothing.
	 */
	private void setSelectedVerify(int step) {
		switch (step) {
		case STEP_EMAIL:
			// A value was already sent, so the field now takes the numeric activation code and
			// backStep lets the user return to entry.
			if (Utils.getUser().confirm != -1) {
				((ImageView) view.findViewById(steps[step])).setSelected(true);
				((TextView) view.findViewById(textSteps[step]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.verif_text_color));
				changeText(getString(R.string.confirm_text));

				text.setText("");
				text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				backStep.setVisibility(View.VISIBLE);
				text.setHint("Введите код активации");
			} else {
				((ImageView) view.findViewById(steps[step])).setSelected(true);
				((TextView) view.findViewById(textSteps[step]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				lineOne.setBackgroundColor(getResources().getColor(
						R.color.verif_text_color));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.verif_text_color));
				// Prefills the saved email, or leaves the field empty if none is stored.
				text.setText((Utils.getUser().email != null) ? Utils.getUser().email
						: "");
				text.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				text.setHint("Введите email");
				changeText(textEnter[STEP_EMAIL]);
				backStep.setVisibility(View.GONE);
			}
			break;
		case STEP_PHONE:
			if (Utils.getUser().confirm != -1) {
				((ImageView) view.findViewById(steps[STEP_EMAIL])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_EMAIL]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[step])).setSelected(true);
				((TextView) view.findViewById(textSteps[step]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));

				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				changeText(getString(R.string.confirm_text));

				text.setText("");
				text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				backStep.setVisibility(View.VISIBLE);
				text.setHint("Введите код активации");
			} else {
				((ImageView) view.findViewById(steps[STEP_EMAIL])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_EMAIL]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[step])).setSelected(true);

				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.verif_text_color));
				((TextView) view.findViewById(textSteps[step]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				changeText(textEnter[STEP_PHONE]);

				text.setText("");
				// This format hint is replaced by the second setHint call two lines below.
				text.setHint("формат : +79123456789");
				text.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
				text.setHint("Введите телефон");
				backStep.setVisibility(View.GONE);
			}
			break;
		case STEP_PHOTO:

			// In the photo step, -1 means no photo has been sent yet. NOT_CONFIRM_PHOTO means it
			// was rejected; another photo can be sent, and only the button text differs.
			if (Utils.getUser().confirm == -1 || Utils.getUser().confirm == NOT_CONFIRM_PHOTO) {

				((ImageView) view.findViewById(steps[STEP_EMAIL])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_EMAIL]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[STEP_PHONE])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_PHONE]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[step])).setSelected(false);
				((TextView) view.findViewById(textSteps[step]))
						.setTextColor(getResources().getColor(
								R.color.verif_text_color));
				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				// Same send state for a first photo and a rejected one; only the button caption
				// differs.
				changeText(textEnter[STEP_PHOTO]);
				text.setVisibility(View.GONE);
				send.setVisibility(View.VISIBLE);
				send.setText((Utils.getUser().confirm != NOT_CONFIRM_PHOTO) ? "Отправить фото"
						: "Ваше фото не прошло верификацию, отправте другое.");
				backStep.setVisibility(View.GONE);
			} else if (Utils.getUser().confirm == WAIT_CONFIRM_PHOTO) {
				((ImageView) view.findViewById(steps[STEP_EMAIL])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_EMAIL]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[STEP_PHONE])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_PHONE]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[step])).setSelected(false);
				((TextView) view.findViewById(textSteps[CONFIRM_PHOTO]))
						.setTextColor(getResources().getColor(
								R.color.verif_text_color));
				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				// Waiting for moderation uses textEnter index 4 and shows only backStep, which
				// resets confirm to -1 and so brings back the send-photo state.
				changeText(textEnter[WAIT_CONFIRM_PHOTO]);
				text.setVisibility(View.GONE);
				send.setVisibility(View.GONE);
				backStep.setVisibility(View.VISIBLE);
			} else {

				((ImageView) view.findViewById(steps[STEP_EMAIL])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_EMAIL]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[STEP_PHONE])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_PHONE]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				((ImageView) view.findViewById(steps[STEP_PHOTO])).setSelected(true);
				((TextView) view.findViewById(textSteps[STEP_PHOTO]))
						.setTextColor(getResources().getColor(
								R.color.notif_likes));
				lineOne.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				lineSecond.setBackgroundColor(getResources().getColor(
						R.color.notif_likes));
				// Any other confirm value, such as CONFIRM_PHOTO after approval, marks all three
				// steps done, hides every control and shows textEnter index 3.
				changeText(textEnter[3]);
				text.setVisibility(View.GONE);
				send.setVisibility(View.GONE);
				backStep.setVisibility(View.GONE);
			}
			break;
		}
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		// A sent value only changes the sub-state: confirm becomes the step, so the email and
		// phone steps switch to code entry, and a photo upload becomes WAIT_CONFIRM_PHOTO.
		if (task instanceof VerifTask) {
			switch (Utils.getUser().verif) {
			case STEP_EMAIL:
				updateUser(STEP_EMAIL, task, true);
				break;
			case STEP_PHONE:
				updateUser(STEP_PHONE, task, true);
				break;
			case STEP_PHOTO:
				updateUser(WAIT_CONFIRM_PHOTO, task, true);
				break;
			}
		} else if (task instanceof ConfirmTask) {
			// A confirmed code advances the step: updateUser sets verif to confirm + 1 and resets
			// confirm. For example, a confirmed email (0) moves to the phone step (1).
			switch (Utils.getUser().confirm) {
			case CONFIRM_EMAIL:
				updateUser(CONFIRM_EMAIL, task, false);
				break;
			case CONFIRM_PHONE:
				updateUser(CONFIRM_PHONE, task, false);
				break;
			case CONFIRM_PHOTO:
				updateUser(CONFIRM_PHOTO, task, false);
				break;
			}
		} else if (task instanceof GetVerifTask) {
			try {
				// A null result or an interrupted or failed task leaves the stored state and the
				// screen untouched.
				VerifBean result = (VerifBean) task.get();
				if (result != null) {
					// Photo flags are checked first. Every branch below sets verif and confirm in
					// memory only, without the DAO update that updateUser performs.
					if (result.response.data.photo
							&& result.response.data.photoApproved) {
						Utils.getUser().verif = CONFIRM_PHOTO;
						Utils.getUser().confirm = CONFIRM_PHOTO;
						setSelectedVerify(Utils.getUser().verif);
					} else if (result.response.data.photoModeratorCanceled) {
						Utils.getUser().verif = CONFIRM_PHOTO;
						Utils.getUser().confirm = NOT_CONFIRM_PHOTO;
						setSelectedVerify(Utils.getUser().verif);
					} else if (result.response.data.photo
							&& !result.response.data.photoApproved
							&& !result.response.data.photoModeratorCanceled) {
						// Example: photo true, photoApproved false, photoModeratorCanceled false
						// gives verif 2 and confirm 4, which is the waiting screen.
						Utils.getUser().verif = CONFIRM_PHOTO;
						Utils.getUser().confirm = WAIT_CONFIRM_PHOTO;
						setSelectedVerify(Utils.getUser().verif);
					} else if ((!result.response.data.phone)
							&& (!result.response.data.photo)) {
						// Reached only when phone and photo are both false. If the local confirm
						// is already CONFIRM_PHONE, the else branch keeps phone code entry on
						// screen.
						if (!result.response.data.phone
								&& Utils.getUser().confirm != CONFIRM_PHONE) {
							if (result.response.data.waitForEmailConfirm
									&& result.response.data.email) {
								// With both email flags set, the email step counts as done and
								// phone number entry is shown.
								Utils.getUser().verif = CONFIRM_PHONE;
								Utils.getUser().confirm = -1;
								setSelectedVerify(Utils.getUser().verif);
							} else if (!result.response.data.waitForEmailConfirm
									&& Utils.getUser().confirm != CONFIRM_EMAIL) {
								if ((result.response.data.email)
										|| (!result.response.data.email)) {
									// Email entry is shown here whatever the email flag holds.
									Utils.getUser().verif = CONFIRM_EMAIL;
									Utils.getUser().confirm = -1;
									setSelectedVerify(Utils.getUser().verif);
								}
							} else {
								// Reached when waitForEmailConfirm is set without email, or when
								// the local confirm is already CONFIRM_EMAIL; this shows email
								// code entry.
								Utils.getUser().verif = CONFIRM_EMAIL;
								Utils.getUser().confirm = CONFIRM_EMAIL;
								setSelectedVerify(Utils.getUser().verif);
							}
						} else {
							Utils.getUser().verif = CONFIRM_PHONE;
							Utils.getUser().confirm = CONFIRM_PHONE;
							setSelectedVerify(Utils.getUser().verif);
						}
					} else {
						// Here photo is false and phone is true, because every combination with
						// photo true matched an earlier branch, so the photo step opens ready to
						// send.
						Utils.getUser().verif = CONFIRM_PHOTO;
						Utils.getUser().confirm = -1;
						setSelectedVerify(Utils.getUser().verif);
					}
				}

			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backVerifStep:
			try {
				// Returns the current step to its entry state and persists it. If the update
				// throws SQLException, confirm is already -1 in memory but the screen is not
				// redrawn.
				Utils.getUser().confirm = -1;
				HelperFactory.getHelper().getUserDao().update(Utils.getUser());
				setSelectedVerify(Utils.getUser().verif);
			} catch (SQLException e) {

			}
			break;
		case R.id.sendVerif:
			// When offline, a tap does nothing except hide the keyboard.
			if (Utils.isOnline(mActivity)) {
				switch (Utils.getUser().verif) {
				case STEP_EMAIL:
					if (Utils.getUser().confirm != -1) {

						// parseLong can still throw after the decimal check, for example on a code
						// too long for a long, and the catch shows the same error toast.
						if (Utils.isContainsDecimal(text.getText().toString())) {
							try {
								// Each submission builds a fresh manager with this fragment as
								// completion listener, so the result reaches onTaskComplete.
								mAsyncTaskManager = new AsyncTaskManager(
										mActivity, this);
								mAsyncTaskManager
										.handleRetainedTask(getActivity()
												.getLastCustomNonConfigurationInstance());
								mAsyncTaskManager
										.setupTask(new ConfirmTask(
												getActivity(),
												Long.parseLong(text.getText()
														.toString()),
												CONFIRM_EMAIL));
							} catch (Exception e) {
								Utils.toastText(mActivity,
										"Неверно введен код");
							}
						} else {
							Utils.toastText(mActivity, "Неверно введен код");
						}
					} else {
						if (Utils.isEmailValid(text.getText().toString())) {
							mAsyncTaskManager = new AsyncTaskManager(mActivity,
									this);
							mAsyncTaskManager
									.handleRetainedTask(getActivity()
											.getLastCustomNonConfigurationInstance());
							mAsyncTaskManager
									.setupTask(new VerifTask(getActivity(),
											STEP_EMAIL, text.getText()
													.toString(), null, null));
						} else {
							Utils.toastText(mActivity, "Неверно введен email");
						}
					}
					break;
				case STEP_PHONE:
					if (Utils.getUser().confirm != -1) {

						if (Utils.isContainsDecimal(text.getText().toString())) {
							try {
								mAsyncTaskManager = new AsyncTaskManager(
										mActivity, this);
								mAsyncTaskManager
										.handleRetainedTask(getActivity()
												.getLastCustomNonConfigurationInstance());
								mAsyncTaskManager
										.setupTask(new ConfirmTask(
												getActivity(),
												Long.parseLong(text.getText()
														.toString()),
												CONFIRM_PHONE));
							} catch (Exception e) {
								Utils.toastText(mActivity,
										"Неверно введен код");
							}
						} else {
							Utils.toastText(mActivity, "Неверно введен код");
						}
					} else {
						// The phone number is sent as typed, with no local format check.
						mAsyncTaskManager = new AsyncTaskManager(mActivity,
								this);
						mAsyncTaskManager
								.handleRetainedTask(getActivity()
										.getLastCustomNonConfigurationInstance());
						mAsyncTaskManager.setupTask(new VerifTask(
								getActivity(), STEP_PHONE, null, text.getText()
										.toString(), null));
					}
					break;
				case STEP_PHOTO:
					// The photo step opens a picker dialog, and the chosen image comes back
					// through dialogDismiss or onActivityResult.
					DialogPhoto dialogPhoto = new DialogPhoto(
							this,
							"Загрузка изображения",
							LOAD_VERIF_IMAGE);
					dialogPhoto.show(getFragmentManager(), "avatar");
					break;
				}
			}
			break;
		}
		// Runs after every click, including offline ones and those that start no task.
		hideKeyboard(text);
	}

	/**
	 * With verifConfirm true (a value was sent), confirm becomes step; with false (a code was
	 * confirmed), verif moves to step + 1 and confirm resets to -1. Only a true response.result
	 * persists and redraws; otherwise a retry toast is shown. All exceptions are dropped, so an
	 * SQLException keeps the in-memory change but skips the redraw.
	 */
	private void updateUser(int step, AsyncTask task, boolean verifConfirm) {
		try {
			BaseBean result = (BaseBean) task.get();
			if (result.response.result) {
				User user = Utils.getUser();
				if (verifConfirm) {
					user.confirm = step;
				} else {
					user.verif = step + 1;
					user.confirm = -1;
				}
				HelperFactory.getHelper().getUserDao().update(user);
				setSelectedVerify(user.verif);
			} else {
				Utils.toastText(getActivity(),
						"Ошибка отправки, попробуйте еще раз");
			}
		} catch (InterruptedException | ExecutionException | SQLException e) {
		}
	}

	/**
	 * Both animations start in the same call, and each later startAnimation on a view replaces the
	 * earlier one. What shows is a 1.5 s fade-in of send, the input and the title with the new
	 * text; fadeout keeps the default duration of zero.
	 */
	private void changeText(String text) {
		AlphaAnimation fadein = new AlphaAnimation(0, 1);
		AlphaAnimation fadeout = new AlphaAnimation(1, 0);
		fadein.setDuration(1500);
		fadein.setFillAfter(true);
		send.startAnimation(fadeout);
		this.text.startAnimation(fadeout);
		titleSteps.startAnimation(fadeout);
		titleSteps.setText(text);
		titleSteps.startAnimation(fadein);
		send.startAnimation(fadein);
		this.text.startAnimation(fadein);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick is ignored, and a result with any request code is accepted.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			selectedImagePath = getPath(selectedImageUri);
			if (selectedImagePath == null) {
				Utils.toastText(mActivity, "Ошибка отправки, попробуйте еще раз");
				return;
			}
			mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
			mAsyncTaskManager.handleRetainedTask(getActivity()
					.getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new VerifTask(mActivity, STEP_PHOTO,
					null, null, selectedImagePath));
		}
	}

	/**
	 * Resolves a content Uri to its file path through the MediaStore DATA column, or null when the
	 * Uri has no row with that column.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// The cursor from managedQuery is managed by the activity, so it is not closed here.
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// getColumnIndex gives -1 when the provider lacks the column, and moveToFirst fails on an
		// empty result.
		if (column_index == -1 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	@Override
	public void dialogDismiss(String url, int load) {
		// The url is sent as the photo path; the load argument is not read.
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new VerifTask(mActivity, STEP_PHOTO, null,
				null, url));
	}

	@Override
	public void onDestroy() {
		// The keyboard is hidden before the base class teardown runs.
		hideKeyboard(text);
		super.onDestroy();
	}
}
