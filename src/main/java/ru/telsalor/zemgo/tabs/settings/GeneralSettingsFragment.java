/*
 * Settings screen with push and sound toggles, a cache-clear button and logout. The toggles start
 * from the user's stored flags, and each click writes the new state back through the user object.
 * Logout runs ExitUserTask. A true result drops the stored user table, clears the user and opens
 * EnterActivity, and any other result shows a failure toast.
 */
package ru.telsalor.zemgo.tabs.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.enter.EnterActivity;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.ExitUserTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class GeneralSettingsFragment extends BaseFragment implements
		View.OnClickListener, OnTaskCompleteListener {
	private TextView push, sound;
	private Button clearCache, exit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		MainBarView.setTitle(getString(R.string.settings));
		View view = inflater.inflate(R.layout.general_settings_screen, null);
		clearCache = (Button) view.findViewById(R.id.buttonClearCash);
		exit = (Button) view.findViewById(R.id.buttonExitProfile);
		push = (TextView) view.findViewById(R.id.generalSettingsPush);
		sound = (TextView) view.findViewById(R.id.generalSettingsSound);
		clearCache.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		exit.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		push.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		sound.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
		// The selected state of each label stands for the flag, so the view and the user object
		// start out matching.
		push.setSelected(Utils.getUser().push);
		sound.setSelected(Utils.getUser().sound);
		clearCache.setOnClickListener(this);
		exit.setOnClickListener(this);
		push.setOnClickListener(this);
		sound.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.generalSettingsPush:
			// This flips the selection first and then passes the new state, so tapping a selected
			// label stores false.
			push.setSelected(push.isSelected() ? false : true);
			Utils.getUser().setPushGet(push.isSelected(), mActivity);
			break;
		case R.id.generalSettingsSound:
			sound.setSelected(sound.isSelected() ? false : true);
			Utils.getUser().setSoundToggle(sound.isSelected(), mActivity);
			break;
		case R.id.buttonClearCash:
			try {
				// If dropping the table throws, the image cache is left as it is and the failure
				// toast shows instead.
				HelperFactory.getHelper().dropLastMessageTable();
				Utils.getImageLoader(mActivity).clearCache();
				Utils.toastText(mActivity, "Кэш очищен");
			} catch (SQLException e) {
				e.printStackTrace();
				Utils.toastText(mActivity,
						"Не удалось очистить кэш, попробуйте еще раз");
			}
			break;
		case R.id.buttonExitProfile:
			mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
			mAsyncTaskManager.handleRetainedTask(mActivity
					.getLastCustomNonConfigurationInstance());
			mAsyncTaskManager.setupTask(new ExitUserTask(mActivity));
			break;
		}
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		try {
			// A null result throws a NullPointerException when unboxed. Interrupted or failed
			// errors are ignored; an SQL error shows the failure toast.
			if ((Boolean) task.get()) {
				// The table is dropped first; if that throws SQLException the user is not cleared
				// and the screen stays, so the user can try again.
				HelperFactory.getHelper().dropUserTable();
				Intent intent = new Intent();
				intent.setClass(getActivity(), EnterActivity.class);
				// Actions are cleared on the current user before the user itself is cleared.
				Utils.getUser().clearActions();
				Utils.clearUser();
				startActivity(intent);
				// Finishing the host activity takes settings off the back stack, so Back from the
				// entry screen does not return here.
				mActivity.finish();
			} else
				Utils.toastText(mActivity,
						"Не удалось выйти, попробуйте еще раз.");
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
		} catch (SQLException e) {
			Utils.toastText(mActivity, "Не удалось выйти, попробуйте еще раз.");
		}
	}

}
