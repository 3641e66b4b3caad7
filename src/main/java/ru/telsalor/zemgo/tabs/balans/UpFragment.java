/*
 * Runs a screen for raising the user's profile for a paid period: a choice of 1, 3, 5 or 10 days,
 * each with a coin price. The chosen price is compared with the user's coin balance, and that
 * result sets the main button's text, background and action. On creation the fragment starts a
 * GetUserPlaceTask, and onTaskComplete writes the returned city rank into the title text.
 * Confirming the cost dialog starts an UpTask with the chosen day count. When that task succeeds,
 * onTaskComplete subtracts the price from the locally stored balance and updates the top bar.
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
import ru.telsalor.zemgo.utils.gson_objects.CityRankBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.GetUserPlaceTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.UpTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class UpFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener {

	private View v;
	private TextView textTitle;
	private TextView textMoney;
	private TextView textCountDay;
	private Button upProfile;
	
	/**
	 * Coin prices for each period, paired by position with the day counts below (2000 coins for 1
	 * day, up to 20000 for 10 days).
	 */
	private static int day_1_up = 2000;
	private static int day_3_up = 6000;
	private static int day_5_up = 10000;
	private static int day_10_up = 20000;
	
	private static int day_1 = 1;
	private static int day_3 = 3;
	private static int day_5 = 5;
	private static int day_10 = 10;
	
	private ImageView day_1_button;
	private ImageView day_3_button;
	private ImageView day_5_button;
	private ImageView day_10_button;
	
	/**
	 * Set by checkMoney and read by onClick to choose between the cost dialog and leaving the
	 * screen.
	 */
	private Boolean anothMoney;
	private AlertDialog dialog;
	
	/**
	 * The current selection: the price is shown and checked, and the day count is sent with
	 * UpTask.
	 */
	private int day_money;
	private int count_day;

	/**
	 * These defaults match the 1-day button that initUI marks as selected.
	 */
	public UpFragment() {
		anothMoney = true;
		day_money = day_1_up;
		count_day = day_1;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.invisible_screen, null);

		// initUI must run before checkMoney, because checkMoney writes into textMoney and
		// upProfile, which initUI looks up.
		initUI (v);
		checkMoney(day_money);
		getUserPlace();
		
		return v;
	}

	private void initUI(View v) {
		
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(false);
		MainBarView.showHideMessage(false);
		MainBarView.showHideBack(true);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideSettings (true);
		MainBarView.setTitle(getString(R.string.up));
		
		textTitle = (TextView) v.findViewById(R.id.textTitle);
		textMoney = (TextView) v.findViewById(R.id.textMoneyBalans);
		textCountDay = (TextView) v.findViewById(R.id.textCountBalans);
		
		upProfile = (Button) v.findViewById(R.id.onInvisible);
		
		day_1_button = (ImageView) v.findViewById(R.id.day1);
		day_3_button = (ImageView) v.findViewById(R.id.day3);
		day_5_button = (ImageView) v.findViewById(R.id.day5);
		day_10_button = (ImageView) v.findViewById(R.id.day10);
		
		textTitle.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
		textMoney.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		upProfile.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		
		textMoney.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		textCountDay.setText("Поднимать анкету в течении:");

		upProfile.setOnClickListener(this);
		day_1_button.setOnClickListener(this);
		day_3_button.setOnClickListener(this);
		day_5_button.setOnClickListener(this);
		day_10_button.setOnClickListener(this);
		
		day_1_button.setSelected(true);
	}

	/**
	 * Example: a balance of 5000 with the 3-day price of 6000 gives false, so the button offers a
	 * top-up. The test is strict, so a balance of exactly 2000 against a price of 2000 also gives
	 * false.
	 */
	private void checkMoney(int count) {
		textMoney.setText(String.valueOf(count));
		
		int money = Integer.parseInt(Utils.getUser().getUserMoney());
		anothMoney = (money > count);
		
		String textButton = (anothMoney ? "Поднять анкету" : "Не хватает монет. Пополнить?");
		upProfile.setText(textButton);
		upProfile.setBackgroundResource(anothMoney ? R.drawable.svidanie_profile_push : R.drawable.no_money_pressed);
	}

	@Override
	public void onClick(View view) {
		
		// Each day button selects itself, clears the other three, and stores its price and days;
		// control then reaches the checkMoney call after the switch.
		switch (view.getId()) {
		case R.id.day1:
			day_1_button.setSelected(true);
			day_3_button.setSelected(false);
			day_5_button.setSelected(false);
			day_10_button.setSelected(false);
			day_money = day_1_up;
			count_day = day_1;
			break;

		case R.id.day3:
			day_1_button.setSelected(false);
			day_3_button.setSelected(true);
			day_5_button.setSelected(false);
			day_10_button.setSelected(false);
			day_money = day_3_up;
			count_day = day_3;
			break;
			
		case R.id.day5:
			day_1_button.setSelected(false);
			day_3_button.setSelected(false);
			day_5_button.setSelected(true);
			day_10_button.setSelected(false);
			day_money = day_5_up;
			count_day = day_5;
			break;
			
		case R.id.day10:
			day_1_button.setSelected(false);
			day_3_button.setSelected(false);
			day_5_button.setSelected(false);
			day_10_button.setSelected(true);
			day_money = day_10_up;
			count_day = day_10;
			break;
		// Returns early so checkMoney is not rerun. A new dialog is built on every press so its
		// message shows the current price.
		case R.id.onInvisible:
			if (anothMoney) {
				createDialog(String.valueOf(day_money));
				dialog.show();
			} else
				getActivity().onBackPressed();
			return;
		default:
			break;
		}
		
		checkMoney(day_money);
	}
	
	/**
	 * The manager reports back to this fragment through onTaskComplete. The activity's retained
	 * instance is handed over before the new task is set up.
	 */
	private void getUserPlace() {
		mAsyncTaskManager = new AsyncTaskManager(mActivity, this);

		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());

		mAsyncTaskManager.setupTask(new GetUserPlaceTask(getActivity()));
	}

	@Override
	public void onTaskComplete(final AsyncTask task) {
		
		// Results are told apart by task class, because both tasks report through this one
		// listener.
		if ( task instanceof UpTask ) {
			try {
				BaseBean data = (BaseBean) task.get();
				if ( data != null ) {
					if ( data.response.result ) 
					{
						Utils.toastText(mActivity, "Запрос отпрален удачно");
						// The stored balance is lowered only when the server's result flag is
						// true. Example: 7000 coins with the 3-day choice gives 1000.
						int money = Integer.parseInt(Utils.getUser().getUserMoney()) - day_money;
						Utils.getUser().setUserMoney(String.valueOf(money));
						MainBarView.setMoney(Utils.getUser().getUserMoney());
					}
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {}
		} else if ( task instanceof GetUserPlaceTask ){
			try {
				CityRankBean data = (CityRankBean) task.get();
				String gender = "";
				// A gender value of 0 gives "парней" for the sentence; any other value gives
				// "девушек".
				if ( Utils.getUser().gender == 0 )
					gender = "парней";
				else 
					gender = "девушек";
				textTitle.setText("Ваша анкета занимает " + String.valueOf(data.response.data.cityRank)+ " место в поиске Вашего города, из-за этого Вас не могут найти множество "+ gender +" на сайте.");
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {}
		}
	}
	
	/**
	 * Only builds the dialog; the caller shows it. count_day is read when OK is pressed, not when
	 * the dialog is built.
	 */
	private void createDialog(String money) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Наверх");
		builder.setMessage("Стоимость "+money + " монет.");
		
		builder.setCancelable(true);
		
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// UpFragment.this is passed because a bare this here would be the
						// anonymous click listener, not the fragment.
						mAsyncTaskManager = new AsyncTaskManager(mActivity, UpFragment.this);

						mAsyncTaskManager.handleRetainedTask(getActivity()
						.getLastCustomNonConfigurationInstance());

						mAsyncTaskManager.setupTask(new UpTask(getActivity(), count_day));
					}
				});
		
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		
		dialog = builder.create();
	}

}
