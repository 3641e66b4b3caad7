/*
 * A feedback form with a title, a text and a star rating. The send button checks each field in
 * turn, hides the keyboard and starts a FeedbackTask through the AsyncTaskManager inherited from
 * BaseFragment. onTaskComplete reads the result: when it succeeds, the form is reset and a high
 * rating also opens the app rating dialog.
 */
package ru.telsalor.zemgo.tabs.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.dialogs.AppRater;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.FeedbackTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class FeedbackFragment extends BaseFragment implements
		OnTaskCompleteListener {

	/**
	 * Assigned here but never read in this class.
	 */
	private boolean pause = false;
	EditText title, text;
	RatingBar rating;
	Button send;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppRater.app_launched(mActivity);
		View view = inflater.inflate(R.layout.feedback_screen, null);
		MainBarView.setTitle("Отзыв");
		title = (EditText) view.findViewById(R.id.feedbackTitle);
		text = (EditText) view.findViewById(R.id.feedbackText);
		rating = (RatingBar) view.findViewById(R.id.feedbackRating);
		send = (Button) view.findViewById(R.id.feedbackSend);
		title.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
		text.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
		send.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String textTitle = title.getText().toString();
				String textText = text.getText().toString();
				// The checks run in order and stop at the first failure, so only one toast shows,
				// for the title before the text before the rating.
				if (!Utils.isContainSymbols(textTitle)) {
					Utils.toastText(mActivity, "Заголовок не может быть пустым");
					return;
				}
				if (!Utils.isContainSymbols(textText)) {
					Utils.toastText(mActivity, "Текст не может быть пустым");
					return;
				}
				// A rating of 0 means no star was chosen.
				if (rating.getRating() == 0) {
					Utils.toastText(mActivity,
							"Оцените пожалуйста наше приложение");
					return;
				}
				hideKeyboard(text);
				hideKeyboard(title);
				mAsyncTaskManager = new AsyncTaskManager(getActivity(),
						FeedbackFragment.this);
				mAsyncTaskManager.handleRetainedTask(getActivity()
						.getSupportFragmentManager());
				mAsyncTaskManager.setupTask(new FeedbackTask(getActivity(),
						textTitle, textText, rating.getRating()));
			}
		});
		return view;
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		BaseBean result;
		try {
			result = (BaseBean) task.get();
			if (result.response.result) {
				// This reads the rating before it is reset below, so for example 4 opens the rate
				// dialog while 3 does not.
				if (rating.getRating() > 3) {
					AppRater.showRateDialog(mActivity, Prefs.getEditor());
				}
				title.setText("");
				text.setText("");
				title.setHint("Тема");
				text.setHint("Текст");
				// Resetting to 0 means the next send must choose a rating again.
				rating.setRating(0);
				Utils.toastText(mActivity, "Сообщение отправлено");
			} else {
				Utils.toastText(mActivity, "Не удалось отправить сообщение");
			}
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}
	}

	@Override
	public void onDestroy() {
		hideKeyboard(text);
		hideKeyboard(title);
		super.onDestroy();
	}
}
