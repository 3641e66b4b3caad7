/*
 * Shows a WebView sign-in page for either VK or Mail.ru, chosen by the "enter" argument, and
 * checks each page that starts loading for the redirect that carries the access token. When the
 * redirect is found, the token goes into a VKUserTask run through AsyncTaskManager, and
 * onTaskComplete receives the result. If the task returns nothing, a toast is shown; otherwise
 * MainActivity is opened with a SETTINGS push and the host activity finishes. Cache and cookies
 * are cleared before loading, so an earlier session is not reused. The Back key returns to
 * EnterActivity's enter screen and removes this fragment.
 */
package ru.telsalor.zemgo.enter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.perm.kate.api.Auth;
import com.perm.utils.Utils;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.gson_objects.PushBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBodyBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.VKUserTask;

public class VKFragment extends Fragment implements OnTaskCompleteListener {

	AsyncTaskManager mAsyncTaskManager;
	WebView vk;
	/**
	 * With the default -1, loadUrl opens the VK page because -1 is not ENTER_MAIL, but parseUrl
	 * matches neither branch, so no task is ever started.
	 */
	private int enter = -1;
	public static final int	ENTER_VK = 0;
	public static final int	ENTER_MAIL = 1;
	
	public VKFragment() {}

	/**
	 * The value also goes into the arguments, because onCreateView reads "enter" back from there
	 * and would otherwise keep -1 after a recreation through the empty constructor.
	 */
	public VKFragment(int enter) {
		this.enter = enter;
		Bundle args = new Bundle();
		args.putInt("enter", enter);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null)
			enter = getArguments().getInt("enter", -1);
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		// Passes the activity's last non-configuration instance to the task manager before any new
		// task is set up.
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());	
		
		final View vkView = inflater.inflate(R.layout.vk_screen, null);
		vk = (WebView)vkView.findViewById(R.id.vkWeb);
		vk.getSettings().setJavaScriptEnabled(true);
		// Clearing the cache here and the cookies below makes the provider show its login form
		// instead of reusing an earlier signed-in session.
		vk.clearCache(true);
		vk.setWebViewClient(new VkontakteWebViewClient());
		vk.requestFocus(View.FOCUS_DOWN);
				
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		String vkUrl = Auth.getUrl("YOUR_VK_APP_ID", "email, offline");
		String mailUrl = "https://connect.mail.ru/oauth/authorize?client_id=YOUR_MAIL_APP_ID&response_type=token&redirect_uri=http%3A%2F%2Fconnect.mail.ru%2Foauth%2Fsuccess.html";
		vk.loadUrl(enter == ENTER_MAIL ? mailUrl : vkUrl);

		vkView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The host is cast to EnterActivity, so this fragment only works inside that
				// activity; returning true consumes the key so the activity does not also handle
				// Back.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					((EnterActivity)getActivity()).goEnter();
					getActivity().getSupportFragmentManager()
							.beginTransaction().remove(VKFragment.this).commit();
					return true;
				}
				return false;
			}
		});
		
		return vkView;
	}
	
	class VkontakteWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Checking at page start catches the redirect before its page has to load.
			parseUrl(url);
		}
	}
	
	private void parseUrl(String url) {
		try {
			if(url==null)
				return;
			// Only the two redirect prefixes are handled, and a redirect containing "error=" is
			// ignored with no message, leaving the WebView on that page.
			if (url.startsWith(Auth.redirect_url) || url.startsWith("http://connect.mail.ru/oauth/success.html")) {				
				if (!url.contains("error=")){					
					if(enter == ENTER_VK) {
						// Index 0 is the token and index 1 the user id; a non-numeric id makes
						// Long.parseLong throw, which the catch below turns into the toast.
						String[] tokenAndUserId = Auth.parseRedirectUrl(url);				
						mAsyncTaskManager.setupTask(new VKUserTask(getActivity(), "vkontakte", 
								tokenAndUserId[0], Long.parseLong(tokenAndUserId[1])));
					}
					else if (enter == ENTER_MAIL) {
						// The lazy group stops at the next "&", so
						// "access_token=abc&expires_in=86400" yields "abc"; a token at the very
						// end of the URL, with no "&" after it, does not match. The Mail.ru path
						// passes -1 as its user id.
						String access_token = Utils.extractPattern(url, "access_token=(.*?)&");
						mAsyncTaskManager.setupTask(new VKUserTask(getActivity(), "mailru", access_token, -1));
					}				
				}
			}
		} catch (Exception ex) {
			Toast.makeText(getActivity(), "Не удалось получить данные, попробуйте позже.", Toast.LENGTH_SHORT).show();
			return;
		}		
	}
	
	@Override
	public void onTaskComplete(AsyncTask task) {
		try {
			// A refused sign-in keeps this screen, with the same message as a broken redirect
			if (task.get() == null) {
				Toast.makeText(getActivity(), "Не удалось получить данные, попробуйте позже.", Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (Exception e) {
			// An exception from task.get() ends the callback silently, with no toast and no
			// navigation.
			return;
		}
		// The push carries only the SETTINGS type name and is sent as the "push" extra with the
		// action "id"; finish() removes the sign-in activity, so Back will not return to it.
		PushBean push = new PushBean();
		push.params = new PushBodyBean();
		push.params.type = PushType.SETTINGS.name();
		
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("push", push);
		intent.setAction("id");
		startActivity(intent);
		getActivity().finish();
	}
}
