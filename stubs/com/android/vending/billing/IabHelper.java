package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the in-app billing helper (Google Play's billing service, which is not rebuilt
 * here). It answers as the store would for a user who has paid for nothing: setup succeeds, the
 * inventory lists the app's own products with the prices and descriptions of their store listing
 * (res arrays shopValues, shopPrices and shopDescriptions, paired by index) and no purchase, and a
 * purchase flow ends as cancelled by the user. Answers come on the main thread, as the real
 * helper's do.
 * Only a test can set the store to paid, through a subclass of its own: then a purchase flow buys
 * the product, and the inventory lists every purchase bought so far.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Whether a purchase flow buys. No code of the app sets it.
     */
    protected static boolean paid;
    /**
     * Every purchase bought, kept by the store for the whole process.
     */
    protected static final List<Purchase> purchases = new ArrayList<Purchase>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean asyncInProgress;
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        handler.post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (asyncInProgress)
            throw new IabAsyncInProgressException("Can't start async operation (refresh inventory) because another async operation is in progress.");
        asyncInProgress = true;
        handler.post(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                String[] values = array("shopValues");
                String[] prices = array("shopPrices");
                String[] descriptions = array("shopDescriptions");
                for (int i = 0; i < values.length; i++)
                    inventory.addSkuDetails(new SkuDetails(type(values[i]), sku(values[i]), prices[i], descriptions[i]));
                for (Purchase purchase : purchases)
                    inventory.addPurchase(purchase);
                asyncInProgress = false;
                if (!disposed)
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        logDebug("Launching buy intent for " + sku);
        handler.post(new Runnable() {
            public void run() {
                if (!paid) {
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
                    return;
                }
                Purchase purchase = new Purchase(sku, 0, System.currentTimeMillis(), extraData);
                purchases.add(purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        });
    }

    /**
     * No store screen is ever started, so no activity result is the helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void disposeWhenFinished() {
        disposed = true;
    }

    private String[] array(String name) {
        Resources res = context.getResources();
        return res.getStringArray(res.getIdentifier(name, "array", context.getPackageName()));
    }

    /**
     * The product's SKU: a shop value is scope.sku.kind.
     */
    private static String sku(String value) {
        return value.substring(value.indexOf(".") + 1, value.lastIndexOf("."));
    }

    private static String type(String value) {
        return value.endsWith("subscriptions") ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
    }

    private void logDebug(String msg) {
        if (debugLog) Log.d("IabHelper", msg);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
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
}
