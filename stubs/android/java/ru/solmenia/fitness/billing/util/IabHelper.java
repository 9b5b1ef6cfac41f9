// Stand-in for IabHelper of Google Play in-app billing v3 (the TrivialDrive sample helper), which can't be had here.
// It answers unpaid: setup reports billing unavailable, the inventory holds no purchase, a purchase flow ends
// in a failed result, and nothing throws. Only test code sets paid, which makes setup succeed and a purchase
// flow buy the sku (the purchase is then owned until consumed).
package ru.solmenia.fitness.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** Set by tests only: billing answers paid. */
    public static boolean paid;

    private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
    private int orders;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(result());
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(new HashMap<String, Purchase>(owned)));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        Purchase purchase = null;
        if (paid) {
            purchase = new Purchase("order-" + System.identityHashCode(this) + "-" + (++orders), sku, System.currentTimeMillis());
            owned.put(sku, purchase);
        }
        listener.onIabPurchaseFinished(result(), purchase);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        owned.remove(purchase.getSku());
    }

    private static IabResult result() {
        return paid ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable.");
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
    }
}
