/*
 * Shows one person at a time for star grading and sends the chosen grade to the server. The first
 * resume starts a load through a task manager, and every task reports back to onTaskComplete.
 * Non-image results go through fillUserData, which fills the screen, starts the avatar download,
 * and may check for a low-price coin offer. Later resumes redraw from the stored result instead of
 * loading again. Each grade and each load rebuilds mAsyncTaskManager with this fragment as its
 * listener.
 */
package ru.telsalor.zemgo.tabs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.dialogs.ActionLowPriceDialog;
import ru.telsalor.zemgo.models.TypeGrade;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.ServiceProvider;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.ActionCoinsByLowPriceBean;
import ru.telsalor.zemgo.utils.gson_objects.ResetBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetStarUserTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.ProgressTask;
import ru.telsalor.zemgo.utils.tasks.SendStarPointTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class StarsFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener {

	/**
	 * Person currently on screen. It is set from every non-null account that fillUserData
	 * receives, and both grading and the avatar tap act on it.
	 */
	private User user;
	boolean hide = false;
	/**
	 * Last non-null server answer. A later resume redraws from it without a new request.
	 */
	ResetBean userResult;
	/**
	 * Despite its name, this becomes true once the first load has been requested, because onResume
	 * also sets it.
	 */
	private boolean onPause = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View view = inflater.inflate(R.layout.stars_screen, null);

		MainBarView.setTitle(getString(R.string.tab_stars));
		MainBarView.showHideFilter(false);
		MainBarView.hideBar(false);
		MainBarView.hideMonety(false);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideSettings(false);

		// The four grade views map to NOT_VERY, GOOD, COOL and SUPER in onClick.
		image = (ImageView) view.findViewById(R.id.imageRandomUser);
		notVery = (TextView) view.findViewById(R.id.image1);
		good = (TextView) view.findViewById(R.id.image5);
		cool = (TextView) view.findViewById(R.id.image25);
		superStar = (TextView) view.findViewById(R.id.image100);

		name = (TextView) view.findViewById(R.id.textNameUser);
		country = (TextView) view.findViewById(R.id.textCountryUser);
		age = (TextView) view.findViewById(R.id.textAge);
		coinsPerVote = (TextView) view.findViewById(R.id.coinsPerVote);
		coinsOnEnd = (TextView) view.findViewById(R.id.coinsOnEnd);
		levelCoins = (TextView) view.findViewById(R.id.levelCoins);
		coinsPerVoteText = (TextView) view.findViewById(R.id.coinsPerVoteText);

		notVery.setOnClickListener(this);
		good.setOnClickListener(this);
		cool.setOnClickListener(this);
		superStar.setOnClickListener(this);
		image.setOnClickListener(this);

		return view;
	}

	/**
	 * A fresh manager is built for each request so its result reaches this fragment. The
	 * activity's retained object is handed over before the new task is set up.
	 */
	private void getStarUser() {
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetStarUserTask(getActivity()));
	}

	@Override
	public void onPause() {
		onPause = true;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Only the first resume loads. After that the screen is refilled from userResult, and a
		// null userResult changes nothing.
		if (!onPause) {
			getStarUser();
			onPause = true;
		} else {
			fillUserData(userResult);
		}
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		// The grade cases send a rating and then reach the avatar reset below. The avatar tap
		// returns early and leaves the background as it is.
		switch (v.getId()) {
			case R.id.image1:
				sendRating(TypeGrade.NOT_VERY);
				break;
			case R.id.image5:
				sendRating(TypeGrade.GOOD);
				break;
			case R.id.image25:
				sendRating(TypeGrade.COOL);
				break;
			case R.id.image100:
				sendRating(TypeGrade.SUPER);
				break;
			case R.id.imageRandomUser:
				if (user != null)
					mActivity.openOtherUser(user, null);
				return;

		}
		image.setBackgroundResource(R.drawable.default_avatar);
	}

	private void sendRating(TypeGrade stars) {
		// The grade goes to the person shown; none is shown while no load has brought one (it
		// failed or its progress dialog was cancelled), and a failed later load keeps the last.
		if (user == null)
			return;
		// The reply arrives in onTaskComplete's non-image branch, where it is read as a ResetBean
		// and redrawn like a fresh load.
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new SendStarPointTask(getActivity(), stars, user.userId));

	}

	ImageView image;
	TextView notVery, good, cool, superStar;
	TextView name, country, age, coinsPerVoteText, coinsPerVote, coinsOnEnd, levelCoins;

	private void fillUserData(ResetBean bean) {
		// A failed load (no answer from the server) comes without data and changes nothing.
		if (bean != null && bean.response.data != null) {
			// The answer is stored before the account is checked, so even an answer without an
			// account is kept for later resumes.
			userResult = bean;
			String countyText = "";
			user = bean.response.data.account;
			if (user != null) {
				MainBarView.setMoney(bean.response.data.coins);
				// The avatar is shown in two ways: the downloader's bitmap arrives through
				// onTaskComplete, and imagesLoader also draws it. This relies on the manager
				// created by the last getStarUser or sendRating call.
				mAsyncTaskManager.setupTask(new ImageDownloaderTask(getActivity(), true, user.getLargeAvatar()));
				imagesLoader.DisplayImage(user.getLargeAvatar(), image);
				name.setText(user.firstName.toUpperCase() + " " + user.lastName.toUpperCase());
				// The location is country, then a space, then city. "X" and "Y" give "X Y", an
				// empty country gives "Y", and two empty parts hide the view.
				if (!user.country.equals("")) {
					countyText = user.country + " ";
				}
				if (!user.city.equals("")) {
					countyText += user.city;
				}
				if (countyText.equals(""))
					country.setVisibility(View.INVISIBLE);
				else {
					country.setVisibility(View.VISIBLE);
					country.setText(countyText);
				}
				// The age is cleared first so that a person without an age does not keep the
				// previous person's age.
				age.setText("");
				if (user.ageAsString != null) {
					if (!user.ageAsString.equals(""))
						age.setText(user.ageAsString);
				}

				coinsPerVote.setText(bean.response.data.level.coinsPerVote + " ");
				coinsPerVoteText.setText(Utils.getCountMonets(bean.response.data.level.coinsPerVote) + " за оценку, ");
				coinsOnEnd.setText(" + " + bean.response.data.level.coinsOnEnd);
				// The remaining count is 10 minus voteCounter. For example, a voteCounter of 3
				// shows "ещё 7 оценок".
				levelCoins.setText(" монет за еще " + (10 - bean.response.data.voteCounter) + " оценок");
				Utils.getUser().setUserMoney(bean.response.data.coins);

				// The offer check makes a network request, so it runs only when the device is
				// online.
				if (Utils.isOnline(mActivity)) {
					getActionLow();
				}

			} else {
				Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		// Image downloads come back here as well. A null bitmap leaves the current image in place.
		if (task instanceof ImageDownloaderTask) {
			try {
				Bitmap result = (Bitmap) task.get();
				if (result != null) {
					image.setImageBitmap(result);
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		} else {
			try {
				// Every task that is not an image download is read as a ResetBean, whether it came
				// from a load or from a grade.
				userResult = (ResetBean) task.get();
				if (userResult != null) {
					fillUserData(userResult);
				} else {
					Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
					// With no answer, the four grade views stop taking clicks.
					notVery.setClickable(false);
					good.setClickable(false);
					cool.setClickable(false);
					superStar.setClickable(false);
				}
			} catch (InterruptedException e) {
				Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();

			} catch (ExecutionException e) {
				Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Fetches an image by URL and decodes it. It returns null on a non-200 status, on a missing
	 * body, on any exception, or when BitmapFactory cannot decode the stream.
	 */
	static Bitmap downloadBitmap(String url) {
		final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		final HttpGet getRequest = new HttpGet(url);

		try {
			HttpResponse response = client.execute(getRequest);
			final int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != HttpStatus.SC_OK) {
				return null;
			}

			final HttpEntity entity = response.getEntity();
			if (entity != null) {
				InputStream inputStream = null;
				try {
					inputStream = entity.getContent();
					return BitmapFactory.decodeStream(inputStream);
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
					// Closing the stream and consuming the entity sit in finally, so the
					// connection is released even when decoding throws.
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			// Any failure aborts the request and the method falls through to return null.
			getRequest.abort();
		} finally {
			if (client != null) {
				// The client is closed on every path, including the early return for a non-200
				// status.
				client.close();
			}
		}
		return null;
	}

	/**
	 * Runs downloadBitmap off the main thread. The result is delivered to onTaskComplete through
	 * the manager.
	 */
	class ImageDownloaderTask extends ProgressTask<Bitmap> {

		private String imageUrl;

		public ImageDownloaderTask(Context context, boolean flag, String url) {
			super(context, true);
			imageUrl = url;
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			return downloadBitmap(imageUrl);
		}
	}

	/**
	 * Checks for the low-price coin offer on a new thread, because ServiceProvider makes a network
	 * call. Any exception is swallowed, including a balance string that does not parse.
	 */
	private void getActionLow() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// 2592000 seconds = 30 days since the offer was last shown
					if (!Utils.getUser().isLowPriceActionShow() && Prefs.getDateActionCoinsLow() + 2592000L < System.currentTimeMillis() / 1000
							&& Integer.parseInt(Utils.getUser().getUserMoney()) < 50000 && !Prefs.getActionCoinsLowFirst()) {
						// This is reached only when the offer has not been shown for the user,
						// more than 30 days have passed since the stored date, the balance is
						// under 50000 and the first-time flag is off.
						ServiceProvider sp = ServiceProvider.getInstance(mActivity);
						ActionCoinsByLowPriceBean bean = sp.getActionCoinsByLowPrice();
						if (bean != null && bean.response.result) {
							final ActionLowPriceDialog dialog = new ActionLowPriceDialog(bean);
							dialog.show(getFragmentManager(), "action");
						}
					}
				}
				catch (Exception e){
				}
			}

		});
		t.start();
	}
}
