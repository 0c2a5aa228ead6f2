/*
 * Stand-in for the in-app billing helper, which talks to the app store's billing service; no store
 * can be reached here. It answers unpaid: setup succeeds, the inventory owns nothing and a purchase
 * flow fails, unless a test's own call to setOwned marks an item owned. Results come later on the
 * main looper, as they do from the store.
 */
package com.elmevik.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final Set<String> sOwned = new HashSet<String>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: marks an item owned in the store, or no longer owned. */
	public static synchronized void setOwned(String sku, boolean owned) {
		if (owned)
			sOwned.add(sku);
		else
			sOwned.remove(sku);
	}

	private static synchronized boolean isOwned(String sku) {
		return sOwned.contains(sku);
	}

	public boolean startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		post(() -> listener.onIabSetupFinished(result));
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			inventory.mPurchases.addAll(sOwned);
		}
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
		post(() -> listener.onQueryInventoryFinished(result, inventory));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener) {
		final IabResult result;
		final Purchase purchase;
		if (isOwned(sku)) {
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = new Purchase(sku);
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Item unavailable");
			purchase = null;
		}
		post(() -> listener.onIabPurchaseFinished(result, purchase));
	}

	/** A consumed item is no longer owned, so it can be bought again. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		setOwned(purchase.getSku(), false);
		final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku "
				+ purchase.getSku());
		post(() -> listener.onConsumeFinished(purchase, result));
	}

	/** No purchase screen is started, so no result is ever this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		mDisposed = true;
	}

	private void post(final Runnable callback) {
		mHandler.post(() -> {
			if (!mDisposed)
				callback.run();
		});
	}
}
