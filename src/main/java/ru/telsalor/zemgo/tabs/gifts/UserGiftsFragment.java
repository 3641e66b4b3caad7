/*
 * Shows the gifts received by the user with the given incrementId in a two-column pull-to-refresh
 * grid, fourteen per page. The id is kept in the fragment arguments, so an instance made with the
 * empty constructor still finds it when onCreateView reads it back. getGifts asks GetUserGiftsTask
 * for the current page; onTaskComplete replaces the list on page 1, appends later pages, advances
 * page only on success and clears GIFT pushes. Pull-down restarts at page 1, while pull-up loads
 * the next page.
 */
package ru.telsalor.zemgo.tabs.gifts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.UserGiftsAdapter;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.gson_objects.GiftsBean;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserGiftsTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class UserGiftsFragment extends BaseFragment implements OnTaskCompleteListener, PullToRefreshBase.OnRefreshListener2<GridView>{
	private GridView listGifts;
	private String incrementId;
	private UserGiftsAdapter adapter;
	
	private List<GiftsBean.Gift> bean;

	private PullToRefreshGridView mPullRefreshGridView;
	private int page = 1;
	private int perPage = 14;

	public UserGiftsFragment() {}

	public UserGiftsFragment(String incrementId) {
		this.incrementId = incrementId;
		Bundle args = new Bundle();
		args.putString("incrementId", incrementId);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MainBarView.setTitle(getString(R.string.user_gifts));
		MainBarView.showHideFilter(false);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideMessage(false);
		MainBarView.hideMonety(false);
		MainBarView.hideBar(false);
		MainBarView.hideSettings(true);
		// Reads the id back from the arguments, which also undoes the empty string set in
		// onDestroy.
		incrementId = getArguments().getString("incrementId");

		View view = inflater.inflate(R.layout.gifts_screen, null);

		mPullRefreshGridView = (PullToRefreshGridView)view.findViewById(R.id.gridGifts);
		mPullRefreshGridView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshGridView.setOnRefreshListener(this);
		listGifts = mPullRefreshGridView.getRefreshableView();
		listGifts.setNumColumns(2);

		// A loaded adapter kept by this instance is reused, so rebuilding the view sends no
		// request.
		if (adapter != null && adapter.getCount() != 0) {
			listGifts.setAdapter(adapter);
		} else {
			getGifts();
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
		incrementId = "";
		// Resets paging so a fresh load starts from the first page; the id itself survives in the
		// arguments.
		page = 1;
		super.onDestroy();
	}

	private void getGifts() {
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
		// Each call builds a new manager and requests the page currently held in page with perPage
		// items.
		mAsyncTaskManager.setupTask(new GetUserGiftsTask(getActivity(), true, incrementId, page, perPage));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof GetUserGiftsTask) {
			try {
				UserGiftsBean result = (UserGiftsBean) task.get();

				if(result != null && result.response.result) {
                    // Pushes of the GIFT type are cleared only after a successful load, not on
                    // failure.
                    Push.clearPushByType(PushType.GIFT);
					if(page == 1) {
						adapter = new UserGiftsAdapter(mActivity, result.response.data);
						listGifts.setAdapter(adapter);
					} else {
						adapter.addData(result.response.data);
					}
					// For example, after page 1 loads, page is 2, so the next pull-up fetches page
					// 2 and appends it.
					page = page +1 ;
				} else {
					Toast.makeText(mActivity, "Не удалось получить подарки.", Toast.LENGTH_SHORT).show();
				}
			} catch (InterruptedException | ExecutionException e) {
				Toast.makeText(mActivity, "Не удалось получить подарки.", Toast.LENGTH_SHORT).show();
			}
			// Called after success, failure and exceptions, so the refresh indicator always stops.
			mPullRefreshGridView.onRefreshComplete();
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Restarting at page 1 makes the result replace the adapter rather than append.
		page =  1;
		getGifts();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		getGifts();
	}
}
