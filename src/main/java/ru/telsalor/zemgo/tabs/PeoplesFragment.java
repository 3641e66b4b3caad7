/*
 * Shows one of several people lists in a pull-to-refresh grid, chosen by the mode passed to the
 * constructor: likes given, likes received, visitors, mutual likes, friends, or a filtered people
 * search with a rotating pager of featured users above it. onCreateView sets up the bar and views
 * for that mode, then either reattaches the cached adapter or starts a background task through
 * AsyncTaskManager. Every task result comes back to onTaskComplete, which branches on task type
 * and mode to replace, append or prepend users in the shared SearchAdapter. List modes page with
 * the page field. Search mode pages with the Search singleton's page and hasNextPage, and its
 * featured-user task always starts the search when it finishes.
 */
package ru.telsalor.zemgo.tabs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.NewFriendAdapter;
import ru.telsalor.zemgo.adapters.SearchAdapter;
import ru.telsalor.zemgo.adapters.ViewPagerLightUserAdapter;
import ru.telsalor.zemgo.dialogs.ActionTwoLowPriceDialog;
import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.interfaces.OnSearchCompleteListener;
import ru.telsalor.zemgo.models.Actions;
import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.ServiceProvider;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.FriendsBean;
import ru.telsalor.zemgo.utils.gson_objects.RequestFriendBean;
import ru.telsalor.zemgo.utils.gson_objects.SearchBean;
import ru.telsalor.zemgo.utils.gson_objects.TwoActionsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.BuyVisitorsTask;
import ru.telsalor.zemgo.utils.tasks.BuyWhoLikedMeTask;
import ru.telsalor.zemgo.utils.tasks.GetLastUsersTask;
import ru.telsalor.zemgo.utils.tasks.GetLightUserTask;
import ru.telsalor.zemgo.utils.tasks.GetUserFriendsTask;
import ru.telsalor.zemgo.utils.tasks.GetUserRequestFriendTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SearchTask;
import ru.telsalor.zemgo.utils.view.FilterView;
import ru.telsalor.zemgo.utils.view.ListLikesMenuView;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class PeoplesFragment extends BaseFragment implements OnSearchCompleteListener, AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, View.OnClickListener, OnTaskCompleteListener, PullToRefreshBase.OnRefreshListener2<GridView> {


	/**
	 * Holds this fragment so it can be passed as the task listener, to MainBarView and to the
	 * filter.
	 */
	private PeoplesFragment			thisFrag;
	private ViewPager				friendsView;
	private FilterView				filter;
	private GridView				searchView;
	/**
	 * Pager of featured users shown in search mode; bestTodayUpdateTimeTask moves it forward one
	 * page at a time.
	 */
	private ViewPager				vp;
	private TextView				lightUserButton;
	private User					user;
	private SearchAdapter			adapter;
	/**
	 * Adapter for the pending friend requests shown in friendsView; built only from a
	 * GetUserRequestFriendTask result.
	 */
	private NewFriendAdapter		adapteFriend;
	private ViewPagerLightUserAdapter adapterLightUser;
	/**
	 * Mode constant from MainActivity; selects the branch taken in onCreateView, onTaskComplete,
	 * getSomePeoples and loadPeoples.
	 */
	private int						opened;
	private TextView				empty;
	/**
	 * Set by checkMoney when the balance is above 10000 coins; pressedBuyButton reads it to choose
	 * between the purchase dialog and the balance dialog.
	 */
	private boolean					anothMoney;
	private TextView				premiumText;
	/**
	 * Static context stored in onCreate; the default branch of getSomePeoples passes it to
	 * GetLastUsersTask.
	 */
	static Context					context;
	private Dialog					dialog;
	EditText						searchName;
	private TextView				titleAddFriend;
	private TextView				titleFriend;
	/**
	 * Friends loaded so far in friends mode; getUsersByName filters it for the name box, and
	 * deleteFriend removes from it.
	 */
	private List<User>				listUsers;
	private View					view;
	/**
	 * Runs the featured-pager rotation; onPause, onDestroy and the pager's touch listener remove
	 * the runnable from it.
	 */
	private Handler					handlerBestToday	= new Handler();
	/**
	 * Becomes false on the first onPause. On the first resume the rotation is started by the
	 * featured-user task result instead of by onResume.
	 */
	private boolean					isFirstBoot			= true;
	/**
	 * The friends branch of onTaskComplete adds to these two lists on every page, without clearing
	 * them.
	 */
	private ArrayList<String>		listNames			= new ArrayList<String>();
	private ArrayList<String>		listLastNames		= new ArrayList<String>();
	private PullToRefreshGridView	mPullRefreshGridView;
	public Handler					startIntentHandler;
	/**
	 * One-based page for the list modes. setDefaultPage resets it to 1, and it goes up by one
	 * after each page is replaced or appended. A pull-down refresh does not move it.
	 */
	private int						page				= 1;
	/**
	 * Page size sent with every friends, likes, visitors and friend-request task.
	 */
	private int						perPage				= 12;
	/**
	 * Set by a pull-down refresh so that the next list result prepends unviewed users instead of
	 * replacing or appending the grid.
	 */
	private boolean					isAfterRefresh		= false;
	/**
	 * Buffer for the unviewed users found after a refresh; a new list replaces it after each use,
	 * so users from one refresh are never added twice.
	 */
	private ArrayList<User>			newUsers			= new ArrayList<User>();
	/**
	 * Delay in milliseconds between automatic featured-pager moves, and before rotation restarts
	 * after a touch ends.
	 */
	private static final int		TIME_DELAY			= 8000;
	/**
	 * Static handler created in onCreate. A message with what 0 resets the page and reloads the
	 * friend requests, which chains on to the friends list.
	 */
	public static  Handler 				handler;
	/**
	 * Moves the featured pager one page forward and wraps to the first page after the last one.
	 * With 5 pages and the current item 4, next is 5 > 4, so it becomes 0. It then reposts itself,
	 * so it keeps running until it is removed from handlerBestToday.
	 */
	private Runnable				bestTodayUpdateTimeTask	= new Runnable() {
		
		public void run() {
			int next = vp.getCurrentItem() + 1;
			if (vp != null && adapterLightUser != null && adapterLightUser.getCount() != 0 && next > vp.getAdapter().getCount() - 1)
				next = 0;
			vp.setCurrentItem(next);
			handlerBestToday.postDelayed(this, TIME_DELAY);
		}
	};
	

	/**
	 * Resetting the Search singleton's page to 0 makes the first search result replace the grid
	 * rather than append to it.
	 */
	public PeoplesFragment(int opened, User user) {
		this.opened = opened;
		this.user = user;
		this.thisFrag = this;
		Search.getInstance().page = 0;
	}

	public int getOpened() {
		return opened;
	}

	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The handler is created here, on the main thread, so its messages run on the UI thread,
		// where the views may be touched.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what==0) {
					setDefaultPage();
					getRequestFriends();	
				}  
			}
		};
		
		context = getActivity();
		setDefaultPage();
	}

	
	/**
	 * Reconfigures the shared MainBarView for the mode, inflates the layout and wires up the
	 * listeners. When the adapter already holds data it reattaches it without a network call;
	 * otherwise it starts the first load for the mode.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainBarView.hideMonety(true);
		MainBarView.hideBar(false);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideSettings(false);
		view = inflater.inflate(R.layout.people_screen, null);
		
		filter = (FilterView) view.findViewById(R.id.filter);
		// The adapter outlives the view, so a recreated view shows the cached results. onDestroy
		// nulls it, which forces a new adapter and a new load.
		if (adapter == null)
			adapter = new SearchAdapter(getActivity());
		mPullRefreshGridView = (PullToRefreshGridView) view.findViewById(R.id.gridPeoples);
		searchView = mPullRefreshGridView.getRefreshableView();
		// Very big displays get a three-column grid; all others get two.
		searchView.setNumColumns(Utils.isDisplayVeryBig(mActivity) ? 3 : 2);
		vp = (ViewPager) view.findViewById(R.id.viewPager);
		searchName = (EditText) view.findViewById(R.id.searchByName);
		// Endless scrolling for search mode. The listener tracks the scroll position and loads the
		// next search page when scrolling stops at the bottom.
		searchView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int	currentVisibleItemCount;
			private int	currentScrollState;
			private int	currentFirstVisibleItem;
			private int	total;

			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				this.currentFirstVisibleItem = firstVisibleItem;
				this.currentVisibleItemCount = visibleItemCount;
				this.total = totalItemCount;
			}

			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				this.currentScrollState = scrollState;
				this.isScrollCompleted();
			}

			private void isScrollCompleted() {
				// The bottom is reached when the hidden items equal the first visible index. For
				// example, with 24 items, 8 visible and the first at 16, 24 - 8 == 16. The check
				// applies only in search mode, and only after the first page has moved Search.page
				// past 0.
				if (((this.total - this.currentVisibleItemCount) == this.currentFirstVisibleItem) && currentScrollState == SCROLL_STATE_IDLE 
						&& opened == MainActivity.PEOPLES) 
					if(Search.getInstance().page!=0)
						loadPeoples(opened, false);
			}
		});
		// Pauses the automatic rotation while a finger is down or moving on the pager and restarts
		// it one delay after the finger lifts. It returns false, so the pager still gets the
		// swipe.
		vp.setOnTouchListener(new View.OnTouchListener() {

			
			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();
				// Stops the parent from taking horizontal swipes away from the pager.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					handlerBestToday.removeCallbacks(bestTodayUpdateTimeTask);
					break;
				case MotionEvent.ACTION_UP:
					handlerBestToday.postDelayed(bestTodayUpdateTimeTask, TIME_DELAY);
					break;
				case MotionEvent.ACTION_MOVE:
					handlerBestToday.removeCallbacks(bestTodayUpdateTimeTask);
					break;
				}
				return false;
			}
		});
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			public void onPageSelected(int position) {

			}

			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// While the pager scrolls away from the first page, the parent is again kept from
				// intercepting touches.
				if (position != 0) {
					vp.getParent().requestDisallowInterceptTouchEvent(true);
					vp.removeCallbacks(bestTodayUpdateTimeTask);
				}
			}

			
			public void onPageScrollStateChanged(int state) {
			}
		});
		searchName.addTextChangedListener(new TextWatcher() {
			
			// Filters the grid by typed name using listUsers, so it only acts once the friends
			// branch has filled that list. A null match list leaves the grid unchanged.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (listUsers != null)
					if(s.equals("")) {
						adapter.changePeoples(listUsers);
						adapter.notifyDataSetChanged();
					}
					else {
						List<User> list = getUsersByName(s.toString());
						if (list != null) {
							adapter.changePeoples(list);
							adapter.notifyDataSetChanged();
						}
						
					}
					
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			
			public void afterTextChanged(Editable s) {

			}
		});
		friendsView = (ViewPager) view.findViewById(R.id.gridAddPeoples);
		titleAddFriend = (TextView) view.findViewById(R.id.titleAddFriends);
		titleFriend = (TextView) view.findViewById(R.id.titleFriends);
		empty = (TextView) view.findViewById(R.id.empty);
		lightUserButton = (TextView) view.findViewById(R.id.bestTodayText);
		searchView.setEmptyView(empty);
		searchView.setOnItemLongClickListener(this);
		searchView.setOnItemClickListener(this);
		lightUserButton.setOnClickListener(this);
		
		// The four list modes share one setup: the friend-request area and the featured pager are
		// hidden, pulls work in both directions and the background is white. The cached adapter is
		// reused, or page 1 is fetched.
		switch (opened) {
		case MainActivity.I_LIKES:
			friendsView.setVisibility(View.GONE);
			titleAddFriend.setVisibility(View.GONE);
			hideViewPager();
			MainBarView.showHideFilter(false);
			// Only the likes-given and visitors modes call hideMonety with false; the other modes
			// keep the true set at the top of the method.
			MainBarView.hideMonety(false);
			MainBarView.setTitle(getString(R.string.set_i_likes));
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
			searchName.setVisibility(View.GONE);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			if (adapter == null || adapter.getCount() == 0) {
				setDefaultPage();
				getPeoples(opened, page);
			} else
				searchView.setAdapter(adapter);
			break;
		case MainActivity.LIKES:
			friendsView.setVisibility(View.GONE);
			titleAddFriend.setVisibility(View.GONE);
			hideViewPager();
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_likes));
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
			searchName.setVisibility(View.GONE);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			if (adapter != null && adapter.getCount() != 0)
				searchView.setAdapter(adapter);
			else {
				setDefaultPage();
				getPeoples(opened, page);
			}
			break;
		case MainActivity.VISITORS:
			friendsView.setVisibility(View.GONE);
			titleAddFriend.setVisibility(View.GONE);
			hideViewPager();
			MainBarView.showHideFilter(false);
			MainBarView.hideMonety(false);
			MainBarView.setTitle(getString(R.string.set_visitors));
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
			searchName.setVisibility(View.GONE);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			if (adapter != null && adapter.getCount() != 0)
				searchView.setAdapter(adapter);
			else {
				setDefaultPage();
				getPeoples(opened, page);
			}
			break;
		case MainActivity.MUTUAL:
			friendsView.setVisibility(View.GONE);
			titleAddFriend.setVisibility(View.GONE);
			hideViewPager();
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_mut_likes));
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
			searchName.setVisibility(View.GONE);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			if (adapter != null && adapter.getCount() != 0)
				searchView.setAdapter(adapter);
			else {
				setDefaultPage();
				getPeoples(opened, page);
			}
			break;
		case MainActivity.FRIENDS:
			hideViewPager();
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_friends));
			mPullRefreshGridView.setOnRefreshListener(this);
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			// The friend-request pager is shown only when a cached adapter has entries; otherwise
			// it and its title are hidden.
			if (!(adapteFriend != null && adapteFriend.getCount() != 0))
				hideFriendViewPager();
			else
				friendsView.setAdapter(adapteFriend);
			if (adapter != null && adapter.getCount() != 0)
				searchView.setAdapter(adapter);
			else
				getRequestFriends();
			
			break;
		// Search mode turns pull-to-refresh off, because paging comes from the scroll listener.
		// With no cached results it loads the featured users, and their completion always starts
		// the search.
		case MainActivity.PEOPLES:
			MainBarView.setPeoplesFragment(thisFrag);
			filter.setFragment(thisFrag);
			friendsView.setVisibility(View.GONE);
			titleAddFriend.setVisibility(View.GONE);
			MainBarView.showHideFilter(true);
			filter.setListener(this);
			searchName.setVisibility(View.GONE);
			view.setBackgroundColor(getResources().getColor(R.color.settings_fon));
			mPullRefreshGridView.setMode(PullToRefreshBase.Mode.DISABLED);
			MainBarView.setTitle(getString(R.string.tab_poeples));			
			if (adapterLightUser != null && adapterLightUser.getCount() != 0)
				vp.setAdapter(adapterLightUser);
			else
				hideViewPager();
			if (adapter != null && adapter.getCount() != 0)
				searchView.setAdapter(adapter);
			else
				getLightUser();
			break;
		}

		return view;
	}

	/**
	 * Each call replaces the shared mAsyncTaskManager with a new one bound to this fragment,
	 * passes it the activity's retained configuration instance, and starts the search task. When
	 * showProgress is false the progress display is hidden first.
	 */
	private void getPeoples(Search searchParams, boolean showProgress) {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		if (!showProgress)
			mAsyncTaskManager.setHideProgress();
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new SearchTask(mActivity, searchParams, showProgress));
	}

	private void getLightUser() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetLightUserTask(mActivity, true));
	}

	/**
	 * Fetches one page of the list for the given mode and shown user; the result returns to
	 * onTaskComplete under the same mode.
	 */
	public void getPeoples(int opened, int page) {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, thisFrag);
		mAsyncTaskManager.handleRetainedTask(mActivity.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetUserFriendsTask(mActivity, user, opened, page, perPage));
	}

	/**
	 * Used by pull-down refresh. The four list modes always fetch page 1, whose result is
	 * prepended while isAfterRefresh is set. Friends mode resets the page and reloads the
	 * requests. Any other mode runs GetLastUsersTask.
	 */
	private void getSomePeoples(int opened) {
		switch (opened) {
		case MainActivity.I_LIKES:
			getPeoples(opened, 1);
			break;
		case MainActivity.LIKES:
			getPeoples(opened, 1);
			break;
		case MainActivity.VISITORS:
			getPeoples(opened, 1);
			break;
		case MainActivity.MUTUAL:
			getPeoples(opened, 1);
			break;
		case MainActivity.FRIENDS:
			setDefaultPage();
			getRequestFriends();
			break;
		default:
			mAsyncTaskManager = new AsyncTaskManager(mActivity, thisFrag);
			mAsyncTaskManager.handleRetainedTask(mActivity.getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new GetLastUsersTask(context, true, opened));
			break;
		}
	}

	/**
	 * Starts the visitors purchase. onTaskComplete has only empty branches for this task type, so
	 * its result then falls into the mode switch.
	 */
	private void buyVisitors() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, thisFrag);
		mAsyncTaskManager.handleRetainedTask(mActivity.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new BuyVisitorsTask(mActivity, true));
	}

	private void buyWhoLikedMe() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, thisFrag);
		mAsyncTaskManager.handleRetainedTask(mActivity.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new BuyWhoLikedMeTask(mActivity, true));
	}

	/**
	 * Fetches friend requests for the current page. The friends branch of onTaskComplete fills the
	 * request pager and, on page 1, chains to the friends list.
	 */
	public void getRequestFriends() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, thisFrag);
		mAsyncTaskManager.handleRetainedTask(mActivity.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new GetUserRequestFriendTask(mActivity, page, perPage));
	}

	public void showFilter(boolean show) {
		filter.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	
	
	/**
	 * Called when the filter finishes. Resetting the page to 0 makes the result replace the grid,
	 * and a progress dialog is shown.
	 */
	public void searchComplite(Search search) {
		Search.getInstance().page = 0;
		getPeoples(search, true);
	}

	
	/**
	 * Stops the rotation, finishes the filter and drops the user, filter list, view drawables and
	 * adapters. The next onCreateView therefore starts with a new adapter and loads again.
	 */
	public void onDestroy() {
		handlerBestToday.removeCallbacks(bestTodayUpdateTimeTask);
		if (filter != null)
			filter.finish();
		user = null;
		listUsers = new ArrayList<User>();
		hideKeyboard(searchName);
		unbindDrawables(view);
		adapter = null;
		adapterLightUser = null;
		super.onDestroy();
	}

	
	/**
	 * Stops the rotation so the runnable does not keep touching the pager while paused, and marks
	 * that the first start has passed.
	 */
	public void onPause() {
		handlerBestToday.removeCallbacks(bestTodayUpdateTimeTask);
		isFirstBoot = false;
		hideKeyboard(searchName);
		super.onPause();
	}

	
	public void onResume() {
		// The rotation restarts only on later resumes and only when a featured-pager adapter
		// exists; on first start it is begun by the featured-user result.
		if (!isFirstBoot && adapterLightUser != null)
			handlerBestToday.postDelayed(bestTodayUpdateTimeTask, TIME_DELAY);
		super.onResume();
	}

	
	/**
	 * Opens a context dialog for the pressed user, with the mode and this fragment. Returning true
	 * consumes the press, so the item click does not also fire.
	 */
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
		ContextDialog dialog = new ContextDialog((User) adapter.getItemAtPosition(position), opened, this);
		dialog.show(getFragmentManager(), "context_dialog");
		return true;
	}

	
	/**
	 * The adapter parameter shadows the field, so this.adapter is the SearchAdapter. The user is
	 * marked viewed and the grid redrawn before the profile opens.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (adapter.equals(searchView)) {
			((User) adapter.getItemAtPosition(position)).isViewed = true;
			this.adapter.notifyDataSetChanged();
			mActivity.openOtherUser((User) adapter.getItemAtPosition(position), thisFrag);
		}
	}

	
	/**
	 * The featured label syncs the side menu selection and opens the ZASVETIS section.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bestTodayText:
			ListLikesMenuView.setCurrentItem(MainActivity.ZASVETIS);
			mActivity.openFragment(MainActivity.ZASVETIS, true, true);
			break;
		default:
			break;
		}
	}

	
	/**
	 * Called after each task finishes, so task.get() returns at once. Interrupted or failed tasks
	 * land in the catch blocks, which mostly hide views or end the pull indicator.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof BuyWhoLikedMeTask) {
		} else if (task instanceof BuyVisitorsTask) {
		}

		if (task instanceof GetLightUserTask) {
			try {
				FriendsBean bean = (FriendsBean) task.get();
				// The pager is shown only for a successful response with at least one user; a
				// null, failed or empty response hides it.
				if (bean != null && bean.response.result && bean.response.data.size() != 0) {
					for (int i = 0; i < bean.response.data.size(); i++)
						Log.w("URL_IMAGE", bean.response.data.get(i).getNormalAvatar());
					// The new adapter replaces any earlier one, and the rotation starts one delay
					// after the users arrive.
					adapterLightUser = new ViewPagerLightUserAdapter(mActivity, bean.response.data);
					vp.setAdapter(adapterLightUser);
					showViewPager();
					handlerBestToday.postDelayed(bestTodayUpdateTimeTask, TIME_DELAY);
				} else 
					hideViewPager();
				
			} catch (InterruptedException e) {
				hideViewPager();
			} catch (ExecutionException e) {
				hideViewPager();
			}
			// Runs after every featured-user result, success or failure, so search mode always
			// goes on to load the first search page.
			getPeoples(Search.getInstance(), true);
		} else
			switch (opened) {
			case MainActivity.I_LIKES:
				try {
					if (task instanceof GetUserFriendsTask) {
						List<FriendsBean> bean = (List<FriendsBean>) task.get();
						if (bean != null) {
							if (bean.size() != 0) {
								adapter.setColor(getResources().getColor(R.color.white));
								// After a pull-down, only users whose isViewed is false are
								// prepended, and the page does not move.
								if (isAfterRefresh) {
									isAfterRefresh = false;
									for (User user : bean.get(0).response.data)
										if (!user.isViewed)
											newUsers.add(user);
									if (newUsers != null && newUsers.size() != 0)
										adapter.addNewUsers(newUsers);
										
									newUsers = new ArrayList<User>();
								} else {
									// Page 1 replaces the grid and attaches the adapter; later
									// pages append. For example, page 1 is shown and page becomes
									// 2, so the next pull-up asks for page 2 and appends it.
									if (page != 1) {
										if (adapter == null)
											adapter = new SearchAdapter(mActivity);
										adapter.addData(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
									} else {
										adapter.changePeoples(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
										searchView.setAdapter(adapter);
									}
									page++;
								}
							}
						}
						else
							Utils.toastText(getActivity(), "Возможно отсутствует интернет");
							
						mPullRefreshGridView.onRefreshComplete();
					}
					// Ends the pull indicator for any task that reaches this mode.
					mPullRefreshGridView.onRefreshComplete();
				} catch (InterruptedException e) {
					mPullRefreshGridView.onRefreshComplete();
				} catch (ExecutionException e) {
					mPullRefreshGridView.onRefreshComplete();
				}
				break;
			case MainActivity.LIKES:
				try {
					// In this mode any non-null result is used as the list, with no check of task
					// type or list size.
					List<FriendsBean> bean = (List<FriendsBean>) task.get();
					if (bean != null) {
						adapter.setColor(getResources().getColor(R.color.white));
						if (isAfterRefresh) {
							isAfterRefresh = false;
							for (User user : bean.get(0).response.data)
								if (!user.isViewed)
									newUsers.add(user);
							if (newUsers != null && newUsers.size() != 0)
								adapter.addNewUsers(newUsers);
							
							newUsers = new ArrayList<User>();
						} else {
							if (page != 1) {
								if (adapter == null)
									adapter = new SearchAdapter(mActivity);
								adapter.addData(bean.get(0).response.data);
								adapter.notifyDataSetChanged();
							} else {
								adapter.changePeoples(bean.get(0).response.data);
								adapter.notifyDataSetChanged();
								searchView.setAdapter(adapter);
							}
							page++;
						}
					}
					else
						Utils.toastText(getActivity(), "Возможно отсутствует интернет");
						
					mPullRefreshGridView.onRefreshComplete();
				} catch (InterruptedException e) {
					mPullRefreshGridView.onRefreshComplete();
				} catch (ExecutionException e) {
					mPullRefreshGridView.onRefreshComplete();
				}
				break;
			case MainActivity.VISITORS:
				if (task instanceof GetUserFriendsTask) {
					try {
						List<FriendsBean> bean = (List<FriendsBean>) task.get();
						if (bean != null) {
							if (bean.size() != 0) {
								adapter.setColor(getResources().getColor(R.color.white));
								if (isAfterRefresh) {
									isAfterRefresh = false;
									for (User user : bean.get(0).response.data)
										if (!user.isViewed)
											newUsers.add(user);
									if (newUsers != null && newUsers.size() != 0)
										adapter.addNewUsers(newUsers);
										
									newUsers = new ArrayList<User>();
								} else {
									if (page != 1) {
										if (adapter == null)
											adapter = new SearchAdapter(mActivity);
										adapter.addData(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
									} else {
										adapter.changePeoples(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
										searchView.setAdapter(adapter);
									}
									page++;
								}
							}
						}
						else {
							// In visitors mode a null result shows the network toast only to
							// premium users.
							if (Utils.getUser().premium) 
								Utils.toastText(getActivity(), "Возможно отсутствует интернет");
						}
					} catch (InterruptedException e) {
						mPullRefreshGridView.onRefreshComplete();
					} catch (ExecutionException e) {
						mPullRefreshGridView.onRefreshComplete();
					}

					mPullRefreshGridView.onRefreshComplete();
				}
				break;
			case MainActivity.MUTUAL:
				if (task instanceof GetUserFriendsTask) {
					try {
						List<FriendsBean> bean = (List<FriendsBean>) task.get();
						if (bean != null) {
							if (bean.size() != 0) {
								// A non-empty mutual-likes result also asks the bar to refresh its
								// push counters.
								MainBarView.updatePushes();
								adapter.setColor(getResources().getColor(R.color.white));
								if (isAfterRefresh) {
									isAfterRefresh = false;
									for (User user : bean.get(0).response.data)
										if (!user.isViewed)
											newUsers.add(user);
									if (newUsers != null && newUsers.size() != 0)
										adapter.addNewUsers(newUsers);
										
									newUsers = new ArrayList<User>();
								} else {
									if (page != 1) {
										adapter.addData(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
									} else {
										adapter.changePeoples(bean.get(0).response.data);
										adapter.notifyDataSetChanged();
										searchView.setAdapter(adapter);
									}
									page++;
								}
							} 
						}
						else
								Utils.toastText(getActivity(), "Возможно отсутствует интернет");
					} catch (InterruptedException e) {
					} catch (ExecutionException e) {
					}
					mPullRefreshGridView.onRefreshComplete();
				}
				break;
			case MainActivity.FRIENDS:
				try {
					if (task instanceof GetUserFriendsTask) {
						List<FriendsBean> bean = (List<FriendsBean>) task.get();
						if (bean != null) {
							// A non-empty friends page shows the name box and the title, records
							// names and updates listUsers before the grid itself. An empty page
							// hides the title.
							if (bean.get(0).response.data.size() != 0) {
								MainBarView.updatePushes();
								searchName.setVisibility(View.VISIBLE);
								for (User u : bean.get(0).response.data) {
									listNames.add(u.firstName);
									if (u.lastName != null && !u.lastName.equals("")) {
										listLastNames.add(u.lastName);
									}
								}
								// The name filter searches every page loaded so far.
								if (page != 1)
									listUsers.addAll(bean.get(0).response.data);
								else
									listUsers = bean.get(0).response.data;
								adapter.setColor(getResources().getColor(R.color.white));
								titleFriend.setVisibility(View.VISIBLE);
								// The title reads as the user's own friends when no user was given
								// or the id matches the logged-in user; otherwise it includes the
								// shown user's name.
								titleFriend.setText(user == null || user.userId.equals(Utils.getUser().userId) ? "Мои друзья" : "Друзья "
										+ user.getUserName());
								if (page != 1) {
									adapter.addData(bean.get(0).response.data);
									adapter.notifyDataSetChanged();
								} else {
									adapter.changePeoples(bean.get(0).response.data);
									searchView.setAdapter(adapter);
								}
								page++;
							} else
								titleFriend.setVisibility(View.GONE);
							
						} else {
							titleFriend.setVisibility(View.GONE);
							Utils.toastText(getActivity(), "Возможно отсутствует интернет");
						}
						mPullRefreshGridView.onRefreshComplete();
					}
					else if (task instanceof GetUserRequestFriendTask) {
						// The request list drives friendsView; when it has entries the empty-text
						// view is hidden, so the grid's empty text does not cover it.
						RequestFriendBean bean = (RequestFriendBean) task.get();
						if (bean != null) {
							adapter.setColor(getResources().getColor(R.color.white));
							if (bean.response.data.size() != 0) {
								titleAddFriend.setVisibility(View.VISIBLE);
								adapteFriend = new NewFriendAdapter(bean.response.data, getActivity(), this);
								friendsView.setAdapter(adapteFriend);
								empty.setVisibility(View.GONE);
								friendsView.setVisibility(View.VISIBLE);
							} else {
								friendsView.setVisibility(View.GONE);
								titleAddFriend.setVisibility(View.GONE);
							}
						} else {
							friendsView.setVisibility(View.GONE);
							titleAddFriend.setVisibility(View.GONE);
							Utils.toastText(getActivity(), "Возможно отсутствует интернет");
						}
						// Only on page 1 do the requests chain to the friends list. setDefaultPage
						// in the pull-down path and in the static handler ensures this step runs.
						if (page == 1)
							getPeoples(MainActivity.FRIENDS, page);
						mPullRefreshGridView.onRefreshComplete();
					}
				} catch (InterruptedException e) {
					titleFriend.setVisibility(View.GONE);
					titleAddFriend.setVisibility(View.GONE);
					mPullRefreshGridView.onRefreshComplete();
				} catch (ExecutionException e) {
					titleFriend.setVisibility(View.GONE);
					titleAddFriend.setVisibility(View.GONE);
					mPullRefreshGridView.onRefreshComplete();
				}
				break;
			case MainActivity.PEOPLES:
				try {
					// In search mode an outer null check wraps two cases, and its else shows the
					// network toast. Search.page 0 means the first page replaces the grid; any
					// other page is appended.
					adapter.setColor(getResources().getColor(R.color.settings_fon));
					SearchBean bean = (SearchBean) task.get();
					
					if (bean != null) if (Search.getInstance().page == 0) {
						if (bean.response.data.peoples.size() != 0) {
							
							Search.getInstance().hasNextPage = bean.response.data.hasNextPage;
							
							adapter.changePeoples(bean.response.data.peoples);
							adapter.notifyDataSetChanged();
							searchView.setAdapter(adapter);
							
							// Moving the page past 0 turns on the scroll listener's loading of
							// more pages. An empty first result leaves it at 0, so no further
							// pages load.
							Search.getInstance().page++;
						} else {
							
							Search.getInstance().hasNextPage = bean.response.data.hasNextPage;
							
							adapter.changePeoples(bean.response.data.peoples);
							adapter.notifyDataSetChanged();
							searchView.setAdapter(adapter);
							Utils.toastText(getActivity(), "Никого не найдено");
						}
						// After each first search page, the two-action offer is checked in the
						// background unless the user has already seen it.
						if (!Utils.getUser().isTwoActionsShow()) {
							getActionTwo();
						}
							
					} 
					else {
						// Appends only while the previous response reported a next page, then
						// stores this response's flag. For example, if page 2 says hasNextPage is
						// false, a later scroll to the bottom appends nothing.
						if ((bean.response.data.peoples.size() != 0) && (Search.getInstance().hasNextPage)){
							Search.getInstance().hasNextPage = bean.response.data.hasNextPage;
							
							adapter.addData(bean.response.data.peoples);
							adapter.notifyDataSetChanged();
							
							Search.getInstance().page++;
						}
					}
						
					else
							Utils.toastText(getActivity(), "Возможно отсутствует интернет");
						
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
				}
				break;
			default:
				break;
			}

	}

	/**
	 * Sets the bar for the mode and starts the next load. The scroll listener calls it only in
	 * search mode.
	 */
	private void loadPeoples(int page, boolean showProgress) {
		switch (opened) {
		case MainActivity.I_LIKES:
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_i_likes));
			getSomePeoples(opened);
			break;
		case MainActivity.LIKES:
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_likes));
			getPeoples(opened, page);
			break;
		case MainActivity.VISITORS:
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_visitors));
			getPeoples(opened, page);
			break;
		case MainActivity.MUTUAL:
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_mut_likes));
			getPeoples(opened, page);
			break;
		case MainActivity.FRIENDS:
			MainBarView.showHideFilter(false);
			MainBarView.setTitle(getString(R.string.set_friends));
			getPeoples(opened, page);
			break;
		case MainActivity.PEOPLES:
			MainBarView.showHideFilter(true);
			filter.setListener(this);
			MainBarView.setTitle(getString(R.string.tab_poeples));
			getPeoples(Search.getInstance(), showProgress);
			break;
		}
	}

	/**
	 * Replaces the featured adapter with one built on null data before hiding the pager, its label
	 * and its divider. adapterLightUser is therefore non-null afterwards.
	 */
	private void hideViewPager() {
		adapterLightUser = new ViewPagerLightUserAdapter(mActivity, null);
		vp.setAdapter(adapterLightUser);
		vp.setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.bestTodayText)).setVisibility(View.GONE);
		((ImageView) view.findViewById(R.id.poloskaPeople)).setVisibility(View.GONE);
	}

	private void hideFriendViewPager() {
		friendsView.setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.titleAddFriends)).setVisibility(View.GONE);
	}

	/**
	 * Reverses hideViewPager's visibility changes but keeps whatever adapter is installed.
	 */
	private void showViewPager() {
		vp.setVisibility(View.VISIBLE);
		((TextView) view.findViewById(R.id.bestTodayText)).setVisibility(View.VISIBLE);
		((ImageView) view.findViewById(R.id.poloskaPeople)).setVisibility(View.VISIBLE);
	}

	private void checkMoney() {
		// The balance arrives as a string and is parsed here; exactly 10000 counts as not enough,
		// because the check is strictly greater.
		anothMoney = Integer.parseInt(Utils.getUser().getUserMoney()) > 10000;
	}

	/**
	 * Relies on anothMoney from the last checkMoney call. The built dialog is kept in the dialog
	 * field and shown at once.
	 */
	private void pressedBuyButton() {
		if (anothMoney) {
			createDialog(opened == MainActivity.I_LIKES ? "кому я нравлюсь" : "посетителей");
			dialog.show();
		} else {
			createDialogBalans();
			dialog.show();
		}
	}

	/**
	 * Builds the purchase dialog. OK starts the purchase task that matches the mode; in any other
	 * mode it does nothing.
	 */
	private void createDialog(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Купить просмотр " + title);
		builder.setMessage("Стоимость 10000 монет.");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dial, int which) {
				if (opened == MainActivity.I_LIKES)
					buyWhoLikedMe();
				else if (opened == MainActivity.VISITORS)
					buyVisitors();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
	}

	private void createDialogBalans() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Переход в раздел \"Баланс\"");
		builder.setMessage("У Вас недостаточно монет, перейти в раздел \"Баланс\" для пополнения монет ?");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int which) {
				// Opens the activity section selected by index 6.
				mActivity.openFragment(6, true, true);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
	}

	/**
	 * Case-insensitive substring match on first or last name; an empty last name is skipped. For
	 * example, "an" matches both "Anna" and "Ivanov". An empty query returns listUsers itself
	 * rather than a copy.
	 */
	public List<User> getUsersByName(String name) {
		List<User> users = null;
		if (name.equals(""))
			users = listUsers;
		else {
			users = new ArrayList<User>();
			for (User u : listUsers)
				if ((u.firstName != null && u.firstName.toLowerCase().contains(name.toLowerCase())) || (u.lastName != null
						&& !u.lastName.equals("") && !name.equals("") && u.lastName.toLowerCase().contains(name.toLowerCase())))
					users.add(u);
		}
		return users;
	}

	/**
	 * Removes the user only from the name filter's source; deleteUser removes the user from the
	 * grid.
	 */
	public void deleteFriend(User user) {
		listUsers.remove(user);
	}

	/**
	 * Fetches the two-action offer on a background thread. A dialog is shown only if the offer has
	 * not been shown, at least 30 days (2,592,000 seconds) have passed since the stored show time,
	 * and the balance exceeds the price. It then checks the first two offer items, in order, for
	 * invisibility, light-up and star. Each of those is offered only when the user owns none of
	 * it, and any other pair is always offered. Every exception is swallowed.
	 */
	private void getActionTwo() {
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					ServiceProvider sp = ServiceProvider.getInstance(mActivity);
					TwoActionsBean twoActionBean = sp.getTwoActions();
					if(twoActionBean != null && twoActionBean.response.result) {
						if(!Utils.getUser().isTwoActionsShow() && Prefs.getDateActionTwoShow() + 30*24*60*60 < System.currentTimeMillis()/1000 && Integer.parseInt(Utils.getUser().getUserMoney()) > twoActionBean.response.data.price) {
							if (twoActionBean.response.data.data.get(0).getType().equals(Actions.INVISIBLE) || twoActionBean.response.data.data.get(1).getType().equals(Actions.INVISIBLE)) {
								if(Utils.getUser().countInvisibles == 0) {
									ActionTwoLowPriceDialog dialog = new ActionTwoLowPriceDialog(twoActionBean);
									dialog.show(getFragmentManager(), "action");
								}
							} else if(twoActionBean.response.data.data.get(0).getType().equals(Actions.LIGHT_UP) || twoActionBean.response.data.data.get(1).getType().equals(Actions.LIGHT_UP)) {
								if(Utils.getUser().countUps == 0) {
									ActionTwoLowPriceDialog dialog = new ActionTwoLowPriceDialog(twoActionBean);
									dialog.show(getFragmentManager(), "action");
								}	
							} else if (twoActionBean.response.data.data.get(0).getType().equals(Actions.STAR) || twoActionBean.response.data.data.get(1).getType().equals(Actions.STAR)) {
								if(Utils.getUser().countStars == 0) {
									ActionTwoLowPriceDialog dialog = new ActionTwoLowPriceDialog(twoActionBean);
									dialog.show(getFragmentManager(), "action");
								}
							} else {
								ActionTwoLowPriceDialog dialog = new ActionTwoLowPriceDialog(twoActionBean);
								dialog.show(getFragmentManager(), "action");
							}
						}
					}
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
				}
			}
		});
		t.start();
	}

	
	/**
	 * The flag must be set before the fetch so that the result is prepended instead of resetting
	 * the list.
	 */
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		isAfterRefresh = true;
		getSomePeoples(opened);
	}

	
	/**
	 * Requests the current page, which onTaskComplete appends and then moves forward.
	 */
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		getPeoples(opened, page);
	}

	public void setDefaultPage() {
		page = 1;
	}

	/**
	 * Removes the user from the grid and redraws it; listUsers is left unchanged.
	 */
	public void deleteUser(User user) {
		adapter.remove(user);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Asks the server on a background thread to clear the visitor list; any failure is ignored and
	 * no result reaches the UI.
	 */
	private void deleteVisitors() {
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				ServiceProvider sp = ServiceProvider.getInstance(mActivity);
				try {
					sp.clearVisitors();
				} catch (JsonSyntaxException e) {
				} catch (Exception e) {
				}
			}
		});
		t.start();
	}


}
