/*
 * Answers billing calls from static maps shared by all instances, and posts results to the main
 * looper unless dispose came first.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Play Store billing helper, which can't be had here. Set-up succeeds; the store
 * has no catalogue and no purchases, so it answers unpaid, until a test's own call sets them with
 * {@link #setSkuPrice} and {@link #setPurchase}. Results come on the main thread, as the store's do.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, String> prices = new LinkedHashMap<>();
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * Both arguments are ignored, and no key is checked.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static void setSkuPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public static void setPurchase(String sku, String token) {
        purchases.put(sku, new Purchase(sku, token));
    }

    public static void clearStore() {
        prices.clear();
        purchases.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * moreItemSkus is ignored, and no method here throws IabAsyncInProgressException, though the
     * real helper refuses overlapping operations.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        for (Purchase purchase : purchases.values()) {
            inventory.addPurchase(purchase);
        }
        if (querySkuDetails && moreSubsSkus != null) {
            for (String sku : moreSubsSkus) {
                if (prices.containsKey(sku)) {
                    inventory.addSkuDetails(new SkuDetails(sku, prices.get(sku)));
                }
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, final String sku, int requestCode,
                                               final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        final Purchase purchase = purchases.get(sku);
        post(new Runnable() {
            @Override
            public void run() {
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "No purchase of " + sku), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    /**
     * Always false, unlike the real helper, which handles its purchase flow's request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The listener is never called, unlike the real helper's consume.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        purchases.remove(purchase.getSku());
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    private void post(final Runnable result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    result.run();
                }
            }
        });
    }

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

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
