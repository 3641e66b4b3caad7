/*
 * A login screen for email and password and for Facebook; the VK, Mail, registration and
 * forgot-password controls hand off to EnterActivity. An email login and an opened Facebook
 * session each start a task through AsyncTaskManager with this fragment as listener. On a
 * successful result, onTaskComplete opens MainActivity with a SETTINGS push and finishes the enter
 * activity. Facebook session lifecycle calls are forwarded to UiLifecycleHelper, and onDestroy
 * closes the session and clears its token.
 */
package ru.telsalor.zemgo.enter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.GCMIntentService;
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
import ru.telsalor.zemgo.utils.tasks.VKUserTask;

public class AuthorizationFragment extends Fragment implements View.OnClickListener, OnTaskCompleteListener {
	Button facebookButton, login, vkButton, mailButton;
	EditText email, pass;
	EnterActivity main;
	TextView reg, forgot;
	/**
	 * These hold the typed values, and onCreateView writes them back into the fields when this
	 * instance builds its view again.
	 */
	String emailText = "", passText = "";
	private Boolean isUser = false;

	/**
	 * Routes every Facebook session state change to onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private UiLifecycleHelper uiHelper;
	private AsyncTaskManager mAsyncTaskManager;

	private static final String TAG = AuthorizationFragment.class.getSimpleName();

	public static final String FACEBOOK_PROVIDER = "facebook";
	public static final String VK_PROVIDER = "vkontakte";
	public static final String MAIL_PROVIDER = "mailru";

	private static final String TAG_ID_PUSH = "id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// uiHelper must exist before onResume, onPause, onActivityResult, onSaveInstanceState and
		// onDestroy run, because each of them forwards to it.
		uiHelper = new UiLifecycleHelper(getActivity(), callback);
		uiHelper.onCreate(savedInstanceState);
		main = ((EnterActivity) getActivity());
		GCMIntentService.registerService(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.authorization_screen, null);
		login = (Button) view.findViewById(R.id.authEnter);
		reg = (TextView) view.findViewById(R.id.regEnter);
		forgot = (TextView) view.findViewById(R.id.forgotPass);
		vkButton = (Button) view.findViewById(R.id.vkButton);
		mailButton = (Button) view.findViewById(R.id.mailButton);
		email = (EditText) view.findViewById(R.id.authEmail);
		pass = (EditText) view.findViewById(R.id.authPass);
		email.setText(emailText);
		pass.setText(passText);
		login.setOnClickListener(this);
		reg.setOnClickListener(this);
		vkButton.setOnClickListener(this);
		mailButton.setOnClickListener(this);
		forgot.setOnClickListener(this);

		// setFragment makes the login result come back to this fragment's onActivityResult, which
		// passes it on to uiHelper.
		List<String> permissions = new ArrayList<String>();
		permissions.add("user_status");
		LoginButton authButton = (LoginButton) view.findViewById(R.id.facebookButton);
		authButton.setFragment(this);
		authButton.setReadPermissions(permissions);
		// Takes a SHA digest of each signing certificate of the package and logs it in Base64.
		// Both exceptions are swallowed, so the view is still returned.
		try {
			PackageInfo info;
			info = getActivity().getPackageManager().getPackageInfo("ru.telsalor.zemgo", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String keyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash:", keyHash);
			}
		} catch (PackageManager.NameNotFoundException e1) {
		} catch (NoSuchAlgorithmException e) {
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.authEnter:
			login();
			break;
		case R.id.regEnter:
			main.goReg();
			break;
		case R.id.forgotPass:
			main.openForgotFragment();
			break;
		case R.id.vkButton:
			// The VK button saves the typed email and password before the screen is replaced; the
			// Mail button does not.
			emailText = email.getText().toString();
			passText = pass.getText().toString();
			main.openVKFragment(VKFragment.ENTER_VK);
			break;
		case R.id.mailButton:
			main.openVKFragment(VKFragment.ENTER_MAIL);
			break;
		}
	}

	private void login() {
		emailText = email.getText().toString();
		passText = pass.getText().toString();
		// The checks run in this order: empty email, then empty password, then connectivity. Only
		// when all pass is a task started. For example, email "a@b" with an empty password shows
		// the password toast and starts nothing.
		if (emailText.equals("")) {
			Toast.makeText(getActivity(), "Введите email", Toast.LENGTH_SHORT).show();
		} else if (passText.equals("")) {
			Toast.makeText(getActivity(), "Введите пароль", Toast.LENGTH_SHORT).show();
		} else {
			if (!Utils.isOnline(getActivity())) {
				Toast.makeText(getActivity(), "Нет подключения к интернету", Toast.LENGTH_SHORT).show();
				return;
			}
			// A new manager is made on each attempt. handleRetainedTask picks up any task kept
			// across a configuration change. LoginTask gets a null name and gender -1 here;
			// registration passes both.
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new LoginTask(getActivity(), emailText, passText, null, -1, null));

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Catches up on a session that is already opened or closed when the screen resumes, so an
		// opened session still starts the user task.
		Session session = Session.getActiveSession();
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
		// Retains the running task so a new manager can pick it up through
		// getLastCustomNonConfigurationInstance.
		if (mAsyncTaskManager != null) {
			mAsyncTaskManager.retainTask();
		}
		// Every destroy logs out of Facebook, so an opened session does not carry over to the next
		// time this screen is built.
		callFacebookLogout();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);

	}

	/**
	 * Only an opened session acts: it runs VKUserTask with the "facebook" provider, the session's
	 * access token and -1L. A closed state does nothing.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if (session.isOpened()) {
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new VKUserTask(getActivity(), FACEBOOK_PROVIDER, session.getAccessToken(), -1L));

		} else if (state.isClosed()) {
			// nothing
		}
	}

	/**
	 * The result is cast to MoneyBean. A null result, or a false result flag, leaves the user on
	 * this screen. Interrupted and execution failures are ignored.
	 */
	@Override
	public void onTaskComplete(AsyncTask task) {
		MoneyBean res;
		try {
			res = (MoneyBean) task.get();
			if (res == null) {
				return;
			}
			if (res.response.result) {
				// MainActivity gets a PushBean of type SETTINGS, the SETTINGS value under
				// "message", and action "id". The enter activity then finishes, so back does not
				// return to login.
				PushBean push = new PushBean();
				push.params = new PushBodyBean();
				push.params.type = PushType.SETTINGS.name();

				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("push", push);
				intent.putExtra("message", PushType.SETTINGS);
				intent.setAction(TAG_ID_PUSH);
				startActivity(intent);
				getActivity().finish();
			}
		} catch (InterruptedException e) {
			// nothing
		} catch (ExecutionException e) {
			// nothing
		}
	}

	/**
	 * When there is no active session, a new one is created, set as active, then closed with its
	 * token cleared. Either way the active session ends up closed.
	 */
	public void callFacebookLogout() {
		Session session = Session.getActiveSession();
		if (session != null) {

			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
		} else {

			session = new Session(getActivity());
			Session.setActiveSession(session);
			session.closeAndClearTokenInformation();
		}
	}
}
