/*
 * Lets the user pick an invisibility period of 1, 3, 5 or 10 days, shows its coin price and checks
 * it against the stored user balance. Each day button updates the selection and reruns checkMoney,
 * which sets anothMoney and restyles the main button. Pressing that button either opens a
 * confirmation dialog, whose OK starts an InvisibleTask for count_day through AsyncTaskManager, or
 * goes back when coins are short. onTaskComplete then subtracts the chosen price from the stored
 * balance and refreshes the bar's coin count.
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
import ru.telsalor.zemgo.utils.tasks.InvisibleTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class NevidimostFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener{
    /**
     * Prices in coins at 2500 per day: 1 day 2500, 3 days 7500, 5 days 12500, 10 days 25000.
     */
    private static int day_1_nev	= 2500;
    private static int day_3_nev	= 7500;
    private static int day_5_nev	= 12500;
    private static int day_10_nev	= 25000;
    /**
     * Day counts sent with the request, each paired with the price above it.
     */
    private static int day_1	 	= 1;
    private static int day_3	 	= 3;
    private static int day_5	 	= 5;
    private static int day_10	 	= 10;

    private View view;

    private Button invisible;
    private ImageView day_1_button;
    private ImageView day_3_button;
    private ImageView day_5_button;
    private ImageView day_10_button;
    private TextView textTitle;
    private TextView textMoney;
    private TextView textCountDay;
    private AlertDialog ad;

    /**
     * True while the balance covers the price; checkMoney overwrites it in onCreateView before any
     * click.
     */
    private Boolean anothMoney	 = true;


    /**
     * The selection starts at one day, matching day_1_button being selected in initUI.
     */
    private int day_money = day_1_nev;
    private int count_day = day_1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	view = inflater.inflate(R.layout.invisible_screen, null);
	initUI(view);
	// Must run after initUI because checkMoney writes to textMoney and invisible.
	checkMoney(day_money);
	return view;
    }

    private void initUI(View view) {
	MainBarView.showHideFilter(false);
	MainBarView.hideMonety(false);
	MainBarView.showHideMessage(false);
	MainBarView.showHideBack(true);
	MainBarView.showHideAddPhoto(false);
	MainBarView.showHideAvatar(false);
	MainBarView.hideSettings(true);
	MainBarView.setTitle(getString(R.string.invisible));

	textTitle 	= (TextView)view.findViewById(R.id.textTitle);
	textMoney 	= (TextView)view.findViewById(R.id.textMoneyBalans);
	textCountDay 	= (TextView)view.findViewById(R.id.textCountBalans);

	invisible 	= (Button)view.findViewById(R.id.onInvisible);
	day_1_button 	= (ImageView)view.findViewById(R.id.day1);
	day_3_button 	= (ImageView)view.findViewById(R.id.day3);
	day_5_button 	= (ImageView)view.findViewById(R.id.day5);
	day_10_button 	= (ImageView)view.findViewById(R.id.day10);

	textTitle.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
	invisible.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
	textMoney.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
	textCountDay.setTypeface(Utils.getFonts(Utils.FONT_BOLD));

	textTitle.setText(getString(R.string.invisible_text));
	textCountDay.setText("Включить на:");

	invisible.setOnClickListener(this);
	day_1_button.setOnClickListener(this);
	day_3_button.setOnClickListener(this);
	day_5_button.setOnClickListener(this);
	day_10_button.setOnClickListener(this);

	day_1_button.setSelected(true);
    }

    @Override
	public void onClick(View v){
		// Each day case selects only its own button and sets price and days together, then reaches
		// checkMoney below.
		switch (v.getId()){
		case R.id.day1:
			day_1_button.setSelected(true);
			day_3_button.setSelected(false);
			day_5_button.setSelected(false);
			day_10_button.setSelected(false);
			day_money = day_1_nev;
			count_day = day_1;
			break;
		case R.id.day3:
			day_1_button.setSelected(false);
			day_3_button.setSelected(true);
			day_5_button.setSelected(false);
			day_10_button.setSelected(false);
			day_money = day_3_nev;
			count_day = day_3;
			break;
		case R.id.day5:
			day_1_button.setSelected(false);
			day_3_button.setSelected(false);
			day_5_button.setSelected(true);
			day_10_button.setSelected(false);
			day_money = day_5_nev;
			count_day = day_5;
			break;
		case R.id.day10:
			day_1_button.setSelected(false);
			day_3_button.setSelected(false);
			day_5_button.setSelected(false);
			day_10_button.setSelected(true);
			day_money = day_10_nev;
			count_day = day_10;
			break;
		case R.id.onInvisible:
			if (anothMoney){
				// The dialog is rebuilt on every press so its message shows the price selected
				// now.
				createDialog(String.valueOf(day_money));
				ad.show();
			}
			else{
				// With too few coins the label offers a top-up, and the press leaves this screen
				// through the activity's back handling.
				getActivity().onBackPressed();
			}
			// Returns so checkMoney is not rerun for the confirm button.
			return;

		default:
			break;
		}
		checkMoney(day_money);
	}

	private void checkMoney(int count) {
		textMoney.setText(String.valueOf(count));
		// The balance is stored as a string; parseInt throws NumberFormatException if it is not a
		// whole number.
		int money = Integer.parseInt(Utils.getUser().getUserMoney());
		// Strictly greater: with a balance of 2500 and the one-day price of 2500, anothMoney is
		// false and the button asks for a top-up.
		anothMoney = money>count;
		invisible.setText(!anothMoney ? "Не хватает монет. Пополнить?" : "Включить невидимость");
		invisible.setBackgroundResource(anothMoney ? R.drawable.svidanie_profile_push : R.drawable.no_money_pressed );
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		if(task instanceof InvisibleTask){
			try {
				// The task has finished, so get returns its result; a null result or a false
				// response.result leaves the balance untouched.
				BaseBean result = (BaseBean) task.get();
				if(result != null && result.response.result){
					Utils.toastText(mActivity, "Запрос отпрален удачно");
					// Subtracts the price selected at completion time, e.g. a balance of 10000
					// minus 7500 for three days stores "2500".
					int money = Integer.parseInt(Utils.getUser().getUserMoney())- day_money;
					Utils.getUser().setUserMoney(String.valueOf(money));
					MainBarView.setMoney(Utils.getUser().getUserMoney());
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {}
		}
	}
	/**
	 * Builds the dialog but does not show it; onClick calls ad.show right after.
	 */
	private void createDialog(String money){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Невидимость");
		builder.setMessage("Стоимость "+ money+" монет.");
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) {
					// A fresh manager per confirmation reports back to this fragment's
					// onTaskComplete.
					mAsyncTaskManager = new AsyncTaskManager(mActivity, NevidimostFragment.this);
					// Passes the activity's object retained across a configuration change, if any,
					// to the manager before the new task is set up.
					mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
					// count_day is read when OK is pressed, so it matches the price shown in the
					// dialog message.
					mAsyncTaskManager.setupTask(new InvisibleTask(NevidimostFragment.this.getActivity(), count_day));
				}});
		builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad = builder.create();
	}
}
