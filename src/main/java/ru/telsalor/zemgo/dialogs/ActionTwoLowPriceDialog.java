/*
 * Shows a two-item offer and lets the user buy it. The dialog fills two slots from the first two
 * entries of the TwoActionsBean given to the constructor; each slot gets a label, a picture and a
 * count text. It also shows the offer price and records in Prefs that the offer was shown and
 * when. Pressing buy starts a BuyTwoLowPriceTask through an AsyncTaskManager that reports back to
 * this dialog as its OnTaskCompleteListener. onTaskComplete reads the task's Boolean result, shows
 * a toast, and closes the dialog only on success.
 */
package ru.telsalor.zemgo.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.Actions;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.TwoActionsBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.BuyTwoLowPriceTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;

public class ActionTwoLowPriceDialog extends DialogFragment implements OnTaskCompleteListener {
    /**
     * Offer data read by initUI. response.data.data must hold at least two entries, since indexes
     * 0 and 1 are read, and response.data.price is the price shown.
     */
    private TwoActionsBean action;
    private Button buy;
    private ImageView close;
    private TextView firstName;
    private TextView firstCount;
    private TextView secondName;
    private TextView secondCount;
    private TextView price;
    private ImageView firstImage;
    private ImageView secondImage;
    /**
     * Set in onCreateView; the cast requires the host activity to be a MainActivity, otherwise a
     * ClassCastException is thrown when the view is built.
     */
    private MainActivity mActivity;
    /**
     * Created anew on every press of buy, so each purchase gets its own manager bound to this
     * dialog.
     */
    private AsyncTaskManager mAsyncTaskManager;

    public ActionTwoLowPriceDialog() {
    }

    public ActionTwoLowPriceDialog(TwoActionsBean action) {
        this.action = action;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transparent window background leaves only the inflated layout's own shapes visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View view = inflater.inflate(R.layout.action_two_low_price_dialog, null);
        mActivity = (MainActivity) getActivity();

        // initUI also writes the Prefs flags, so every view creation marks the offer as shown
        // again.
        initUI(view);

        return view;

    }

    private void initUI(View view) {
        firstName = (TextView) view.findViewById(R.id.textActionFirst);
        firstCount = (TextView) view.findViewById(R.id.textCountActionFirst);
        secondName = (TextView) view.findViewById(R.id.textActionSecond);
        secondCount = (TextView) view.findViewById(R.id.textCountActionSecond);
        price = (TextView) view.findViewById(R.id.textActionPriceTwoLow);
        firstImage = (ImageView) view.findViewById(R.id.imageActionFirst);
        secondImage = (ImageView) view.findViewById(R.id.imageActionSecond);
        close = (ImageView) view.findViewById(R.id.buttonActionInvisibleClose);
        buy = (Button) view.findViewById(R.id.buttonActionTwoLowBuy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Вызываем задачу
                mAsyncTaskManager = new AsyncTaskManager(mActivity, ActionTwoLowPriceDialog.this);
                // Необходимо примастерить задачу к возможному состоянию, которое было до поворота
                mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
                // The result comes back in onTaskComplete as a Boolean read through task.get().
                mAsyncTaskManager.setupTask(new BuyTwoLowPriceTask(mActivity, true));
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Stores whole seconds: the milliseconds are divided by 1000 with integer division, so
        // 12,345 ms becomes 12.
        Prefs.setDateActionTwoShow(System.currentTimeMillis() / 1000L);
        Prefs.setActionTwo(true);
        // Fills the first slot from entry 0. Each known type sets a label, a drawable and a count
        // text of the number plus Utils.getCountDays of it; a count of 3 gives "3 " followed by
        // the unit word for 3. Any other type falls to default and leaves the slot as the layout
        // defines it.
        switch (action.response.data.data.get(0).getType()) {
            case INVISIBLE:
                firstName.setText("НЕВИДИМОСТЬ");
                firstImage.setImageResource(R.drawable.invisible_action);
                firstCount.setText(String.valueOf(action.response.data.data.get(0).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(0).count));
                break;
            case LIGHT_UP:
                firstName.setText("НАВЕРХ");
                firstImage.setImageResource(R.drawable.up_action);
                firstCount.setText(String.valueOf(action.response.data.data.get(0).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(0).count));
                break;
            case STAR:
                firstName.setText("ЗАСВЕТИСЬ");
                firstImage.setImageResource(R.drawable.star_action);
                firstCount.setText(String.valueOf(action.response.data.data.get(0).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(0).count));
                break;
            default:
                break;
        }
        // Applies the same mapping to entry 1 for the second slot, so any change to labels or
        // drawables has to be made in both switches.
        switch (action.response.data.data.get(1).getType()) {
            case INVISIBLE:
                secondName.setText("НЕВИДИМОСТЬ");
                secondImage.setImageResource(R.drawable.invisible_action);
                secondCount.setText(String.valueOf(action.response.data.data.get(1).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(1).count));
                break;
            case LIGHT_UP:
                secondName.setText("НАВЕРХ");
                secondImage.setImageResource(R.drawable.up_action);
                secondCount.setText(String.valueOf(action.response.data.data.get(1).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(1).count));
                break;
            case STAR:
                secondName.setText("ЗАСВЕТИСЬ");
                secondImage.setImageResource(R.drawable.star_action);
                secondCount.setText(String.valueOf(action.response.data.data.get(1).count) + " "
                        + Utils.getCountDays(action.response.data.data.get(1).count));
                break;
            default:
                break;
        }
        // Shows the raw number with no currency or formatting.
        price.setText(String.valueOf(action.response.data.price));
    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        // Only BuyTwoLowPriceTask results are acted on; any other completed task is ignored here.
        boolean isBuyTask = task instanceof BuyTwoLowPriceTask;
        try {
            if (isBuyTask) {
                Boolean res = (Boolean) task.get();
                if (res) {
                    Utils.toastText(mActivity, "Куплено");
                    dismiss();
                } else {
                    // On a false result the dialog stays open, so the user can press buy again.
                    Utils.toastText(mActivity, "Не удалось купить");
                }
            }
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
    }

}
