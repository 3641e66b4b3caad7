/*
 * Shows the user's message dialogs in a pull-to-refresh list, loaded page by page from the server
 * by MessageTask, with a fallback to dialogs cached in the local database when the server returns
 * nothing or reports failure. onCreateView sets up the bar and either reuses the existing adapter
 * or starts the first load. onTaskComplete handles both the paging task and the delete task, which
 * run through the shared AsyncTaskManager. The page and hasNewPage fields decide whether a result
 * replaces the list or is appended: pull-down resets them, and pull-up keeps them. Deletion goes
 * through the static deleteDialog, which stores its target in static fields that are read back
 * when DeleteDialogTask completes.
 */
package ru.telsalor.zemgo.tabs.message;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.MessagesAdapter;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.Dialog;
import ru.telsalor.zemgo.utils.gson_objects.LastMessage;
import ru.telsalor.zemgo.utils.gson_objects.MessagesBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.DeleteDialogTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.ProgressTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class MessagesFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, OnTaskCompleteListener, AdapterView.OnItemLongClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView mPullRefreshListView;
	MessagesAdapter adapter;
	ListView listMessages;
	View view;
	/**
	 * Participant of the last clicked dialog. It is static, so it outlives the fragment instance,
	 * and onDestroy sets its incrementId to -1.
	 */
	public static User user;
	/**
	 * Next page to request. It starts at 1, grows after each successful non-empty load, and is
	 * reset by pull-down and onDestroy.
	 */
	private int page = 1;
	private int perPage = 10;
	List<Dialog> messages = null;
	/**
	 * True while the server reported another page, so the next result is appended instead of
	 * replacing the list.
	 */
	private boolean hasNewPage = false;
	/**
	 * Target of the pending delete, set by deleteDialog and used when DeleteDialogTask completes.
	 */
	private static User deleteUser = null;
	private static Dialog deleteDialog;
	/**
	 * Activity captured in onCreateView so the static deleteDialog can build its task; it is null
	 * until a view has been created.
	 */
	private static Activity main;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main = getActivity();
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		// Re-attaches a task kept across a configuration change, so its result still reaches
		// onTaskComplete.
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		view = inflater.inflate(R.layout.messages_screen, null);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.listMessages);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		listMessages = mPullRefreshListView.getRefreshableView();
		listMessages.setEmptyView(view.findViewById(R.id.empty));

		listMessages.setOnItemLongClickListener(this);
		listMessages.setOnItemClickListener(this);
		MainBarView.setTitle(getResources().getString(R.string.tab_message));
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(true);
		MainBarView.showHideMessage(true);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideBar(false);
		MainBarView.hideSettings(false);

		// Reusing a non-empty adapter keeps the pages already loaded when the view is recreated.
		// Only a fresh load shows the progress dialog (true).
		if (adapter != null && adapter.getCount() != 0) {
			listMessages.setAdapter(adapter);
		} else {
			mAsyncTaskManager.setupTask(new MessageTask(getActivity(), true));
		}
		mPullRefreshListView.setOnRefreshListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View clickedView,
			int position, long id) {
		// The dialog's other participant is opened: "to" when the current user sent the last
		// message, "from" otherwise. The dialog is the adapter's item the row shows.
		user = adapter.getItem((int) id).from.userId.equals(Utils.getUser().userId) ? adapter
				.getItem((int) id).to : adapter.getItem((int) id).from;
		// Message pushes are cleared only when the opened dialog was still unread.
		if (!adapter.getItem((int) id).lastMessage.isReaded) {
			Push.clearPushByType(PushType.MESSAGE);
		}
		// Marks the dialog read locally so the row redraws before the message screen opens.
		adapter.getItem((int) id).lastMessage.isReaded = true;
		adapter.notifyDataSetChanged();

		((MainActivity) getActivity()).openFragment(MainActivity.OPEN_MESSAGE, true, true);
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof MessageTask) {
			MessagesBean result = null;
			try {
				result = (MessagesBean) task.get();
				// Example: the first load has page=1 and hasNewPage=false, so it replaces the
				// list, then page becomes 2 and hasNewPage takes the server's hasNextPage. If that
				// is true, a pull-up fetches page 2 and appends it.
				if (result != null && result.response.result) {
					// An empty item list leaves the list, page and hasNewPage unchanged.
					if (result.response.data.items.size() != 0) {
						if (hasNewPage) {
							messages.addAll(LastMessage.saveLastMessages(
									result.response.data.items, 0));
							adapter.addMessages(result.response.data.items);
							adapter.notifyDataSetChanged();
						} else {
							messages = new ArrayList<Dialog>();
							messages = LastMessage.saveLastMessages(
									result.response.data.items, 0);
							adapter = new MessagesAdapter(messages,
									getActivity());
							listMessages.setAdapter(adapter);
						}
						page++;
						hasNewPage = result.response.data.hasNextPage;
					}
				} else {
					// Fall back to the dialogs cached in the local database
					messages = LastMessage.getLastMessages(0);
					adapter = new MessagesAdapter(messages, getActivity());
					listMessages.setAdapter(adapter);
				}
			} catch (InterruptedException | ExecutionException e) {
				mPullRefreshListView.onRefreshComplete();
			}
			// Called after every outcome so the pull indicator stops spinning.
			mPullRefreshListView.onRefreshComplete();
		}else if(task instanceof DeleteDialogTask){
			BaseBean result = null;
			try {
				result = (BaseBean) task.get();
				if(result != null && result.response.result){
					// Local records are removed only after the server confirms, then the row is
					// dropped by the user's idMessage.
					HelperFactory.getHelper().getLastMessageDao().delete(deleteDialog.lastMessage);
					HelperFactory.getHelper().getUserDao().deleteUserMessage(deleteUser);
					adapter.deleteItem(deleteUser.idMessage);
					Utils.toastText(mActivity, "Диалог удален");
				}else{
					Utils.toastText(mActivity, "Не удалось удалить диалог, попробуйте еще раз");
				}
			} catch (InterruptedException | ExecutionException e) {
				// The pending target is cleared only when the task result can't be read.
				deleteDialog = null;
				deleteUser = null;
			} catch (SQLException e) {
			}
		}
	}
	
	public static void deleteDialog(User user, Dialog dialog){
		deleteUser = user;
		deleteDialog = dialog;
		// Relies on main and the manager set up in onCreateView, so it must run only after a view
		// has been created.
		mAsyncTaskManager.setupTask(new DeleteDialogTask(main, deleteUser.userId));
	}

	public class MessageTask extends ProgressTask<MessagesBean> {

		public MessageTask(Context context, boolean showProgress) {
			super(context, showProgress);
		}

		@Override
		protected MessagesBean doInBackground(Object... params) {
			MessagesBean bean = null;
			try {
				bean = serviceProvider.getDialogs(Utils.getUser().authHash,
						page, perPage);
			} catch (JsonSyntaxException e) {

			} catch (Exception e) {

			}
			return bean;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View clickedView,
			int position, long id) {
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		adapter.showDeleteButton(position, true);
		return true;
	}

	@Override
	public void onDestroy() {
		if (user != null) {
			user.incrementId = -1;
		}
		// Resets paging so a later load on this instance starts again from the first page.
		hasNewPage = false;
		page = 1;
		unbindDrawables(view);
		super.onDestroy();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Reloads from page 1 and replaces the list, without a progress dialog.
		page = 1;
		hasNewPage = false;
		mAsyncTaskManager.setupTask(new MessageTask(getActivity(), false));

	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

		// Requests the current page, which is appended only if hasNewPage is still true.
		mAsyncTaskManager.setupTask(new MessageTask(getActivity(), false));
	}

}
