/*
 * Shows and edits the signed-in user's own profile screen: it fills the views from the stored
 * user, loads the user's photos into a pager, and lets the user change the avatar or open friends,
 * gifts and the photo gallery. Loading is a chain of background tasks run through
 * AsyncTaskManager, each reporting back to onTaskComplete, which dispatches on the task's type.
 * UserPhotoTask is started first; when it finishes, its photos fill the pager and GetUserInfoTask
 * is started, whose completion fills counters and interests from Utils.getUser().getUserInfo().
 * Avatar and photo uploads enter either through the photo dialog's dialogDismiss callback or
 * through onActivityResult, and both end in onTaskComplete, which updates the shared user, saves
 * it with DBHelper and refreshes the views.
 */
package ru.telsalor.zemgo.tabs.profile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markmao.pullscrollview.ui.widget.PullScrollView;
import com.markmao.pullscrollview.ui.widget.PullScrollView.OnTurnListener;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.ViewPagerMyAdapter;
import ru.telsalor.zemgo.dialogs.DialogPhoto;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.interfaces.OnUserInfoCompleteListener;
import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.DBHelper;
import ru.telsalor.zemgo.utils.gson_objects.AvatarBean;
import ru.telsalor.zemgo.utils.gson_objects.Data;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AddUserInFriendTask;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserInfoTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SendAvatarTask;
import ru.telsalor.zemgo.utils.tasks.SendPhotoTask;
import ru.telsalor.zemgo.utils.tasks.UserPhotoTask;
import ru.telsalor.zemgo.utils.tasks.WinkTask;
import ru.telsalor.zemgo.utils.view.ListLikesMenuView;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class AvatarFragment extends BaseFragment implements
		OnClickListener, OnDialogPhotoDismissListener,
		OnItemClickListener, OnUserInfoCompleteListener,
		OnTaskCompleteListener, OnTurnListener {

	/**
	 * Load codes handed to DialogPhoto and returned through dialogDismiss; they pick whether the
	 * chosen file is uploaded as a plain photo or as the new avatar.
	 */
	public static final int LOAD_PHOTO = 0;
	public static final int LOAD_AVATAR = 1;
	TextView name;
	TextView city;
	TextView age;
	ImageView avatar;
	TextView verif;
	TextView height;
	TextView about;
	TextView searchFor;
	TextView alcohol;
	TextView smoke;
	TextView needed;
	LinearLayout photosContainer;
	LinearLayout friends;
	LinearLayout gifts;
	TextView countFriends;
	TextView countGifts;
	TextView countPhoto;
	Button buttonWink;
	Button buttonGifts;
	Button buttonAddFriends;
	Button buttonSendMessage;
	Button buttonLanch;
	TextView heightText;
	TextView aboutText;
	TextView searchForText;
	TextView alcoholText;
	TextView smokeText;
	TextView neededText;
	TextView photoText;
	GridView photoList;
	ImageView changeAvatar;
	Button save;
	private String selectedImagePath;
	ViewPagerMyAdapter adapter;
	ViewPager vp;
	/**
	 * Set to false by the first onResume, so that resume skips a refill that onCreateView has just
	 * done; every later resume refills the views.
	 */
	private boolean isFirst = true;
	private PullScrollView mScrollView;

	/**
	 * Static, so it is shared by all instances of this fragment; fillUserInfo sets it from
	 * Utils.getUser(), onDestroy clears it, and onClick and setUserPhoto read its incrementId.
	 */
	static private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is shared with other profile screens, so the steps below hide the top bar and
		// retitle it for the own-profile case before the views are bound and filled.
		View view = inflater.inflate(R.layout.profile_screen, null);
		MainBarView.setTitle("Профиль");
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(true);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);

		MainBarView.hideBar(true);
		MainBarView.hideSettings(false);
		initUI(view);
		fillUserInfo();

		return view;
	}

	@Override
	public void onResume() {
		// The first resume comes right after onCreateView has already called fillUserInfo, so only
		// later resumes refill, for example after returning from the gallery or photo screens.
		if (!isFirst) {
			fillUserInfo();
		}
		isFirst = false;
		super.onResume();
	}

	/**
	 * Binds every view, applies the semibold font to name, city and age and the regular font to
	 * the rest, and hides the buttons meant for viewing another user's profile. It must run before
	 * fillUserInfo, which writes into these fields.
	 */
	private void initUI(View view) {
		avatar = (ImageView) view.findViewById(R.id.imageProfileAvatar);
		changeAvatar = (ImageView) view.findViewById(R.id.profileChangeAvatar);
		vp = (ViewPager) view.findViewById(R.id.viewPager);

		mScrollView = (PullScrollView) view.findViewById(R.id.scroll_view);

		name = (TextView) view.findViewById(R.id.textProfileName);
		city = (TextView) view.findViewById(R.id.textProfileCity);
		age = (TextView) view.findViewById(R.id.textProfileAge);
		height = (TextView) view.findViewById(R.id.textProfileHeightText);
		about = (TextView) view.findViewById(R.id.textProfileAboutText);
		
		
		searchFor = (TextView) view.findViewById(R.id.textProfileSearchText);
		
		
		alcohol = (TextView) view.findViewById(R.id.textProfileAlcoholText);
		smoke = (TextView) view.findViewById(R.id.textProfileSmokeText);
		needed = (TextView) view.findViewById(R.id.textProfileNeededText);

		heightText = (TextView) view.findViewById(R.id.textProfileHeight);
		aboutText = (TextView) view.findViewById(R.id.textProfileAbout);
		searchForText = (TextView) view.findViewById(R.id.textProfileSearch);
		alcoholText = (TextView) view.findViewById(R.id.textProfileAlcohol);
		smokeText = (TextView) view.findViewById(R.id.textProfileSmoke);
		neededText = (TextView) view.findViewById(R.id.textProfileNeeded);
		photoText = (TextView) view.findViewById(R.id.textProfilePhotoText);
		countFriends = (TextView) view
				.findViewById(R.id.textProfileCountFriends);
		countGifts = (TextView) view.findViewById(R.id.textProfileCountGifts);
		countPhoto = (TextView) view.findViewById(R.id.textProfileCountPhotos);
		verif = (TextView) view.findViewById(R.id.textVerificationText);

		name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		city.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		age.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		height.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		about.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		searchFor.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		alcohol.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		smoke.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		needed.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		heightText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		aboutText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		searchForText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		alcoholText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		smokeText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		neededText.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		verif.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		buttonWink = (Button) view.findViewById(R.id.buttonProfileWink);
		buttonGifts = (Button) view.findViewById(R.id.buttonProfileGifts);
		buttonAddFriends = (Button) view
				.findViewById(R.id.buttonProfileAddFriends);
		buttonSendMessage = (Button) view
				.findViewById(R.id.buttonProfileSendMessage);

		buttonLanch = (Button) view.findViewById(R.id.buttonProfileLanch);
		friends = (LinearLayout) view
				.findViewById(R.id.buttonProfileCountFriends);
		photosContainer = (LinearLayout) view
				.findViewById(R.id.buttonProfileCountPhotos);
		gifts = (LinearLayout) view.findViewById(R.id.buttonProfileCountGifts);

		avatar.setOnClickListener(this);

		buttonWink.setVisibility(View.GONE);
		buttonAddFriends.setVisibility(View.GONE);

		buttonGifts.setVisibility(View.GONE);

		buttonSendMessage.setVisibility(View.GONE);

		buttonLanch.setVisibility(View.GONE);

		view.findViewById(R.id.buttonProfileStar).setVisibility(View.GONE);
		avatar.setOnClickListener(this);
		// The pull scroll view is given the avatar to work with; its turn callback arrives in
		// onTurn, which does nothing.
		mScrollView.setOnTurnListener(this);
		mScrollView.init(avatar);
		friends.setOnClickListener(this);
		photosContainer.setOnClickListener(this);
		gifts.setOnClickListener(this);
		changeAvatar.setOnClickListener(this);
	}

	/**
	 * Refills the basic fields from the user held by Utils and then starts the photo task, whose
	 * completion goes on to load the general info. City and age are hidden when their text is
	 * empty, so an empty city leaves no blank line.
	 */
	private void fillUserInfo() {
		user = Utils.getUser();
		imagesLoader.DisplayImage(user.getNormalAvatar(), avatar);
		ListLikesMenuView.getAdapter().notifyDataSetChanged();
		name.setText(user.getUserName());
		city.setText(user.city);
		city.setVisibility(user.city.equals("") ? View.GONE : View.VISIBLE);
		age.setText(user.ageAsString);
		age.setVisibility(user.ageAsString.equals("") ? View.GONE
				: View.VISIBLE);
		// keep the parent scroll view from taking the pager's swipes
		vp.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		vp.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While the pager is scrolled past its first page, the parent is asked again not
				// to intercept, so horizontal swipes stay with the pager.
				if (position != 0) {
					vp.getParent().requestDisallowInterceptTouchEvent(true);
				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		getUserPhoto();

	}

	/**
	 * Each upload builds a new AsyncTaskManager, replacing the field, and hands it any task
	 * retained by the activity across a configuration change before starting the new
	 * SendAvatarTask; its result comes back in onTaskComplete.
	 */
	private void sendAvatar(String path) {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new SendAvatarTask(getActivity(), path));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1001 is the gallery started from the photos counter in onClick; the picked
		// position and the user's incrementId are passed on to the full-screen photo activity.
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {

			Intent intent = new Intent(mActivity, PhotoActivity.class);
			intent.putExtra("position", data.getExtras().getInt("position"));
			intent.putExtra("incrementId", Utils.getUser().incrementId);

			startActivity(intent);
		} else if (resultCode == Activity.RESULT_OK && requestCode != 1001) {

			// Any other successful request is treated as an image pick: its URI is turned into a
			// file path, and the avatar is uploaded only when a path was found.
			Uri selectedImageUri = data.getData();
			selectedImagePath = getPath(selectedImageUri);
			if (selectedImagePath == null)
				Utils.toastText(mActivity, "Не удалось установить новый аватар");
			else
				sendAvatar(selectedImagePath);
		}
	}

	/**
	 * This resolves a content URI to a file path through the MediaStore DATA column of the first
	 * row, or null when there is no such row or column.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery leaves the cursor to the activity, so it is not closed here.
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		// An empty result makes moveToFirst false, and a provider without the DATA column gives
		// -1; both return null, which onActivityResult reports with a toast.
		if (column_index == -1 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonProfileCountFriends:
			mActivity.openFriends(Utils.getUser());
			break;
		case R.id.buttonProfileCountPhotos:

			// Started for a result so that the picked photo position returns through
			// onActivityResult with request code 1001.
			Intent intent = new Intent();
			intent.putExtra("incrementId", user.incrementId);
			intent.setClass(mActivity, PhotoGalleryActivity.class);
			startActivityForResult(intent, 1001);

			break;
		case R.id.buttonProfileCountGifts:
			mActivity.openUserGifts(String.valueOf(Utils.getUser().incrementId));
			break;
		case R.id.buttonProfileAddFriends:

			mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
			mAsyncTaskManager.handleRetainedTask(getActivity()
					.getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new AddUserInFriendTask(getActivity(),
					user));
			break;
		case R.id.buttonProfileWink:

			mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
			mAsyncTaskManager.handleRetainedTask(getActivity()
					.getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new WinkTask(getActivity(), user));
			break;
		case R.id.profileChangeAvatar:
			// The dialog is given this fragment and LOAD_AVATAR; when it closes it calls
			// dialogDismiss with the chosen path, which starts the avatar upload.
			DialogPhoto photo = new DialogPhoto(this, "Смена аватара",
					LOAD_AVATAR);
			photo.show(getFragmentManager(), "avatar");
			break;
		case R.id.buttonProfileLanch:
			Toast.makeText(mActivity, "Находится в стадии разработки!",
					Toast.LENGTH_SHORT).show();

			break;
		}
	}

	@Override
	public void dialogDismiss(String path, int load) {
		// Load codes other than the two constants are ignored and nothing is uploaded.
		switch (load) {
		case LOAD_PHOTO:
			sendPhoto(path);
			break;
		case LOAD_AVATAR:
			sendAvatar(path);
			break;
		}
	}

	/**
	 * First step of the loading chain; the null argument is passed to UserPhotoTask as given, and
	 * completion continues in onTaskComplete with GetUserInfoTask.
	 */
	private void getUserPhoto() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new UserPhotoTask(getActivity(), null));
	}

	/**
	 * Null data leaves every view unchanged. A gifts count of -1 keeps the previous gift text, yet
	 * the gifts row stays clickable, since only 0 disables it; a friends count of 0 disables the
	 * friends row.
	 */
	private void fillUserGeneralInfo(Data data) {
		if (data != null) {
			countFriends.setText(String.valueOf(data.friendsCount));
			friends.setClickable(data.friendsCount == 0 ? false : true);
			if (data.giftsCount != -1) {
				countGifts.setText(String.valueOf(data.giftsCount));
			}
			gifts.setClickable(data.giftsCount == 0 ? false : true);
			verif.setText(data.isVerified ? "да" : "нет");
			// The interest is mapped to a number kept both on the user and on the Search
			// singleton's gender: GIRL gives 0, GUY gives 1, anything else -1, so a user looking
			// for GUY gets lookingFor 1 and the search defaults to gender 1.
			switch (data.interest.lookingFor) {
			case GIRL:
				user.lookingFor = 0;

				Search.getInstance().gender = 0;
				break;
			case GUY:
				user.lookingFor = 1;
				Search.getInstance().gender = 1;
				break;
			default:
				user.lookingFor = -1;
				Search.getInstance().gender = -1;
				break;
			}
			try {
				// The changed lookingFor is saved to the local database; a failed save is ignored,
				// and the view filling goes on.
				DBHelper.getHelper(mActivity).getUserDao().update(user);
			} catch (SQLException e) {
			}

			height.setText(String.valueOf(data.height));
			buttonAddFriends
					.setText(data.isInFriends ? "В ДРУЗЬЯХ" : "В ДРУЗЬЯ");
			buttonAddFriends.setClickable(data.isInFriends ? false : true);
			// A missing about text and each unmatched enum case below are shown as the dash
			// placeholder, so every field always shows some text.
			about.setText(data.about == null ? " - " : data.about);

			switch (data.interest.lookingFor) {
			case GIRL:
				searchFor.setText("Девушки");
				break;
			case GUY:
				searchFor.setText("Парни");
				break;
			default:
				searchFor.setText(" - ");
				break;
			}
			switch (data.interest.drinking) {
			case NEGATIVE:
				alcohol.setText("Негативное");
				break;
			case NEUTRAL:
				alcohol.setText("Нейтральное");
				break;
			case POSITIVE:
				alcohol.setText("Позитивное");
				break;
			default:
				alcohol.setText(" - ");
				break;
			}

			switch (data.interest.smoking) {
			case NEGATIVE:
				smoke.setText("Негативное");
				break;
			case NEUTRAL:
				smoke.setText("Нейтральное");
				break;
			case POSITIVE:
				smoke.setText("Позитивное");
				break;
			default:
				smoke.setText(" - ");
				break;
			}
			switch (data.interest.searchFor) {
			case SEX:
				needed.setText("Секс");
				break;
			case FLIRT:
				needed.setText("Флирт");
				break;
			case SERIOUS:
				needed.setText("Серьезные отношения");
				break;
			default:
				needed.setText(" - ");
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		// Clears the static user so that no instance keeps the old user after this fragment is
		// destroyed.
		user = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void OnUserInfoComplete(Data data) {

		// The data argument is not used; the info is read from the user held by Utils, which
		// GetUserInfoTask is expected to have updated.
		fillUserGeneralInfo(Utils.getUser().getUserInfo());
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		// The task has already finished when this callback runs, so get() returns its result
		// without waiting.
		if (task instanceof WinkTask) {
			Boolean result;
			try {
				result = ((WinkTask) task).get();
				if (result) {
					Toast.makeText(getActivity(), "Вы подмигнули ",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), "Не удалось подмигнуть ",
							Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			} catch (ExecutionException e) {

				e.printStackTrace();
			}

		} else if (task instanceof AddUserInFriendTask) {
			Boolean result;
			try {
				result = ((AddUserInFriendTask) task).get();
				if (result) {
					Toast.makeText(getActivity(), "Заявка отправлена",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(),
							"Не удалось отправить заявку", Toast.LENGTH_SHORT)
							.show();
				}
			} catch (InterruptedException e) {

				e.printStackTrace();
			} catch (ExecutionException e) {

				e.printStackTrace();
			}
		} else if (task instanceof UserPhotoTask) {
			PhotosBean photoObject = null;
			try {
				// The photos are applied before the info task is started, so the pager and photo
				// count appear first; an exception here also skips loading the info.
				photoObject = ((UserPhotoTask) task).get();
				setUserPhoto(photoObject.response.data);
				mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
				mAsyncTaskManager.handleRetainedTask(getActivity()
						.getLastCustomNonConfigurationInstance());
				mAsyncTaskManager.setupTask(new GetUserInfoTask(getActivity(),
						null));
			} catch (InterruptedException | ExecutionException e) {
			}

		} else if (task instanceof GetUserInfoTask) {
			OnUserInfoComplete(null);
		} else if (task instanceof SendAvatarTask) {
			AvatarBean result = null;
			try {
				result = ((SendAvatarTask) task).get();
				// On success the three avatar URLs are replaced, the new avatar is added to the
				// user's photo list as a PhotoBean built from the response's id and image sizes,
				// and the user is saved before the square avatar and pager are refreshed. A failed
				// save shows the failure toast even though the URLs were already changed in
				// memory.
				if (result != null && result.response.result) {
					Utils.getUser().avatarLargeDirectUrl = result.response.data.large.url;
					Utils.getUser().avatarNormalDirectUrl = result.response.data.normal.url;
					Utils.getUser().avatarSquareDirectUrl = result.response.data.square.url;
					PhotoBean bean = new PhotoBean();
					bean.id = result.response.data.id;
					bean.large = result.response.data.large;
					bean.normal = result.response.data.normal;
					bean.small= result.response.data.small;
					bean.square=result.response.data.square;
					Utils.getUser().getListPhoto().add(bean);

					DBHelper.getHelper(mActivity).getUserDao()
							.update(Utils.getUser());
					Utils.toastText(mActivity,
							"Новый аватар успешно установлен");
					imagesLoader.DisplayImage(Utils.getUser()
							.getSquareAvatar(), avatar);
					setUserPhoto(Utils.getUser().getListPhoto());

				} else {
					Utils.toastText(mActivity,
							"Не удалось установить новый аватар");
				}

			} catch (InterruptedException | ExecutionException e) {
				Utils.toastText(mActivity, "Не удалось установить новый аватар");
			} catch (SQLException e) {
				Utils.toastText(mActivity, "Не удалось установить новый аватар");
			}
		} else if (task instanceof SendPhotoTask) {
			PhotosBean result = null;
			try {
				result = ((SendPhotoTask) task).get();
				// Only the first returned photo is added, at the end of the user's stored list, as
				// the server lists them; the count text follows it.
				if (result != null && result.response.result) {
					Utils.getUser().getListPhoto()
							.add(result.response.data.get(0));
					List<PhotoBean> list = Utils.getUser().getListPhoto();
					countPhoto.setText(String.valueOf(list.size()));
					// The pager's adapter is rebuilt with the grown list so the new photo appears
					// at once.
					adapter = new ViewPagerMyAdapter(mActivity, list, Utils.getUser().incrementId, this);
					vp.setAdapter(adapter);
				} else {
					Utils.toastText(mActivity,
							"Не удалось загрузить новое фото");
				}

			} catch (InterruptedException | ExecutionException e) {
				Utils.toastText(mActivity, "Не удалось загрузить новое фото");
			}

		}
	}

	@Override
	public void onTurn() {

	}

	/**
	 * Stores the list on the user and rebuilds the pager over it. An empty list, for example, sets
	 * the count to 0, makes the photos row not clickable and hides the pager, so no empty gallery
	 * can be opened.
	 */
	private void setUserPhoto(List<PhotoBean> list) {

		Utils.getUser().setListPhotos(list);

		countPhoto.setText(String.valueOf(list.size()));
		photosContainer.setClickable(list.size() == 0 ? false : true);
		adapter = new ViewPagerMyAdapter(getActivity(), list,  user.incrementId,
				this);
		vp.setAdapter(adapter);
		vp.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
	}

	private void sendPhoto(String path) {
		// SendPhotoTask takes an array of paths, so the single chosen file is wrapped in one of
		// length one.
		String[] group = { path };
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new SendPhotoTask(getActivity(), group));
	}

}
