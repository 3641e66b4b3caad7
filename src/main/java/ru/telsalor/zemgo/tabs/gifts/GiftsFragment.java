/*
 * Shows gifts in a pull-to-refresh grid in one of two modes chosen by the static isUserGifts flag:
 * the full catalogue, loaded by GiftsTask, or the gifts of toUser, paged by GetUserGiftsTask with
 * its incrementId. In catalogue mode a tap opens a price dialog whose OK starts SendGiftTask for
 * toUser. Every request runs through a fresh AsyncTaskManager that reports to onTaskComplete,
 * which tells the task kinds apart by type. A sent gift lowers the stored user's money by its
 * price and updates the bar. onDestroy clears isUserGifts, so each screen that needs user mode has
 * to set it again.
 */
package ru.telsalor.zemgo.tabs.gifts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.GiftsAdapter;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.GiftsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserGiftsTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.ProgressTask;
import ru.telsalor.zemgo.utils.tasks.SendGiftTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class GiftsFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnTaskCompleteListener,
		PullToRefreshBase.OnRefreshListener2<GridView> {

	/**
	 * Static and shared by all instances: the recipient of the screen shown last. Each instance
	 * keeps its own in its arguments and sets it again in onCreateView; its onDestroy clears it
	 * only while it still holds that one.
	 */
	public static User toUser;
	GridView listGifts;
	public  static boolean isUserGifts = false;
	List<GiftsBean.Gift> gifts;
	GiftsAdapter adapter;
	/**
	 * Index of the tapped gift, kept so the SendGiftTask result can look up the price to deduct.
	 */
	private int position = -1;
	private AlertDialog dialog;

	private PullToRefreshGridView mPullRefreshGridView;
	private int page = 1;
	/**
	 * Page size passed only to GetUserGiftsTask; page is the next page to request and starts at 1.
	 */
	private int perPage = 27;

	public GiftsFragment() {}

	public GiftsFragment(User user) {
		// A null user keeps the static toUser of the screen shown last, and that value is what
		// goes into the arguments.
		if(user != null) {
			toUser = user;
		}
		Bundle args = new Bundle();
		args.putSerializable("user", toUser);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainBarView.setTitle(getString(R.string.check_gifts));
		MainBarView.showHideFilter(false);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		MainBarView.hideMonety(false);
		MainBarView.hideBar(false);
		MainBarView.hideSettings(false);
		// Restores this instance's recipient into the shared static field, since another instance
		// may have replaced it meanwhile.
		toUser = (User) getArguments().getSerializable("user");

		View view = inflater.inflate(R.layout.gifts_screen, null);
		
		mPullRefreshGridView = (PullToRefreshGridView)view.findViewById(R.id.gridGifts);
		mPullRefreshGridView.setOnRefreshListener(this);
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		
		listGifts = mPullRefreshGridView.getRefreshableView();
		
		listGifts.setOnItemClickListener(this);

		// When this instance already holds a loaded adapter, the rebuilt view reuses it and no
		// request is sent.
		if (adapter != null && adapter.getCount() != 0) {
			listGifts.setAdapter(adapter);
		} else {
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			// Hands the activity's retained non-configuration object to the manager before the new
			// task is set up.
			mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
			if (!isUserGifts) {
				mAsyncTaskManager.setupTask(new GiftsTask(getActivity()));
				MainBarView.setTitle(getString(R.string.check_gifts));
			} else {
				MainBarView.setTitle(getString(R.string.user_gifts));
				mAsyncTaskManager.setupTask(new GetUserGiftsTask(getActivity(), true, toUser.incrementId.toString(), page, perPage));
			}
		}

		return view;
	}

	@Override
	public void onDestroy() {
		isUserGifts  = false;
		// Compares references, so the field is cleared only if no other instance has put a
		// different user there since.
		if (toUser == getArguments().getSerializable("user"))
			toUser = null;
		adapter = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Taps do nothing in user mode; only catalogue gifts can be sent.
		if (!isUserGifts) {
			this.position = position;
			createDialog((GiftsBean.Gift) adapter.getItemAtPosition(position));
			dialog.show();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof GiftsTask || task instanceof GetUserGiftsTask) {
			try {
				GiftsBean result = (GiftsBean) task.get();
				
				if(result != null && result.response.result) {
					// Page 1 replaces the whole list; later pages are appended. The catalogue task
					// takes no paging, so getGifts asks it for page 1 every time.
					if(page == 1) {
						gifts = result.response.data;
						adapter = new GiftsAdapter(mActivity, gifts);
						listGifts.setAdapter(adapter);
					} else {
						adapter.addData(result.response.data);
					}
					
					// page advances only on success, so a failed or null result leaves it and the
					// next pull-up asks for the same page again.
					page = page +1;
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
			// Runs on success, null and exceptions alike, so the pull indicator always stops.
			mPullRefreshGridView.onRefreshComplete();
		} else if (task instanceof SendGiftTask) {
			try {
				BaseBean result = (BaseBean) task.get();
				if (result.response.result) {
					Toast.makeText(mActivity, "Подарок отправлен!", Toast.LENGTH_SHORT).show();
					// Money is kept as a string: with "120" and a price of 30 the stored value
					// becomes "90".
					int money = Integer.parseInt(Utils.getUser().getUserMoney()) - adapter.getItem(position).price;
					Utils.getUser().setUserMoney(String.valueOf(money));
					MainBarView.setMoney(Utils.getUser().getUserMoney());
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(mActivity, "Не удалось отправить подарок.", Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Toast.makeText(mActivity, "Не удалось отправить подарок.", Toast.LENGTH_SHORT).show();
			} catch (ExecutionException e) {
				e.printStackTrace();
				Toast.makeText(mActivity, "Не удалось отправить подарок.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class GiftsTask extends ProgressTask<GiftsBean> {

		public GiftsTask(Context context) {
			super(context, true);
		}

		@Override
		protected GiftsBean doInBackground(Object... params) {
			GiftsBean bean = null;
			try {
				// Any exception, including JSON parse errors, leaves bean null; onTaskComplete
				// then changes nothing but still ends the refresh.
				bean = serviceProvider.getAllGifts();
			} catch (JsonSyntaxException e) {

			} catch (Exception e) {

			}
			return bean;
		}

	}
	
	private void getGifts() {
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		if (!isUserGifts) {
			// The catalogue has no paging, so every load restarts at page 1 and replaces the list.
			page = 1;
			mAsyncTaskManager.setupTask(new GiftsTask(getActivity()));
		} else {
			mAsyncTaskManager.setupTask(new GetUserGiftsTask(getActivity(), true, toUser.incrementId.toString(), page, perPage));
		}
	}

	private void createDialog(final GiftsBean.Gift gift) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Подарок");
		builder.setMessage("Стоимость " + gift.price + " монет.");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAsyncTaskManager = new AsyncTaskManager(mActivity, GiftsFragment.this);
				mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
				// toUser is read when OK is pressed, so the gift goes to whatever recipient the
				// static field holds at that moment.
				mAsyncTaskManager.setupTask(new SendGiftTask(getActivity(),
                        gift.type, toUser.userId));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog = builder.create();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Restarting at page 1 makes onTaskComplete replace the list rather than append.
		page =  1;
		
		getGifts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Uses the current page: in user mode this fetches the next page and appends it, in
		// catalogue mode getGifts reloads page 1.
		getGifts();
		
	}
}
