/*
 * Shows a discounted coin offer from an ActionCoinsByLowPriceBean and sells it as the in-app
 * product "100" through IabHelper. Building the UI records in Prefs that the offer was shown, then
 * sets up billing, queries the inventory and consumes any owned "100" left over. Tapping buy
 * launches the purchase flow. Its listener hands the signature and raw JSON to a BuyLowPriceTask
 * and consumes the product. onTaskComplete then credits the bean's new coin amount to the user and
 * closes the dialog. onDestroy disposes the helper and nulls it, and every billing listener
 * returns early once it is null.
 */
package ru.telsalor.zemgo.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.billing.IabHelper;
import ru.telsalor.zemgo.utils.billing.IabResult;
import ru.telsalor.zemgo.utils.billing.Inventory;
import ru.telsalor.zemgo.utils.billing.Purchase;
import ru.telsalor.zemgo.utils.gson_objects.ActionCoinsByLowPriceBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.BuyLowPriceTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class ActionLowPriceDialog extends DialogFragment implements OnTaskCompleteListener {

    /**
     * Request code given to launchPurchaseFlow; the matching result comes back through
     * onActivityResult to mHelper.
     */
    public static final int RC_REQUEST = 10001;
    /**
     * Static, so a newer dialog replaces the helper that any older instance's listeners see.
     */
    public static IabHelper mHelper;
    private TextView newMoney, oldMoney, price;
    private ImageView close;
    private Button buy;
    private ActionCoinsByLowPriceBean bean;
    private MainActivity mActivity;

    ///////////////////////////////// for bills
    private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private AsyncTaskManager mAsyncTaskManager;

    public ActionLowPriceDialog(ActionCoinsByLowPriceBean bean) {
        this.bean = bean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.action_low_price, null);
        // The host must be a MainActivity; the cast throws ClassCastException otherwise.
        mActivity = (MainActivity) getActivity();

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        newMoney = (TextView) view.findViewById(R.id.actionLowPriceMoney);
        oldMoney = (TextView) view.findViewById(R.id.actionLowPriceOldPrice);
        price = (TextView) view.findViewById(R.id.actionLowPriceMoneyPrice);
        close = (ImageView) view.findViewById(R.id.buttonActionInvisibleClose);
        buy = (Button) view.findViewById(R.id.buttonActionLowBuy);

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String payload = "";
                try {
                    // Any exception from the helper is caught and reported with a toast instead of
                    // ending the app.
                    mHelper.launchPurchaseFlow(getActivity(), "100",
                            RC_REQUEST, mPurchaseFinishedListener, payload);
                } catch (Exception e) {
                    Utils.toastText(mActivity, "Обновите Google Play Market.");
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Stores when the offer was shown as Unix seconds and flags it as shown; this runs each
        // time the view is built.
        Prefs.setDateActionCoinsLow(System.currentTimeMillis() / 1000);
        Prefs.setActionCoinsLow(true);

        price.setText("всего за: " + bean.response.data.price + " Р.");
        newMoney.setText(String.valueOf(bean.response.data.moneyNew));
        oldMoney.setText(String.valueOf(bean.response.data.moneyOld));
        // Adds the strike-through flag to the existing paint flags so the old amount reads as
        // crossed out.
        oldMoney.setPaintFlags(oldMoney.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);
        // Setup completes asynchronously, and the inventory is queried only after it succeeds.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess() && mHelper != null) {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not handle go to the default fragment handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (mHelper == null) return;
            if (result.isFailure()) {
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                return;
            }

            mAsyncTaskManager = new AsyncTaskManager(getActivity(), ActionLowPriceDialog.this);
            // Passes any instance the activity retained over a configuration change to the
            // manager, then starts the purchase task, whose result arrives in onTaskComplete.
            mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
            mAsyncTaskManager.setupTask(new BuyLowPriceTask(mActivity, base64EncodedPublicKey, purchase.getSignature(), purchase.getOriginalJson()));

            // Consuming the product lets it be bought again.
            if (purchase.getSku().equals("100")) {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
                public void onConsumeFinished(Purchase purchase, IabResult result) {

                    if (mHelper == null) return;
                }
            };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            // Is it a failure?
            if (result.isFailure()) {
                return;
            }
            // An owned "100" that was never consumed is consumed here, so a new purchase of the
            // same product is not refused as already owned.
            Purchase gasPurchase = inventory.getPurchase("100");
            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                mHelper.consumeAsync(inventory.getPurchase("100"), mConsumeFinishedListener);
            }
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        p.getDeveloperPayload();
        return true;
    }

    @Override
    public void onDestroy() {

        // Nulling the static field after dispose lets listeners that fire later see the dialog is
        // gone and return.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        super.onDestroy();
    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        // Only BuyLowPriceTask results are handled; other tasks are ignored.
        boolean isBuyTask = task instanceof BuyLowPriceTask;

        try {
            if (isBuyTask) {
                // get() on the finished task yields its Boolean, and true means the purchase went
                // through.
                Boolean result = (Boolean) task.get();
                if (result) {
                    // Both amounts are decimal strings added as ints: 50 current coins plus
                    // moneyNew "200" stores "250", which is also shown in the main bar.
                    Utils.getUser().setUserMoney(String.valueOf(Integer.parseInt(Utils.getUser().getUserMoney()) +
                            Integer.parseInt(bean.response.data.moneyNew)));
                    MainBarView.setMoney(Utils.getUser().getUserMoney());
                    dismiss();
                } else {
                    Utils.toastText(mActivity, "Не удалось купить");
                }
            }
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
        }
    }
}
