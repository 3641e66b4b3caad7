/*
 * Shows a per-user menu over a people list with four actions: message, add or remove friend, wink
 * and gifts. The constructor stores the user and a screen code in the arguments, and onCreate
 * reads them back. If no list fragment was passed in, onCreate picks up the PeoplesFragment
 * sitting in R.id.content. onCreateView creates an AsyncTaskManager that reports back here and,
 * when user.info is null, starts a GetUserInfoTask whose result relabels the friend button.
 * onTaskComplete gives feedback and closes the dialog after every task except GetUserInfoTask.
 */
package ru.telsalor.zemgo.dialogs;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.GeneralUserInfoBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.tasks.AddUserInFriendTask;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.DeleteFriendTask;
import ru.telsalor.zemgo.utils.tasks.GetUserInfoTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.WinkTask;

public class ContextDialog extends DialogFragment implements View.OnClickListener,OnTaskCompleteListener {
	private Button sendMessage;
	private Button addFriends;
	private Button wink;
	private Button sendGifts;

	/**
	 * Screen code compared with MainActivity.FRIENDS to choose between deleting and adding a
	 * friend.
	 */
	private int opened;
	private MainActivity act;
    /**
     * List the user is removed from after a successful delete; cleared in onDestroy.
     */
    private PeoplesFragment fr;
    protected AsyncTaskManager mAsyncTaskManager;
	/**
	 * Static, so one value is shared by every ContextDialog; the dialog built or created most
	 * recently sets it.
	 */
	public static User user;

	public ContextDialog() {}

	/**
	 * The user and screen code also go into the arguments, so a dialog re-made by the system has
	 * them back.
	 */
	public ContextDialog(User user, int opened, PeoplesFragment fr) {
        this.user = user;
		this.opened = opened;
        this.fr = fr;
		Bundle b = new Bundle();
		b.putSerializable("user", user);
		b.putInt("opened", opened);
		setArguments(b);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reading from the arguments puts this dialog's own user back into the shared static
		// field.
		user = (User) getArguments().getSerializable("user");
		opened = getArguments().getInt("opened");
		// A re-made dialog finds the list screen it was opened over in the content area.
		Fragment content = getFragmentManager().findFragmentById(R.id.content);
		if (fr == null && content instanceof PeoplesFragment) fr = (PeoplesFragment) content;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
        // Необходимо примастерить задачу к возможному состоянию, которое было до поворота
        mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
        // A null info means the friend state is unknown, so the button keeps its layout label
        // until the task returns.
        if ( user.info == null) {
            mAsyncTaskManager.setupTask(new GetUserInfoTask(getActivity(), user.userId));
        }

		act = (MainActivity) getActivity();
		// requestFeature has to be called before the dialog gets its content, which is why it runs
		// here before the view is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View view = inflater.inflate(R.layout.context_dialog, null);

		sendMessage = (Button) view.findViewById(R.id.contextMessage);
		addFriends = (Button) view.findViewById(R.id.contextFriends);
		wink = (Button) view.findViewById(R.id.contextWink);
		sendGifts = (Button) view.findViewById(R.id.contextGifts);

		sendMessage.setOnClickListener(this);
		addFriends.setOnClickListener(this);
		wink.setOnClickListener(this);
		sendGifts.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contextMessage:
			// The user is handed over through the static MessagesFragment.user before the message
			// screen opens, so that screen can read it.
			dismiss();
			MessagesFragment.user = user;
			act.openFragment(MainActivity.OPEN_MESSAGE, true, true);
			break;
		case R.id.contextFriends:
            // The choice depends only on opened: on the friends screen it deletes by userId, and
            // elsewhere it sends an add request with the whole User. It does not depend on the
            // isInFriends label loaded later.
            mAsyncTaskManager.setupTask(opened == MainActivity.FRIENDS ? new DeleteFriendTask(getActivity(), user.userId) : new AddUserInFriendTask(getActivity(),user));

			break;
		case R.id.contextWink:
            mAsyncTaskManager.setupTask(new WinkTask(getActivity(), user));
			break;
		case R.id.contextGifts:
			dismiss();
			act.openFragment(MainActivity.OPEN_GIFTS, true, true);
			break;
		}
	}
	@Override
	public void onTaskComplete(AsyncTask task) {
		if ( task instanceof WinkTask) {
			try {
            Boolean res = (Boolean) task.get();
            if ( res) {
                Toast.makeText(getActivity(), "Вы подмигнули ", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), "Не удалось подмигнуть ", Toast.LENGTH_SHORT).show();
            }
            } catch(InterruptedException e){
            } catch(ExecutionException e){
            }
        dismiss();
		} else if ( task instanceof AddUserInFriendTask) {
			try {
			Boolean res = (Boolean) task.get();
			if ( res) {
				Toast.makeText(getActivity(), "Запрос отправлен", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "Не удалось оправить запрос ", Toast.LENGTH_SHORT).show();
			}
			} catch(InterruptedException e){
			} catch(ExecutionException e){
			}
		} else if ( task instanceof DeleteFriendTask) {
			try {
				Boolean res = (Boolean) task.get();
				if (res) {
					Utils.toastText(getActivity(), "Удален успешно.");
					// Uses fr, which comes either from the constructor or from the content area in
					// onCreate. On success it removes the user from that list and then goes back
					// in the activity.
					fr.deleteUser(user);
                    act.onBackPressed();
				}
			} catch(InterruptedException e){
			} catch(ExecutionException e){
			}
		} else if ( task instanceof GetUserInfoTask ) {
            try {
                GeneralUserInfoBean bean = (GeneralUserInfoBean) task.get();
                // A null bean or a false result leaves the button as it is; otherwise isInFriends
                // picks both the text and the left drawable.
                if ( bean != null && bean.response.result) {
                    addFriends.setText(bean.response.data.isInFriends ? "Удалить из друзей" : "Добавить в друзья");
                    addFriends.setCompoundDrawablesWithIntrinsicBounds(bean.response.data.isInFriends ? R.drawable.delete_friends : R.drawable.add_friends, 0, 0, 0);
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
            // The dialog stays open after loading user info
            return;
        }
        // Reached for every task other than GetUserInfoTask, including ones whose get() threw.
        dismiss();
	}

    @Override
    public void onDestroy() {
        // Drops the list reference so the dialog stops holding the fragment once destroyed.
        fr = null;
        super.onDestroy();
    }
}
