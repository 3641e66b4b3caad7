/*
 * Stand-in for IabHelper of the Google Play in-app billing helper classes, with only the members
 * the app calls. No store is reached and nothing is ever paid for: setup succeeds, the inventory
 * holds no purchases, and a purchase flow ends unpaid (the listener gets a failure and no
 * Purchase). The one exception is for tests: a test's own call to queuePaidPurchaseForTest makes
 * the next purchase flow for that SKU end paid with the receipt the test gave. Nothing in the app
 * or its settings calls it.
 */
package ru.telsalor.zemgo.utils.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private static final String TAG = "IabHelper";

	/** Paid purchases queued by tests, by SKU; each is handed out by one purchase flow. */
	private static final Map<String, Purchase> queuedForTest = new HashMap<String, Purchase>();
	/** Bought and not yet consumed purchases, by SKU: what the store's inventory would list. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	private boolean setupDone;
	private boolean disposed;
	private int requestCode = -1;

	/** The store and the key that checks its signatures are not reached by the stand-in. */
	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * For tests only: the next launchPurchaseFlow for sku ends paid, returning a Purchase with this
	 * token, receipt JSON and signature (and the flow's developer payload).
	 */
	public static synchronized void queuePaidPurchaseForTest(String sku, String token, String originalJson,
			String signature) {
		queuedForTest.put(sku, new Purchase(sku, token, null, originalJson, signature));
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Unlike the real helper, this answers at once on the calling thread, and a repeated call does
	 * not throw as already set up.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		setupDone = true;
		logDebug("Setup successful.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/** Answers on the main thread with the purchases owned and not consumed. */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (Purchase purchase : owned.values())
				inventory.addPurchase(purchase);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(
						new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/**
	 * Buys sku. There is no store to pay, so the listener hears at once that billing is
	 * unavailable, unless a test queued a paid purchase for this sku.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		// No async operation is marked in progress, so overlapping calls never throw here as they
		// do in the real helper.
		this.requestCode = requestCode;
		Purchase queued;
		synchronized (IabHelper.class) {
			queued = queuedForTest.remove(sku);
		}
		if (queued == null) {
			logDebug("No billing service: the purchase of " + sku + " ends unpaid.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."), null);
			return;
		}
		Purchase purchase = new Purchase(sku, queued.getToken(), extraData, queued.getOriginalJson(),
				queued.getSignature());
		synchronized (IabHelper.class) {
			owned.put(sku, purchase);
		}
		logDebug("Purchase of " + sku + " queued by a test: paid.");
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	/**
	 * Takes the result of the store's purchase screen for the request code of the last purchase
	 * flow. The stand-in opens no such screen and has already answered that flow, so a result under
	 * its code is only recognised; any other code is not its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode)
			return false;
		logDebug("Activity result for request " + requestCode + ": the purchase flow was already answered.");
		return true;
	}

	/** Consumes an owned purchase, so it can be bought again; answers on the main thread. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		final IabResult result;
		synchronized (IabHelper.class) {
			Purchase ownedPurchase = owned.get(purchase.getSku());
			if (ownedPurchase != null && TextUtils.equals(ownedPurchase.getToken(), purchase.getToken())) {
				owned.remove(purchase.getSku());
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
						"Error consuming sku " + purchase.getSku() + ": not owned");
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/**
	 * Only flips flags here; the real helper also unbinds the billing service.
	 */
	public void dispose() {
		setupDone = false;
		disposed = true;
	}

	private void checkNotDisposed() {
		if (disposed)
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
	}

	private void checkSetupDone(String operation) {
		checkNotDisposed();
		if (!setupDone)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void logDebug(String msg) {
		if (debugLogging)
			Log.d(TAG, msg);
	}
}
