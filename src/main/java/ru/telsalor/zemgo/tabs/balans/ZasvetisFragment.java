/*
 * Shows the current user's avatar, the price and a buy button, after setting up the shared top bar
 * for this screen. On creation checkMoney compares the locally cached balance with the price and
 * sets the button's text and look. With enough coins a tap opens a confirm dialog whose OK starts
 * a ZasvetisTask; otherwise the tap goes back. When the task succeeds, the price is taken off the
 * cached balance and the bar's coin count is updated.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.ZasvetisTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

/**
 * Screen for buying a light-up ("Засветись"): the user's avatar is shown in the "best today" strip
 * of the people search for a day, at one fixed price.
 */
public class ZasvetisFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener {

	/**
	 * Price in coins; the server charges the same.
	 */
	private static int zasvetis_price = 5000;

	private TextView textTitle;
	private TextView textMoney;
	private ImageView avatar;
	private Button zasvetis;
	/**
	 * Built anew by createDialog on each tap, so it is null until the first tap.
	 */
	private AlertDialog dialog;

	/**
	 * True when the balance is strictly greater than the price, as on the "up" and invisibility
	 * screens.
	 */
	private Boolean anothMoney = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zasvetis_screen, null);
		// The views must exist before checkMoney writes to the text and the button.
		initUI(view);
		checkMoney(zasvetis_price);
		return view;
	}

	private void initUI(View view) {
		// The top bar is set through static calls of MainBarView, one per control this screen
		// shows or hides.
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(false);
		MainBarView.showHideMessage(false);
		MainBarView.showHideBack(true);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideSettings(true);
		MainBarView.setTitle("Засветись");

		textTitle = (TextView) view.findViewById(R.id.textTitle);
		textMoney = (TextView) view.findViewById(R.id.textMoneyBalans);
		avatar = (ImageView) view.findViewById(R.id.avatarZasvetis);
		zasvetis = (Button) view.findViewById(R.id.onZasvetis);

		textTitle.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
		textMoney.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		zasvetis.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));

		textTitle.setText("Ваше фото будет показано в блоке \"Лучшие сегодня\" в поиске людей в течение суток.");
		imagesLoader.DisplayImage(Utils.getUser().getNormalAvatar(), avatar);
		zasvetis.setOnClickListener(this);
	}

	private void checkMoney(int count) {
		// The label shows the price passed in, not the user's balance.
		textMoney.setText(String.valueOf(count));
		// The cached balance is a String and must parse as an int; e.g. a balance of 5000 gives
		// false because 5000 is not greater than 5000, while 5001 gives true.
		int money = Integer.parseInt(Utils.getUser().getUserMoney());
		anothMoney = money > count;
		zasvetis.setText(!anothMoney ? "Не хватает монет. Пополнить?" : "Засветиться");
		zasvetis.setBackgroundResource(anothMoney ? R.drawable.svidanie_profile_push : R.drawable.no_money_pressed);
	}

	@Override
	public void onClick(View v) {
		// Without enough coins the button leads back instead of buying.
		if (v.getId() == R.id.onZasvetis) {
			if (anothMoney) {
				createDialog(String.valueOf(zasvetis_price));
				dialog.show();
			} else
				getActivity().onBackPressed();
		}
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof ZasvetisTask) {
			try {
				BaseBean result = (BaseBean) task.get();
				// Success needs a non-null bean whose response result is true; any other outcome
				// shows nothing.
				if (result != null && result.response.result) {
					Utils.toastText(mActivity, "Запрос отправлен!");
					// The balance is lowered locally by the fixed price rather than reloaded, e.g.
					// 7000 becomes 2000.
					int money = Integer.parseInt(Utils.getUser().getUserMoney()) - zasvetis_price;
					Utils.getUser().setUserMoney(String.valueOf(money));
					MainBarView.setMoney(Utils.getUser().getUserMoney());
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {}
		}
	}

	private void createDialog(String money) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Засветись");
		builder.setMessage("Стоимость " + money + " монет.");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A new manager is made on each confirm and stored in the static field
						// that all BaseFragment screens share.
						mAsyncTaskManager = new AsyncTaskManager(mActivity, ZasvetisFragment.this);
						// The activity's retained non-configuration object is handed to the
						// manager before the new task is set up.
						mAsyncTaskManager.handleRetainedTask(getActivity()
								.getLastCustomNonConfigurationInstance());
						// No photo id: the light-up shows the current avatar.
						mAsyncTaskManager.setupTask(new ZasvetisTask(getActivity(), null));
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Only created here; onClick calls show right after.
		dialog = builder.create();
	}

}
