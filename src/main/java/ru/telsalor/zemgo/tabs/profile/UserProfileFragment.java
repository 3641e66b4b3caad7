/*
 * Shows another user's profile, or the signed-in user's own when no user is passed, and lets the
 * viewer act on it: wink, add or remove a friend, send a gift or message, complain, or rate with
 * stars. Data arrives through a chain of background tasks that all report to onTaskComplete.
 * initUI may fetch basic info, then always fetches photos. fillUserPhoto then requests general
 * info, and OnUserInfoComplete hands that to fillUserGeneralInfo, which wires the click listeners.
 * mAsyncTaskManager is replaced before most requests, and the static photos list is shared with
 * the photo viewer.
 */
package ru.telsalor.zemgo.tabs.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.markmao.pullscrollview.ui.widget.PullScrollView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.ViewPagerAdapter;
import ru.telsalor.zemgo.dialogs.ActionVisitorsDialog;
import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.dialogs.SpamUserDialog;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.interfaces.OnUserInfoCompleteListener;
import ru.telsalor.zemgo.models.ComplainUserType;
import ru.telsalor.zemgo.models.TypeGrade;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.ServiceProvider;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.Data;
import ru.telsalor.zemgo.utils.gson_objects.GeneralUserInfoBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;
import ru.telsalor.zemgo.utils.gson_objects.ResetBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.gson_objects.UserByAuthHashBean;
import ru.telsalor.zemgo.utils.tasks.AddUserInFriendTask;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.ComplainUserAvatarTask;
import ru.telsalor.zemgo.utils.tasks.ComplainUserTask;
import ru.telsalor.zemgo.utils.tasks.DeleteFriendTask;
import ru.telsalor.zemgo.utils.tasks.GetUserInfoTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SendStarPointTask;
import ru.telsalor.zemgo.utils.tasks.UserInfoTask;
import ru.telsalor.zemgo.utils.tasks.UserPhotoTask;
import ru.telsalor.zemgo.utils.tasks.WinkTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

/**
 * The fragment is its own listener for clicks, task results, user info and pull-scroll turns, so
 * every result and every tap comes back through methods of this class.
 */
