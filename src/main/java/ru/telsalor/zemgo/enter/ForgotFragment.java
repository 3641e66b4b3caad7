/*
 * A password-restore screen: the send button validates the email and then runs RestorePassTask
 * through AsyncTaskManager with this fragment as listener. The result is shown as a toast.
 */
package ru.telsalor.zemgo.enter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.RestorePassTask;

public class ForgotFragment extends Fragment implements OnTaskCompleteListener {
	EditText email;
	Button sendPass;
	View view;

	private AsyncTaskManager mAsyncTaskManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.forgot_screen, null);
		email = (EditText) view.findViewById(R.id.forgotEmail);
		sendPass = (Button) view.findViewById(R.id.forgotRecovery);
		sendPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An invalid email only shows a toast; no request is sent.
				if (Utils.isEmailValid(email.getText().toString())) {

					mAsyncTaskManager = new AsyncTaskManager(ForgotFragment.this.getActivity(), ForgotFragment.this);
					// Picks up a task retained across a configuration change before the new one is
					// set up.
					mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
					mAsyncTaskManager.setupTask(new RestorePassTask(ForgotFragment.this.getActivity(), email.getText().toString()));
				} else {
					Utils.toastText(getActivity(), "Неверный email");
				}
					
			}
		});
		return view;
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		try {
			// A null result shows nothing. A false result shows the server's failureMessage, and
			// exceptions are ignored.
			BaseBean res = (BaseBean) task.get();
			if (res != null) {
				if (res.response.result) {
					Toast.makeText(getActivity(), "Новый пароль был выслан Вам на почту", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), res.response.failureMessage, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		}

	}
}
