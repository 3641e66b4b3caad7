/*
 * Hosts the app's main screen for the user stored in the local database. onCreate loads that user
 * and sets up a GetCountPushesTask; when it finishes, onTaskComplete sets up a UserInfoTask, and
 * when that finishes it calls OnLoginComplete. OnLoginComplete builds both sliding menus and opens
 * the first screen. Screens are swapped into R.id.content by openFragment(int), which maps a menu
 * index or code constant to a fragment, and by the Fragment overload that every opener ends in. A
 * push carried by action "id" is routed by openPushFragment, from OnLoginComplete at start or from
 * onNewIntent later.
 */
package ru.telsalor.zemgo.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.SlidingMenu;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.GCMIntentService;
import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.dialogs.ActionVisitorsDialog;
import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.interfaces.OnLoginCompleteListener;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.balans.BalansFragment;
import ru.telsalor.zemgo.tabs.balans.BaseBalansTab;
import ru.telsalor.zemgo.tabs.balans.NevidimostFragment;
import ru.telsalor.zemgo.tabs.balans.UpFragment;
import ru.telsalor.zemgo.tabs.balans.ZasvetisFragment;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.gifts.GiftsFragment;
import ru.telsalor.zemgo.tabs.gifts.UserGiftsFragment;
import ru.telsalor.zemgo.tabs.menu.FriendsFragment;
import ru.telsalor.zemgo.tabs.menu.MenuFragment;
import ru.telsalor.zemgo.tabs.message.MessageFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.tabs.profile.AvatarFragment;
import ru.telsalor.zemgo.tabs.profile.UserProfileFragment;
import ru.telsalor.zemgo.tabs.settings.FeedbackFragment;
import ru.telsalor.zemgo.tabs.settings.SettingsFragment;
import ru.telsalor.zemgo.utils.KeyboardMgr;
import ru.telsalor.zemgo.utils.LocationUser;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.CountPushesBean;
import ru.telsalor.zemgo.utils.gson_objects.PushBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetCountPushesTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.UserInfoTask;
import ru.telsalor.zemgo.utils.view.ListLikesMenuView;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class MainActivity extends FragmentActivity implements
		KeyboardMgr.OnKeyboardChange, OnLoginCompleteListener, OnTaskCompleteListener {

	/**
	 * Set in onCreate to the newest instance; being static, it keeps that instance until another
	 * onCreate replaces it, as main does.
	 */
	public static Context context;
	private AsyncTaskManager mAsyncTaskManager;

	/**
	 * FACEBOOK_LOGIN is the request code onActivityResult checks; the result it returns is a
	 * screen code for openFragment(int).
	 */
	public final static int ZEMGO_LOGIN = 0;
	public final static int FACEBOOK_LOGIN = 1;
	public final static int VK_LOGIN = 2;
	/**
	 * I_LIKES through PEOPLES are handed to PeoplesFragment as its first argument, one per list
	 * screen opened in openFragment(int).
	 */
	public final static int I_LIKES = 31;
	public final static int LIKES = 32;
	public final static int VISITORS = 33;
	public final static int MUTUAL = 34;
	public final static int FRIENDS = 35;
	public final static int USER_PROFILE = 23;
	public final static int PEOPLES = 36;
	/**
	 * OPEN_GIFTS, OPEN_MESSAGE, ZASVETIS, UP, NEVIDIMOST, STAR, ACTION_VISITORS and
	 * ACTION_LOW_PRICE are case labels in openFragment(int). They must stay distinct from the menu
	 * indices 0 to 8 and from the ListLikesMenuView constants there, since Java rejects duplicate
	 * labels at compile time.
	 */
	public final static int OPEN_GIFTS = 21;
	public final static int OPEN_MESSAGE = 22;
	public final static int PHOTO = 41;
	public final static int PROFILE_SETTINGS = 42;
	public final static int ZASVETIS = 43;
	public final static int UP = 44;
	public final static int NEVIDIMOST = 45;
	public final static int STAR = 46;
	public final static int USER_GIFTS = 47;
	
	public final static int ACTION_VISITORS= 57;
	public final static int ACTION_TWO = 58;
	public final static int ACTION_LOW_PRICE = 59;
	
	public static final int BALANS_TAB = 61;

	/**
	 * Holds the code last passed to openFragment(int), or the code set by openPushFragment, and
	 * drops to 0 after a back-stack pop. Fragments opened directly through the Fragment overload
	 * leave it unchanged.
	 */
	private static int current = 0;

	private LocationUser loc;
	/**
	 * Both menus stay null until OnLoginComplete builds them, which is why onBackPressed checks
	 * each one for null first.
	 */
	public static SlidingMenu menu, menuFriends;
	public static Activity main;
	boolean photo = false;
	/**
	 * Kept until OnLoginComplete or onNewIntent can route them; openPushFragment clears action
	 * afterwards so one push opens its screen only once.
	 */
	private String action;
	private PushBean push;
	/**
	 * True for 2000 ms after a back press on an empty back stack, then reset by a Timer thread.
	 */
	private boolean isClose = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_screen);
		context = this;
		GCMIntentService.registerService(this);
		action = getIntent().getAction();
		if (getIntent() != null && getIntent().getExtras() != null)
			push = (PushBean) getIntent().getExtras().getSerializable("push");
		main = this;
		try {
			// Everything below needs the stored user, so a missing user or a database error calls
			// finish().
			Utils.setUser(HelperFactory.getHelper().getUserDao().getMyUser());
			if (Utils.getUser() == null) {
				finish();
			}
			mAsyncTaskManager = new AsyncTaskManager(this, this);
			// The manager takes over whatever the previous instance retained across a
			// configuration change before GetCountPushesTask is set up as the first step of the
			// chain continued in onTaskComplete.
			mAsyncTaskManager
					.handleRetainedTask(getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new GetCountPushesTask(this));
		} catch (SQLException e) {
			finish();
		}

	}

	@Override
	protected void onStart() {
		// Reports the activity's start and stop to Google Analytics through EasyTracker.
		EasyTracker.getInstance(this).activityStart(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		EasyTracker.getInstance(this).activityStop(this);
		super.onStop();
	}

	@Override
	protected void onPause() {
		photo = true;
		super.onPause();

	}

	public void onResume() {
		// Returning without a stored user ends the activity; otherwise the push counters in the
		// bar are refreshed.
		if (Utils.getUser() == null) {
			finish();
		}
		MainBarView.updatePushes();
		super.onResume();
	}

	/**
	 * A notification tapped while the activity exists arrives here rather than in onCreate, so
	 * action and push are replaced and routed immediately; without a push extra the last push
	 * received is routed, not an earlier one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Utils.getUser() == null) {
			finish();
		}
		action = intent.getAction();
		push = null;
		if (intent.getExtras() != null)
			push = (PushBean) intent.getExtras().getSerializable("push");

		super.onNewIntent(intent);
		openPushFragment();
	}

	public void onBackPressed() {
		// Back first closes whichever sliding menu is open, then pops a fragment, and only on an
		// empty stack starts the exit sequence.
		if (menu != null && menu.isMenuShowing())
			menu.showContent();
		else if (menuFriends != null && menuFriends.isMenuShowing()) {
			menuFriends.showContent();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			if (fm.getBackStackEntryCount() > 0) {
				// The screen a pop returns to was not reopened through openFragment(int), so
				// current is reset to 0 rather than left at the popped screen's code.
				current = 0;
				fm.popBackStack();
			} else {
				if (isClose)
					finish();
				else {
					// second back press within 2 seconds closes the app
					isClose = true;
					Toast.makeText(getBaseContext(),
							getString(R.string.exit_app), Toast.LENGTH_SHORT)
							.show();
					// The Timer fires on its own thread after 2000 ms, so a second press later
					// than that only shows the toast again.
					Timer t = new Timer();
					t.schedule(new TimerTask() {

						@Override
						public void run() {
							isClose = false;

						}
					}, 2000);
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FACEBOOK_LOGIN && resultCode == RESULT_OK) {
			// The returned screen code defaults to -1, which openFragment(int) stores but opens
			// nothing for.
			int result = data.getIntExtra("result", -1);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					openFragment(result, false, false);

				}
			});
		} else {
			// Request code 10001 goes to BalansFragment.mHelper; the result reaches super a second
			// time only if the helper does not handle it.
			if (requestCode == 10001) {
				if (!BalansFragment.mHelper.handleActivityResult(requestCode,
						resultCode, data)) {
					super.onActivityResult(requestCode, resultCode, data);
				}
			}
		}

	}

	@Override
	public void onKeyboardChange(boolean isVisible) {

	}

	/**
	 * Maps a screen code to a new fragment and highlights its menu item. withAnim adds a fade, and
	 * back puts the transaction on the back stack.
	 */
	public void openFragment(int index, boolean withAnim, boolean back) {
		current = index;
		if (index != -1) {
			Fragment fragment = null;
			switch (index) {

			case 0:
				// The own profile is a root screen: the back stack is emptied first, so back from
				// it reaches the exit sequence instead of older screens.
				clearFragmentBack();
				fragment = new AvatarFragment();
				break;
			case 1:
				ListLikesMenuView.getAdapter().setSelected(1);
				fragment = new PeoplesFragment(PEOPLES, Utils.getUser());
				break;
			case 2:
				fragment = new StarsFragment();
				break;
			case 3:
				ListLikesMenuView.setCurrentItem(3);
				fragment = new PeoplesFragment(FRIENDS, Utils.getUser());
				break;
			case 4:
				ListLikesMenuView.getAdapter().setSelected(4);
				fragment = new MessagesFragment();
				break;
			case 6:
				ListLikesMenuView.setCurrentItem(6);
				fragment = new BaseBalansTab();
				break;
			case 7:
				ListLikesMenuView.setCurrentItem(7);
				fragment = new FeedbackFragment();
				break;
			case 8:
				fragment = new SettingsFragment();
				break;
			case ListLikesMenuView.USER_LIKES:
				ListLikesMenuView.getAdapter().setSelected(ListLikesMenuView.USER_LIKES);
				fragment = new PeoplesFragment(LIKES, Utils.getUser());
				break;
			case ListLikesMenuView.USER_I_LIKES:
				ListLikesMenuView.getAdapter().setSelected(ListLikesMenuView.USER_I_LIKES);
				fragment = new PeoplesFragment(I_LIKES, Utils.getUser());
				break;
			case ListLikesMenuView.USER_MUT_LIKES:
				ListLikesMenuView.getAdapter().setSelected(ListLikesMenuView.USER_MUT_LIKES);
				fragment = new PeoplesFragment(MUTUAL, Utils.getUser());
				break;
			case ListLikesMenuView.USER_VISITORS:
				ListLikesMenuView.getAdapter().setSelected(ListLikesMenuView.USER_VISITORS);
				fragment = new PeoplesFragment(VISITORS, Utils.getUser());
				break;
			case OPEN_GIFTS:
				// GiftsFragment gets whichever user ContextDialog.user holds at this moment.
				fragment = new GiftsFragment(ContextDialog.user);
				break;
			case OPEN_MESSAGE:
				// A single message sits under menu item 4, the messages list. Its partner comes
				// from MessagesFragment.user, which must be set before this code is opened, as
				// openPushFragment does.
				ListLikesMenuView.setCurrentItem(4);
				fragment = new MessageFragment(MessagesFragment.user);
				break;
			case ZASVETIS:
				ListLikesMenuView.setCurrentItem(6);
				fragment = new ZasvetisFragment();
				break;
			case UP:
				fragment = new UpFragment();
				break;
			case NEVIDIMOST:
				fragment = new NevidimostFragment();
				break;
			case STAR:
				fragment = new ru.telsalor.zemgo.tabs.balans.StarsFragment();
				break;
			case ACTION_VISITORS:
				fragment = new ActionVisitorsDialog();
				break;
			case ACTION_LOW_PRICE:
				fragment = new ActionVisitorsDialog();
				break;
			default:
				break;
			}
			openFragment(fragment, withAnim, back);
		}
	}



	/**
	 * Resets the three action flags in Prefs and stops the location helper, which exists only once
	 * OnLoginComplete has run.
	 */
	protected void onDestroy() {
		if (loc != null)
			loc.destroy();
		Prefs.setActionVisitors(false);
		Prefs.setActionCoinsLow(false);
		Prefs.setActionTwo(false);
		super.onDestroy();
	}

	public void openUserGifts(String incrementId) {
		// Fades in the gift list for that incrementId and adds it to the back stack, so back
		// returns to the screen beneath.
		Fragment fragment = new UserGiftsFragment(incrementId);
		openFragment(fragment, true, true);
	}

	@Override
	public void OnLoginComplete() {

		// Ends the startup chain. The location helper and both menus are created only here.
		loc = new LocationUser(this);

		Fragment menuFragment = new MenuFragment(this);
		Fragment friends = new FriendsFragment();

		menu = new SlidingMenu(this);
		// The left menu opens by a swipe from the screen margin. The right friends menu below uses
		// TOUCHMODE_NONE, so only code can open it.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();

		menuFriends = new SlidingMenu(this);
		menuFriends.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		menuFriends.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menuFriends.setFadeDegree(0.35f);
		menuFriends.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menuFriends.setMode(SlidingMenu.RIGHT);
		menuFriends.setMenu(R.layout.friends_list);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.friend_list, friends).commit();

		// Without a push action the stars screen (index 2) opens and its menu item is selected;
		// otherwise the push picks the screen.
		if (action == null) {
			openFragment(2, false, false);
			ListLikesMenuView.getAdapter().setSelected(2);
			ListLikesMenuView.refreshMenu();
		} else
			openPushFragment();
		MainBarView.setMoney(Utils.getUser().getUserMoney());
	}

	// opens the screen matching the push notification the activity was started with
	private void openPushFragment() {
		// Only action "id" carries a push. When no push extra came, the last stored push is
		// wrapped in a new PushBean so the switch has params to read.
		if (action != null && action.equals("id")) {
			if (push == null) {
				push = new PushBean();
				push.params = Push.getLastPush();
			}
			switch (push.params.getType()) {
			case MESSAGE:
				current = OPEN_MESSAGE;
				MessagesFragment.user = push.params.fromUser;
				// OPEN_MESSAGE - 18 is 22 - 18 = 4, the messages list, opened without the back
				// stack. The message then opens on top with it, so back from the message returns
				// to the list.
				openFragment(OPEN_MESSAGE - 18, true, false);
				openFragment(OPEN_MESSAGE, true, true);
				Push.clearPushByType(PushType.MESSAGE);
				break;
			case FRIEND_REQUEST:
				openFragment(3, true, false);
				break;
			case LIKE:
				openFragment(ListLikesMenuView.USER_I_LIKES, true, false);
				// Each type handled this way clears its stored pushes so the counters refreshed
				// below drop them; FRIEND_REQUEST and SETTINGS clear none here.
				Push.clearPushByType(PushType.LIKE);
				break;
			case VISITOR:
				openFragment(ListLikesMenuView.USER_VISITORS, true, false);
				Push.clearPushByType(PushType.VISITOR);
				break;
			case MUTUAL_LIKE:
				openFragment(ListLikesMenuView.USER_MUT_LIKES, true, false);
				Push.clearPushByType(PushType.MUTUAL_LIKE);
				break;
			case SETTINGS:
				Prefs.setActionCoinsLowFirst(false);
				openFragment(8, true, false);
				break;
			case GIFT:
				// The own profile (0) opens first and empties the back stack, then the gift list
				// goes over it.
				openFragment(0, true, false);
				openUserGifts(String.valueOf(Utils.getUser().incrementId));
				Push.clearPushByType(PushType.GIFT);
			default:
				break;
			}
			// Counters and menu are refreshed and action cleared, so a later call without a new
			// intent routes nothing.
			MainBarView.updatePushes();
			ListLikesMenuView.refreshMenu();
			action = null;
		}
	}

	/**
	 * Replaces whatever is in R.id.content. commitAllowingStateLoss lets this run after state is
	 * saved, as from onActivityResult or onNewIntent, but the change is lost if the activity is
	 * later restored from that saved state.
	 */
	private void openFragment(Fragment fr, boolean withAnim, boolean addToStack) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (withAnim)
			ft.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
		if (addToStack) {
			ft.addToBackStack(null);
		}
		ft.replace(R.id.content, fr);
		ft.commitAllowingStateLoss();
	}

	public void openOtherUser(User user, PeoplesFragment frag) {
		// The UserProfileFragment is always built, but choosing one's own entry opens the own
		// profile screen instead; either goes on the back stack without animation.
		BaseFragment fragment = new UserProfileFragment(user, frag);
		openFragment(
				user.userId.equals(Utils.getUser().userId) ? new AvatarFragment()
						: fragment, false, true);
	}

	public void openFriends(User user) {
		// Shows the friends of the given user, not necessarily the logged-in one, and keeps the
		// previous screen on the back stack.
		openFragment(new PeoplesFragment(FRIENDS, user), false, true);
	}

	/**
	 * After GetCountPushesTask, the stored push counts are replaced only when the response reports
	 * success. An interrupted or failed task is ignored and UserInfoTask is set up anyway. Any
	 * other finished task ends the chain in OnLoginComplete.
	 */
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof GetCountPushesTask) {
			try {
				CountPushesBean bean = (CountPushesBean) task.get();
				if (bean != null && bean.response.result) {
					Push.setPushes(bean);

				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
			mAsyncTaskManager.setupTask(new UserInfoTask(this, (int) Prefs.getUserID()));

		} else
			OnLoginComplete();
	}
	/**
	 * Pops the top entry, then everything remaining inclusive, leaving an empty back stack. The pops
	 * run at once, so a screen they bring back settles before the next screen replaces it.
	 */
	public void clearFragmentBack(){
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
		}
		fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		fm.executePendingTransactions();
	}
	/**
	 * Static, so it reports the last code set by any instance.
	 */
	public static int getCurrentScreen() {
		return current;
	}
}