public class UserProfileFragment extends BaseFragment implements View.OnClickListener, OnDialogPhotoDismissListener, AdapterView.OnItemClickListener,
		OnUserInfoCompleteListener, OnTaskCompleteListener, PullScrollView.OnTurnListener {

	/**
	 * Taken from the arguments in onCreate; OnUserInfoComplete later stores the general info in
	 * user.info, which the add-friend branch of onClick reads.
	 */
	private User user;
	/**
	 * Set from the picked image's URI in onActivityResult and then uploaded as the avatar.
	 */
	private String selectedImagePath;
	/**
	 * Static, so it outlives this fragment and is shared by every profile screen. fillUserPhoto
	 * refills it with the shown user's photos, the list that is passed to PhotoActivity.
	 */
	public static List<PhotoBean> photos = new ArrayList<PhotoBean>();
	/**
	 * Rebuilt from each photo list in fillUserPhoto and set on vp.
	 */
	ViewPagerAdapter adapter;
	private PeoplesFragment fr;
	private View view;
	/**
	 * Holds the remove-friend confirmation built by createDialog.
	 */
	private AlertDialog dialog;
	private RelativeLayout userProfileContainer;

	Button buttonWink;
	Button buttonGifts;
	Button buttonAddFriends;
	Button buttonSendMessage;
	Button buttonLanch;
	Button buttonStar;
	/**
	 * Fields without the Text suffix are bound to the ...Text view ids and receive the values;
	 * fields with the suffix are bound to the plain ids and only get a typeface. button1, button5,
	 * button25 and button100 are the star-rating choices that onClick maps to TypeGrade values.
	 */
	TextView name, city, age, height, about, searchFor, alcohol, smoke, needed, heightText, aboutText, searchForText, alcoholText, smokeText,
                neededText, verif, photoText, countFriends, countGifts, countPhoto, button1, button5, button25, button100;
	ImageView avatar, changeAvatar;
	LinearLayout friends, photosContainer, gifts;
    /**
     * True while the star panel is shown; only addStarMenu flips it, so it stays in step with
     * showStarMenu and hideStarMenu.
     */
    private boolean showStarMenu = false;

    ViewPager vp;
    private PullScrollView mScrollView;

	/**
	 * The framework calls this no-argument constructor when it recreates the fragment; onCreate
	 * then expects the arguments bundle to hold the "user" key.
	 */
	public UserProfileFragment() {}

	/**
	 * Only the user goes into the arguments bundle, so the framework can restore it on recreation.
	 * fr is kept in the field only; a recreated fragment has none, and the DeleteFriendTask branch
	 * then skips setDefaultPage.
	 */
	public UserProfileFragment(User user, PeoplesFragment fr) {
		Bundle b = new Bundle();
		b.putSerializable("user", user);
		this.setArguments(b);
		this.fr = fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		user = (User) this.getArguments().getSerializable("user");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so any layout params on the root of profile_screen are not
		// applied.
		view = inflater.inflate(R.layout.profile_screen, null);

		// These static calls change the shared top bar before this screen is drawn, hiding the bar
		// and the coin display and setting the other controls.
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(true);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideAvatar(false);
		MainBarView.showHideMessage(false);
		MainBarView.hideBar(true);
		MainBarView.hideSettings(false);

		initUI(view);
		return view;
	}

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
		verif = (TextView) view.findViewById(R.id.textVerificationText);
		photoText = (TextView) view.findViewById(R.id.textProfilePhotoText);

		countFriends = (TextView) view.findViewById(R.id.textProfileCountFriends);
		countGifts = (TextView) view.findViewById(R.id.textProfileCountGifts);
		countPhoto = (TextView) view.findViewById(R.id.textProfileCountPhotos);
		userProfileContainer = (RelativeLayout) view.findViewById(R.id.userProfileContainer);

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
		buttonAddFriends = (Button) view.findViewById(R.id.buttonProfileAddFriends);
		buttonSendMessage = (Button) view.findViewById(R.id.buttonProfileSendMessage);
		buttonLanch = (Button) view.findViewById(R.id.buttonProfileLanch);
		buttonStar = (Button) view.findViewById(R.id.buttonProfileStar);

		// The lunch button is hidden here, although it keeps its click listener and its branch in
		// onClick.
		this.buttonLanch.setVisibility(View.GONE);

		friends = (LinearLayout) view.findViewById(R.id.buttonProfileCountFriends);
		photosContainer = (LinearLayout) view.findViewById(R.id.buttonProfileCountPhotos);
		gifts = (LinearLayout) view.findViewById(R.id.buttonProfileCountGifts);

        button1 = (TextView) view.findViewById(R.id.image1);
        button5 = (TextView) view.findViewById(R.id.image5);
        button25 = (TextView) view.findViewById(R.id.image25);
        button100 = (TextView) view.findViewById(R.id.image100);

		buttonWink.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		buttonGifts.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		buttonAddFriends.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		buttonSendMessage.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		buttonLanch.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		buttonStar.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));

		changeAvatar.setImageResource(R.drawable.fire);

        // Hands the avatar view to the pull-scroll view, which the pull-scroll widget works with.
        mScrollView.init(avatar);
        // A user that lacks ageAsString, for example one known only by its ids, has its basic info
        // fetched. UserInfoTask is set up only when incrementId is non-null, and its result
        // reaches fillUserInfo through onTaskComplete. A complete user is shown at once.
        if (this.user == null || this.user.ageAsString == null) {
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			// The activity's retained non-configuration object is handed to each new manager
			// before setupTask. The same pattern repeats before every setupTask call except those
			// in complainUser and complainUserAvatar.
			mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
			if (user !=null && user.incrementId!=null) {
				mAsyncTaskManager.setupTask(new UserInfoTask(mActivity, user.incrementId));
			}

		} else {
			fillUserInfo(this.user);
		}
		// Runs on both branches; the photo task starts the chain that later requests general info
		// and wires the buttons.
		getUserPhoto();

	}

	/**
	 * Fills the header from a User. It is called either with the passed user or with the
	 * UserInfoTask result, so the pager touch handling below is installed only on those paths.
	 */
	private void fillUserInfo(User user) {
		imagesLoader.DisplayImage(user.getNormalAvatar(), avatar);
		this.name.setText(user.getUserName());
		this.city.setText(user.city);
		this.city.setVisibility(user.city != null && !user.city.equals("")?View.VISIBLE:View.GONE);
		// A missing age is shown as "0".
		this.age.setText(user.ageAsString != null ? user.ageAsString : "0");

		vp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the enclosing scroll view from taking over the gesture, so horizontal
				// swipes reach the pager; returning false lets the ViewPager still handle the
				// event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Repeats the same request while the pager is past its first page.
				if (position!=0)
					vp.getParent().requestDisallowInterceptTouchEvent(true);
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * The upload runs on a plain thread and its result is not read. It sends the signed-in user's
	 * authHash from Utils.getUser(), not the viewed user's.
	 */
	private void sendAvatar(final  String url) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				ServiceProvider sp = ServiceProvider.getInstance(getActivity());

				sp.uploadAvatar(Utils.getUser().authHash, url);
			}
		});
		thread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1001 is the gallery launched from the photo counter in onClick. The gallery
		// returns the tapped "position", and the viewer opens on that photo. In this file the
		// static photos list is only cleared and refilled, never reassigned, so it stays the
		// ArrayList that the Serializable cast needs.
		if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
			Intent intent = new Intent(mActivity, PhotoActivity.class);
			intent.putExtra("image", (Serializable) photos);
			intent.putExtra("position", data.getExtras().getInt("position"));
			intent.putExtra("incrementId", user.incrementId);
			startActivity(intent);
		} else if (resultCode == Activity.RESULT_OK && requestCode!=1001) {
			Uri selectedImageUri = data.getData();
			this.selectedImagePath = getPath(selectedImageUri);
			if (this.selectedImagePath != null)
				this.sendAvatar(this.selectedImagePath);
		}
	}

	/**
	 * Resolves a content URI to a file path through the media store.
	 */
	public String getPath(Uri uri) {
		// Uses the deprecated managedQuery, which ties the cursor to the activity lifecycle.
		// A URI without a DATA row gives null.
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index == -1 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	@Override
	public void onClick(View v) {
		// Listeners are attached only in fillUserGeneralInfo, so no branch here can run before
		// general info has arrived.
		switch (v.getId()) {
		case R.id.buttonProfileCountFriends:
			mActivity.openFriends(user);
			break;
		case R.id.buttonProfileCountPhotos:
			Intent intent = new Intent();
			intent.putExtra("incrementId", user.incrementId);
			intent.setClass(mActivity, PhotoGalleryActivity.class);
			this.startActivityForResult(intent, 1001);
			break;
		case R.id.buttonProfileCountGifts:
			mActivity.openUserGifts(String.valueOf(user.incrementId));
			break;
		case R.id.buttonProfileAddFriends:
			// user.info is set in OnUserInfoComplete before the listeners are wired, so this check
			// reads fresh data. A friend gets a remove confirmation, and anyone else gets a friend
			// request.
			if (user.info.isInFriends) {
				createDialog(user);
			} else {
				mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
				mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
				mAsyncTaskManager.setupTask(new AddUserInFriendTask(getActivity(), user));
			}
			break;
		case R.id.buttonProfileWink:
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new WinkTask(getActivity(), user));
			break;
		case R.id.buttonProfileGifts:
			// Hands the recipient over through the static field screen 21 reads (ContextDialog.user)
			// before opening it. The same is done with MessagesFragment.user for screen 22.
			ContextDialog.user = user;
			mActivity.openFragment(21, true, true);
			break;
		case R.id.profileChangeAvatar:
			// The complaint dialog is given this fragment, which offers complainUser and
			// complainUserAvatar.
			SpamUserDialog dialog = new SpamUserDialog(user, this);

			dialog.show(getFragmentManager(), "spam");
			break;

		case R.id.buttonProfileSendMessage:
			MessagesFragment.user = user;
			mActivity.openFragment(22, true, true);
			break;
		case R.id.buttonProfileStar:
			// Toggles the star panel; the rating choices below become clickable only while it is
			// shown.
			addStarMenu();
			break;
		case R.id.buttonProfileLanch:
			Toast.makeText(mActivity, "Находится в стадии разработки!", Toast.LENGTH_SHORT).show();
			break;
            // The four rating choices map in order to NOT_VERY, GOOD, COOL and SUPER.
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
		}
	}

	@Override
	public void dialogDismiss(String url, int load) {

	}

	/**
	 * With no user the signed-in user's incrementId is used, so the screen shows one's own photos.
	 */
	private void getUserPhoto() {

		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new UserPhotoTask(getActivity(), user==null?Utils.getUser().incrementId:user.incrementId));

	}

	/**
	 * The only caller in this file, OnUserInfoComplete, passes non-null data, so the block always
	 * runs from there. A giftsCount of -1 leaves the gift counter text as it was. Any other count
	 * is written out, and the value 0 also clears the gifts container's clickable flag.
	 */
	private void fillUserGeneralInfo(Data data) {
		if (data != null) {
			countFriends.setText(String.valueOf(data.friendsCount));
			friends.setClickable((data.friendsCount != 0));
			height.setText(String.valueOf(data.height));
			// The friend button reads as remove when the viewed user is already a friend and as
			// add otherwise; onClick makes the same choice from user.info.
			buttonAddFriends.setText((data.isInFriends ? "ИЗ ДРУЗЕЙ" : "В ДРУЗЬЯ"));
			if (data.giftsCount!=-1)
				countGifts.setText(String.valueOf(data.giftsCount));
			gifts.setClickable((data.giftsCount != 0));
			about.setText(data.about == null ? " - " : data.about);
			verif.setText(data.isVerified?"да":"нет");
			// Each interest enum is mapped to a fixed Russian label, and any unlisted value shows
			// " - ".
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

		// Wiring the listeners here means every button stays inert until both the photo task and
		// the general-info task have finished.
		this.buttonWink.setOnClickListener(this);
		this.buttonAddFriends.setOnClickListener(this);
		this.buttonGifts.setOnClickListener(this);
		this.buttonSendMessage.setOnClickListener(this);
		this.buttonLanch.setOnClickListener(this);
		this.buttonStar.setOnClickListener(this);
		mScrollView.setOnTurnListener(this);
		this.friends.setOnClickListener(this);
		this.photosContainer.setOnClickListener(this);
		this.gifts.setOnClickListener(this);
		this.changeAvatar.setOnClickListener(this);
        button1.setOnClickListener(this);
        button5.setOnClickListener(this);
        button25.setOnClickListener(this);
        button100.setOnClickListener(this);

        // After the screen is ready, the visitors dialog may open; getActionVisitors decides.
        getActionVisitors();
	}

	@Override
	public void onDestroy() {
		this.user = null;
		this.fr = null;
		// Drops the held references and the drawables of the view tree, then asks the VM for a
		// garbage collection.
		unbindDrawables(view);
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void OnUserInfoComplete(Data data) {
		// Null data is ignored, so a failed general-info response leaves the buttons unwired.
		if (data != null) {
			if (user != null)
				user.info = data;
			fillUserGeneralInfo(data);
		}
	}

    @Override
    public void onPause() {
        // Closes an open star panel before pausing, so showStarMenu is false when the screen
        // returns.
        if (showStarMenu)
            addStarMenu();
        super.onPause();
    }

    @Override
	public void onTaskComplete(AsyncTask task) {
		// Results are routed by the task's runtime type. This first check is a separate if, so an
		// AddUserInFriendTask also falls through the else-if chain below, where no branch matches
		// it. task.get() is called after the task has already reported completion.
		if (task instanceof AddUserInFriendTask) {
			try {
				Boolean result = (Boolean) task.get();
				if (result != null && result) {
					Toast.makeText(getActivity(), "Запрос отправлен", Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(getActivity(), "Не удалось отправить запрос", Toast.LENGTH_SHORT).show();
			}catch (InterruptedException  e){

			}catch (ExecutionException e){

			}
		}
		if (task instanceof WinkTask) {
			try {
				Boolean result = (Boolean) task.get();
				if (result != null && result) {

					Toast.makeText(getActivity(), "Вы подмигнули ", Toast.LENGTH_SHORT).show();

		}else
			Toast.makeText(getActivity(), "Не удалось подмигнуть ", Toast.LENGTH_SHORT).show();
			}catch (InterruptedException  e){
				Toast.makeText(getActivity(), "Не удалось подмигнуть ", Toast.LENGTH_SHORT).show();
			}catch (ExecutionException e){
				Toast.makeText(getActivity(), "Не удалось подмигнуть ", Toast.LENGTH_SHORT).show();
			}
		} else if (task instanceof UserPhotoTask) {
			try {
				PhotosBean photo = (PhotosBean) task.get();
				fillUserPhoto(photo);
			} catch (InterruptedException e) {

			} catch (ExecutionException e) {

			}
		} else if (task instanceof GetUserInfoTask) {
			try {
				GeneralUserInfoBean bean = (GeneralUserInfoBean) task.get();
				// A response without data reaches OnUserInfoComplete as null and is ignored there.
				this.OnUserInfoComplete(bean.response.data);
			} catch (InterruptedException e) {

			} catch (ExecutionException e) {

			}
		} else if (task instanceof UserInfoTask) {
			try {
				UserByAuthHashBean bean = (UserByAuthHashBean) task.get();
				// The header is filled only when the response's result flag is true.
				if (bean.response.result)
					fillUserInfo(bean.response.data);
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		} else if (task instanceof DeleteFriendTask) {
			try {
				Boolean result = (Boolean) task.get();
				// On success the people list is reset when fr is present, and then the back press
				// leaves this profile.
				if (result != null && result) {
					Utils.toastText(mActivity, "Удален успешно.");
					if (fr!=null)
						fr.setDefaultPage();
					mActivity.onBackPressed();
				} else {
					Utils.toastText(mActivity, "Не удалось удалить, попробуйте еще раз.");
				}
			} catch (InterruptedException e) {
				Utils.toastText(mActivity, "Не удалось удалить, попробуйте еще раз.");
			} catch (ExecutionException e) {
				Utils.toastText(mActivity, "Не удалось удалить, попробуйте еще раз.");
			}
		} else if (task instanceof ComplainUserAvatarTask) {

		} else if (task instanceof ComplainUserTask) {

		} else if (task instanceof SendStarPointTask) {
            try {
                ResetBean userResult = (ResetBean) task.get();
                    // Any non-null ResetBean counts as success. The panel is toggled closed, since
                    // the rating choices sit in it and it is normally open when a rating is sent.
                    if (userResult != null) {
                        Utils.toastText(mActivity, "Вы поставили оценку");
                        addStarMenu();
                    } else
                        Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
            }catch (InterruptedException e){
                Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
            }catch (ExecutionException e){
                Toast.makeText(getActivity(), "Не удалось связаться с сервером, попробуйте позже", Toast.LENGTH_SHORT).show();
            }
        }
	}

	/**
	 * Counts, the static photos list and the pager all come from the same response list. For
	 * example, 0 photos hides both the pager and the photo label and shows "0". The general-info
	 * request is made only from here, so it waits for the photo task.
	 */
	private void fillUserPhoto(PhotosBean photo) {
		countPhoto.setText(String.valueOf(photo.response.data.size()));
		photosContainer.setClickable((photo.response.data.size() != 0));
		photoText.setVisibility((photo.response.data.size() == 0?View.GONE:View.VISIBLE));
		photos.clear();
		photos.addAll(photo.response.data);
		adapter = new ViewPagerAdapter(getActivity(), photo.response.data, user==null?Utils.getUser().incrementId:user.incrementId);
		vp.setAdapter(adapter);
		vp.setVisibility((photo.response.data.size() == 0?View.GONE:View.VISIBLE));
		getUserInfo();

	}

	@Override
	public void onTurn() {

	}

	/**
	 * General info is keyed by userId, while photos and basic info use incrementId. The value is
	 * null when there is no user.
	 */
	private void getUserInfo() {
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetUserInfoTask(getActivity(), user==null?null:user.userId));
	}

	private void createDialog(final User user) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(user.getUserName());
		builder.setMessage("Хотите удалить из друзей?");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The deletion result returns to onTaskComplete, which reports it and leaves the
				// screen on success.
				mAsyncTaskManager = new AsyncTaskManager(mActivity, UserProfileFragment.this);
				mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
				mAsyncTaskManager.setupTask(new DeleteFriendTask(getActivity(), user.userId));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
		dialog.show();
        // The window attributes are changed after show(). A dimAmount of 0.5 darkens what is
        // behind the dialog by half on the 0 to 1 scale, and the blur flag is added as well.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount=0.5f;
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

    private void getActionVisitors(){
        // The visitors dialog is skipped when the signed-in user is invisible.
        if (!Utils.getUser().isInvisible()) {
            ActionVisitorsDialog dialog = new ActionVisitorsDialog();
            dialog.show(getFragmentManager(), "action");
        }
    }

	public void complainUser(ComplainUserType type, int incrementId) {
		// Unlike the other requests, this one reuses the current manager instead of creating one.
		// The "sent" toast appears as soon as the task is set up; when offline nothing is sent and
		// a no-internet toast appears.
		if (Utils.isOnline(mActivity)) {
			mAsyncTaskManager.setupTask(new ComplainUserTask(mActivity, false, type, user.incrementId));
			Utils.toastText(mActivity, "Отправлено");
		} else {
			Utils.toastText(mActivity, "У Вас отсутствует интернет");
		}
	}

	/**
	 * Same flow as complainUser, with an avatar complaint task.
	 */
	public void complainUserAvatar(int incrementId) {
		if (Utils.isOnline(mActivity)) {
			mAsyncTaskManager.setupTask(new ComplainUserAvatarTask(mActivity, false, user.incrementId));
			Utils.toastText(mActivity, "Отправлено");
		} else {
			Utils.toastText(mActivity, "У Вас отсутствует интернет");
		}
	}

    /**
     * Chooses show or hide from the current flag and then flips it, so every call alternates.
     */
    private void addStarMenu(){

        if (!showStarMenu){
            showStarMenu();
        } else {
            hideStarMenu();
        }
        showStarMenu = !showStarMenu;
    }
    private void hideStarMenu(){
        // TranslateAnimation takes fromX, toX, fromY, toY, so the panel slides vertically by the
        // view's width. For example, a width of 1080 means a 1080-pixel move over 500 ms.
        // fillAfter keeps the end position, and the rating choices stop being clickable.
        TranslateAnimation animate = new TranslateAnimation(0,0,0,view.getWidth());
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.findViewById(R.id.stars).startAnimation(animate);
        view.findViewById(R.id.stars).setVisibility(View.GONE);
        button1.setClickable(false);
        button5.setClickable(false);
        button25.setClickable(false);
        button100.setClickable(false);
    }

    private void showStarMenu(){
        // The reverse slide runs from the width offset back to 0, after which the panel is visible
        // and its choices clickable.
        TranslateAnimation animate = new TranslateAnimation(0,0,view.getWidth(),0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.findViewById(R.id.stars).startAnimation(animate);
        view.findViewById(R.id.stars).setVisibility(View.VISIBLE);
        button1.setClickable(true);
        button5.setClickable(true);
        button25.setClickable(true);
        button100.setClickable(true);
    }
    private void sendRating (TypeGrade stars){
        // Rates by the viewed user's userId; the result is handled in the SendStarPointTask branch
        // of onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
        mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
        mAsyncTaskManager.setupTask(new SendStarPointTask(getActivity(),stars,user.userId));
    }

}
