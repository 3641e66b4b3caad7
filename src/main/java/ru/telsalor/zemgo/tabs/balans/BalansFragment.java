/*
 * Lets the user pick one of five coin packs and buy it through in-app billing. After a purchase
 * succeeds, the pack's coins are added to the local balance. initUI creates the billing helper and
 * starts its setup. Setup queries the inventory and consumes a leftover purchase of the selected
 * pack. A purchase result comes back through onActivityResult, then the purchase listener, then
 * BuyMonetsTask, and finally onTaskComplete. The selected SKU in pay and its coin amount in count
 * are always changed together in onClick.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.billing.IabHelper;
import ru.telsalor.zemgo.utils.billing.IabResult;
import ru.telsalor.zemgo.utils.billing.Inventory;
import ru.telsalor.zemgo.utils.billing.Purchase;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.BuyMonetsTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class BalansFragment extends BaseFragment implements View.OnClickListener, OnTaskCompleteListener {

	/**
	 * These codes are read by BaseBalansActivity from the extra stored under TAG to choose which
	 * screen to open.
	 */
	public static final int NEVIDIMOST = 0;
	/**
	 * This request code is passed to launchPurchaseFlow and is matched by the helper in
	 * onActivityResult.
	 */
	public static final int RC_REQUEST = 10001;
	public static final int STAR = 2;
	/**
	 * Each SKU pairs with a coin amount below, for example "22k" with 26000 and "260k" with
	 * 314000.
	 */
	private static final String k12_pay = "gas";
	private static final String k22_pay = "22k";
	private static final String k52_pay = "52k";
	private static final String k104_pay = "104k";
	private static final String k260_pay = "260k";
	private static final int k12_count = 12000;
	private static final int k22_count = 26000;
	private static final int k52_count = 52000;
	private static final int k104_count = 124000;
	private static final int k260_count = 314000;
	public static final int UP = 3;
	public static final int ZASVETIS = 1;
	private ImageView k12, k22, k52, k104, k260;
	private TextView title;
	public static final String TAG = "fragment";
	/**
	 * This helper is static and shared. Each listener checks it for null so that it does nothing
	 * once onDestroy has cleared it.
	 */
	public static IabHelper mHelper;
	/** This screen's own helper: an earlier screen destroyed later leaves a newer one's helper alone. */
	private IabHelper helper;
	/**
	 * The initial pack matches k12, which initUI marks as selected.
	 */
	private String pay = k12_pay;
	private AsyncTaskManager mAsyncTaskManager;
	private int count = k12_count;
	private String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MainBarView.showHideFilter(false);
		MainBarView.hideMonety(false);
		MainBarView.showHideMessage(false);
		MainBarView.showHideBack(false);
		MainBarView.showHideAddPhoto(false);
		MainBarView.showHideAvatar(false);
		MainBarView.hideSettings(false);
		MainBarView.hideBar(false);
		MainBarView.setTitle(getString(R.string.balans));

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.balans_screen, null);
		initUI(view);

		return view;
	}

	private void initUI(View view) {
		k12 = (ImageView) view.findViewById(R.id.imageK12);
		k22 = (ImageView) view.findViewById(R.id.imageK22);
		k52 = (ImageView) view.findViewById(R.id.imageK52);
		k104 = (ImageView) view.findViewById(R.id.imageK104);
		k260 = (ImageView) view.findViewById(R.id.imageK260);
		title = (TextView) view.findViewById(R.id.textTitleBalans);

		title.setTypeface(Utils.getFonts(Utils.FONT_BOLD));

		k12.setOnClickListener(this);
		k22.setOnClickListener(this);
		k52.setOnClickListener(this);
		k104.setOnClickListener(this);
		k260.setOnClickListener(this);

		k12.setSelected(true);

		// Both fields hold the same new helper. Its setup runs asynchronously, and the inventory
		// is queried only if setup succeeds.
		mHelper = helper = new IabHelper(getActivity(), base64EncodedPublicKey);
		mHelper.enableDebugLogging(true);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}
				// onDestroy may have cleared the helper before setup finishes.
				if (mHelper == null)
					return;

				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		view.findViewById(R.id.balansGo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String payload = "";

				try {
					// Any failure to start the purchase flow only shows a toast asking the user to
					// update Google Play.
					mHelper.launchPurchaseFlow(getActivity(), getPay(), RC_REQUEST, mPurchaseFinishedListener, payload);
				} catch (Exception e) {
					Utils.toastText(mActivity, "Обновите Google Play Market.");
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.i(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (mHelper == null)
				return;
			if (result.isFailure()) {
				return;
			}
			// At the time of setup this looks up the default pack. An owned purchase of that SKU
			// is consumed so it can be bought again.
			Purchase gasPurchase = inventory.getPurchase(getPay());
			if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {

				mHelper.consumeAsync(inventory.getPurchase(getPay()), mConsumeFinishedListener);
			}

		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// After consumption nothing further happens here.
			if (mHelper == null)
				return;
		}
	};

	// Listener that's called when we finish a purchase flow
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null)
				return;
			if (result.isFailure()) {
				return;
			}
			// Crediting is sent to the server with the amount, the key, the signature and the
			// receipt JSON, and the reply comes back in onTaskComplete.
			if (verifyDeveloperPayload(purchase)) {
				mAsyncTaskManager = new AsyncTaskManager(getActivity(), BalansFragment.this);
				mAsyncTaskManager.handleRetainedTask(getActivity().getLastCustomNonConfigurationInstance());
				mAsyncTaskManager.setupTask(new BuyMonetsTask(mActivity, count, base64EncodedPublicKey, purchase.getSignature(), purchase.getOriginalJson()));

			} else {
				return;
			}

			// The purchase is consumed only if its SKU still equals the selected pack. The check
			// runs after the crediting task has been set up.
			if (purchase.getSku().equals(getPay())) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}

		}
	};

	@Override
	public void onClick(View v) {
		Intent i = new Intent();

		switch (v.getId()) {
			case R.id.imageK12:
				k12.setSelected(true);
				k22.setSelected(false);
				k52.setSelected(false);
				k104.setSelected(false);
				k260.setSelected(false);
				pay = k12_pay;
				count = k12_count;
				break;
			case R.id.imageK22:
				k12.setSelected(false);
				k22.setSelected(true);
				k52.setSelected(false);
				k104.setSelected(false);
				k260.setSelected(false);
				pay = k22_pay;
				count = k22_count;
				break;
			case R.id.imageK52:
				k12.setSelected(false);
				k22.setSelected(false);
				k52.setSelected(true);
				k104.setSelected(false);
				k260.setSelected(false);
				pay = k52_pay;
				count = k52_count;
				break;
			case R.id.imageK104:
				k12.setSelected(false);
				k22.setSelected(false);
				k52.setSelected(false);
				k104.setSelected(true);
				k260.setSelected(false);
				pay = k104_pay;
				count = k104_count;
				break;
			case R.id.imageK260:
				k12.setSelected(false);
				k22.setSelected(false);
				k52.setSelected(false);
				k104.setSelected(false);
				k260.setSelected(true);
				pay = k260_pay;
				count = k260_count;
				break;
			default:
				return;
		}
	}

	private String getPay() {
		return pay;
	}

	/** Accepts every purchase; the developer payload is read but not checked. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return true;
	}

	@Override
	public void onDestroy() {
		// The helper this screen created is always disposed. The shared field is cleared only if
		// it still points to that helper.
		if (helper != null)
			helper.dispose();
		if (mHelper == helper)
			mHelper = null;
		super.onDestroy();
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		try {
			BaseBean result = (BaseBean) task.get();
			// On success, count is added to the stored balance string. For example, "3000" and the
			// 22k pack give "29000".
			if (result != null && result.response.result) {
				int money = Integer.parseInt(Utils.getUser().getUserMoney());
				money += count;
				Utils.getUser().setUserMoney(String.valueOf(money));
				MainBarView.setMoney(Utils.getUser().getUserMoney());
			} else {
				Utils.toastText(mActivity, "Не удалось пополнить счет, попробуйте еще раз");
			}
		} catch (InterruptedException e) {
			Utils.toastText(mActivity, "Не удалось пополнить счет, попробуйте еще раз");
		} catch (ExecutionException e) {
			Utils.toastText(mActivity, "Не удалось пополнить счет, попробуйте еще раз");
		}
	}
}
