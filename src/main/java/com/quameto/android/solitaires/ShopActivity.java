/*
 * Shows the in-app products for the current game, filtered by the PREFIX extra, loads their prices
 * and ownership from the billing helper, and lets a tap on a row start a purchase. onCreate builds
 * parallel per-row arrays, then starts asynchronous helper setup. On success it registers a
 * broadcast receiver and queries the inventory. mGotInventoryListener fills the arrays and writes
 * ownership to the default shared preferences, and ProductsAdapter draws each row from them. A
 * purchase runs from onListItemClick through the helper flow and onActivityResult into
 * mPurchaseFinishedListener, which queries again. onDestroy sets mHelper to null, which every
 * callback checks so it stops early.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adwhirl.util.DeviceInfoUtils;
import com.android.vending.billing.IabBroadcastReceiver;
import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.vending.billing.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implementing the broadcast listener lets the store's purchase-update notices trigger a fresh
 * inventory query through receivedBroadcast.
 */
public class ShopActivity extends ListActivity implements IabBroadcastReceiver.IabBroadcastListener {
    String TAG = "Klondike Shop";

    final static int RC_REQUEST = 10003; // request code for the purchase flow

    /**
     * Dialog id passed to showDialog and removeDialog; onCreateDialog builds the progress dialog
     * for it.
     */
    private static final int DIALOG_WAIT = 9;

    Context ctx;

    IabHelper mHelper;
    IabBroadcastReceiver mBroadcastReceiver;

    ProductsAdapter productsList;
    final int COLOR_DISABLED = 0xFF7F7F7F;
    final int COLOR_GREEN = 0xFF007F00;
    final int COLOR_RED = 0xFF7F0000;
    final int COLOR_YELLOW = 0xFF7F7F00;
    final int COLOR_INVISIBLE = 0x00000000;
    /**
     * Stays empty until onCreate reads the PREFIX extra; it decides which products are listed and
     * feeds the purchase payload.
     */
    String _prefix = "";
    /**
     * shopStringsOut, shopValuesOut and the five arrays below are parallel, so index i always
     * describes list row i.
     */
    String[] shopStringsOut;
    String[] shopValuesOut;
    Long[] purchaseData;
    /**
     * Holds the purchase state reported by the helper (0 purchased, 1 canceled, 2 refunded), or 3
     * when no verified purchase was found.
     */
    int[] purchaseState;
    String[] price;
    String[] description;
    String[] type;
    /**
     * Indexed by purchaseState; the trailing 0 only fills slot 3, the no-purchase state, which
     * getView never looks up.
     */
    final int purchaceStateConstants[] = {
            R.string.shop_purchased, R.string.shop_canceled, R.string.shop_refunded, 0
    };
    /**
     * Last owned SKU found by the inventory query, in list order. The adapter tests each value
     * with contains(purchasedADsku), so before any query only values containing the text "null"
     * would match.
     */
    String purchasedADsku = "null";

    ArrayList<String> skuArray = new ArrayList<String>();

    public ShopActivity() {
        super();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // After onDestroy the helper is gone, so taps are ignored.
        if (mHelper == null) return;
        String value = shopValuesOut[position];
        // The SKU is the text between the first and last dot, e.g.
        // "all.remove.ads.forever.nonconsumable" gives "remove.ads.forever"; each value needs at
        // least two dots or substring throws.
        String sku = value.substring(value.indexOf(".") + 1, value.lastIndexOf("."));
        // The payload is the MD5 digest of the prefix, the same value verifyDeveloperPayload later
        // expects, so a purchase only verifies for the prefix it was made under.
        String payload = DeviceInfoUtils.getMD5digest(_prefix);

        // Any exception from launching the flow is only printed; the tap then has no visible
        // effect.
        try {
            if (value.endsWith("subscriptions")) {
                mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            } else {
                mHelper.launchPurchaseFlow(this, sku, RC_REQUEST,
                        mPurchaseFinishedListener, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        String base64EncodedPublicKey = this.getString(R.string.HEXString);


        // The prefix must be present; a null here would make startsWith throw in the filter loop
        // below. ThemedPreferences_ad always sends a non-null value.
        _prefix = getIntent().getStringExtra(ThemedPreferences_ad.PREFIX);

        // Create the helper, passing it our context and the public key to
        // verify signatures with

        mHelper = new IabHelper(this, base64EncodedPublicKey);

        // Construct listview values
        Resources res = getResources();
        String[] shopStringsIn = res.getStringArray(R.array.shopStrings);
        ArrayList<String> stringsOut = new ArrayList<String>();
        ArrayList<String> valuesOut = new ArrayList<String>();
        // Both resource arrays are read by the same index, so shopValues must have at least as
        // many entries as shopStrings.
        for (int i = 0; i < shopStringsIn.length; i++) {
            String value = res.getStringArray(R.array.shopValues)[i];
            // Keeps shared entries starting with "all" and entries for this game's prefix, e.g.
            // prefix "pyramid" keeps "pyramid..." and "all..." values except the one excluded just
            // below.
            if (value.startsWith("all") || value.startsWith(_prefix)) {
                if (!(_prefix.equals("pyramid") && value.equals("all.remove.ads.forever.nonconsumable"))) { // special fix for the pyramid
                    stringsOut.add(res.getStringArray(R.array.shopStrings)[i]);
                    valuesOut.add(res.getStringArray(R.array.shopValues)[i]);
                }
            }
        }
        // The per-row arrays below are sized to the filtered count, not to the resource arrays.
        int productsCount = stringsOut.size();
        shopStringsOut = stringsOut.toArray(new String[productsCount]);
        shopValuesOut = valuesOut.toArray(new String[productsCount]);

        // price, description and type stay null until the first inventory result, hence the null
        // checks in getView.
        price = new String[productsCount];
        description = new String[productsCount];
        purchaseState = new int[productsCount];
        purchaseData = new Long[productsCount];
        type = new String[productsCount];

        for (int i = 0; i < shopValuesOut.length; i++) {
            skuArray.add(shopValuesOut[i].substring(shopValuesOut[i].indexOf(".") + 1, shopValuesOut[i].lastIndexOf(".")));
        }

        productsList = new ProductsAdapter(this, R.layout.shop_row, shopStringsOut);
        setContentView(R.layout.list);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getTitle());
        setListAdapter(productsList);
        getListView().setTextFilterEnabled(true);

        // disable debug logging
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        try {
            // Setup finishes asynchronously. The receiver and the inventory query are only started
            // after a successful result, so a failed setup leaves prices blank.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        complain("Problem setting up in-app billing: " + result);
                        return;
                    }
                    // onDestroy may have run while setup was pending.
                    if (mHelper == null) return;
                    // Dynamically register for broadcast messages about updated purchases.
                    mBroadcastReceiver = new IabBroadcastReceiver(ShopActivity.this);
                    IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

                    // The receiver exists only after a successful setup, which is why onDestroy
                    // checks it for null.
                    // The store app sends this broadcast, so from Android 14 on the receiver must be
                    // registered as exported.
                    if (Build.VERSION.SDK_INT >= 33)
                        registerReceiver(mBroadcastReceiver, broadcastFilter, Context.RECEIVER_EXPORTED);
                    else
                        registerReceiver(mBroadcastReceiver, broadcastFilter);

                    try {
                        // If another asynchronous operation is running, the exception is printed
                        // and this query is skipped.
                        mHelper.queryInventoryAsync(mGotInventoryListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        Log.d(TAG, "Destroying helper.");
        // disposeWhenFinished lets a running operation complete. Setting the field to null is what
        // the listeners test to quit.
        if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

    // Enables or disables the "please wait" screen.
    void setWaitScreen(boolean set) {
        // removeDialog drops the cached dialog, so the next showDialog builds a fresh one through
        // onCreateDialog.
        if (set) showDialog(DIALOG_WAIT);
        else removeDialog(DIALOG_WAIT);


    }

    @Override
    public void receivedBroadcast() {
        // Received a broadcast notification that the inventory of items has changed
        try {
            // A null mHelper after onDestroy causes a NullPointerException here, which is caught
            // and printed like a busy helper.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }
            // Every row is reset first, so a product no longer owned returns to state 3 and
            // purchase time 0.
            for (int i = 0; i < shopValuesOut.length; i++) {
                price[i] = "";
                description[i] = "";
                type[i] = "";
                purchaseState[i] = 3;
                purchaseData[i] = Long.parseLong("0");
                type[i] = "";

                // Same first-dot/last-dot SKU extraction as in onListItemClick.
                String sku = shopValuesOut[i].substring(shopValuesOut[i].indexOf(".") + 1, shopValuesOut[i].lastIndexOf("."));
                Purchase p = inventory.getPurchase(sku);
                SkuDetails details = inventory.getSkuDetails(sku);
                // Products unknown to the store keep empty price, description and type.
                if (details != null) {
                    price[i] = details.getPrice();
                    description[i] = details.getDescription();
                    type[i] = details.getType();
                }

                // Preference writes below use keys like prefix + "solExists", so each game keeps
                // its own flag.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor editor = prefs.edit();

                // Only purchases whose payload matches this prefix's digest change state or
                // preferences; unverified or absent purchases leave the stored flag untouched.
                if ((p != null) && verifyDeveloperPayload(p)) {
                    purchaseState[i] = p.getPurchaseState();
                    purchaseData[i] = p.getPurchaseTime();
                    // States 0 and 1 both count as owned and set solExists to 1. Only state 0
                    // disables the remove-ads rows, while state 2 stores 0.
                    if (p.getPurchaseState() < 2) {
                        // user purchased this item

                        purchasedADsku = sku;

                        if (p.getPurchaseState() == 0) {
                            // disable all ads items list
                            disableAdsProducts();
                        }

                        editor.putInt(_prefix + "solExists", 1);
                    } else
                        editor.putInt(_prefix + "solExists", 0);
                    // commit writes synchronously on this callback's thread before the next row is
                    // processed.
                    editor.commit();
                }
                // Runs once per row; after the first row the dialog is already removed.
                setWaitScreen(false);
            }
            // Redraws all rows from the refreshed arrays.
            productsList.notifyDataSetChanged();
        }
    };

    /**
     * Rows absent from this array count as enabled; disableAdsProducts is the only writer and only
     * sets false.
     */
    private SparseBooleanArray enabledItems = new SparseBooleanArray();

    class ProductsAdapter extends ArrayAdapter<String> {

        public ProductsAdapter(ShopActivity shopActivity,
                               int listItem,
                               String[] stringArray) {
            // The given activity argument is not used; the outer instance is the context, and each
            // string goes into shop_text1.
            super(ShopActivity.this, listItem, R.id.shop_text1, stringArray);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each row, so disabled remove-ads
            // rows cannot be tapped.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabledItems.get(position, true);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Disabled rows get grey title and description, and their price and date fields become
            // fully transparent.
            view.setEnabled(isEnabled(position));
            TextView text1 = (TextView) view.findViewById(R.id.shop_text1);
            TextView text2 = (TextView) view.findViewById(R.id.shop_text2);
            TextView text3 = (TextView) view.findViewById(R.id.shop_text3);
            TextView text4 = (TextView) view.findViewById(R.id.shop_text4);
            if (!view.isEnabled()) {
                text1.setTextColor(COLOR_DISABLED);
                text2.setTextColor(COLOR_INVISIBLE);
                text3.setTextColor(COLOR_DISABLED);
                text4.setTextColor(COLOR_INVISIBLE);
            }

            // Detailed status is shown only for rows matching the last owned SKU; all other rows
            // show price and description.
            if (shopValuesOut[position].contains(purchasedADsku)) {
                // For subscriptions, state 0 shows the renewal date and purchase date in green, 1
                // the expiration date in yellow, 2 the description with a red refunded label, and
                // 3 price and description.
                if (type[position].equals("subs")) {
                    if (purchaseState[position] == 0) {
                        // Both renewal and expiration dates come from endSubsDate, the purchase
                        // time plus 365 days.
                        text3.setText(getString(R.string.shop_renewal) + " " + endSubsDate(purchaseData[position]));
                        text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text4.setText(purchaseDate(purchaseData[position]));
                        text2.setTextColor(COLOR_GREEN);
                        text4.setTextColor(COLOR_GREEN);
                    } else if (purchaseState[position] == 1) {
                        text3.setText(getString(R.string.shop_expiration) + " " + endSubsDate(purchaseData[position]));
                        text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text2.setTextColor(COLOR_YELLOW);
                    } else if (purchaseState[position] == 2) {
                        if (description[position] != null)
                            text3.setText(description[position]);
                        text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text2.setTextColor(COLOR_RED);
                    } else {
                        if (price[position] != null)
                            text2.setText(price[position]);
                        if (description[position] != null)
                            text3.setText(description[position]);
                    }
                } else {
                    // One-time products show state 0 as a green purchased label with its date and
                    // state 2 as red refunded; states 1 and 3 leave the recycled row's text as it
                    // was.
                    if (purchaseState[position] == 0) {
                        text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text4.setText(purchaseDate(purchaseData[position]));
                        text2.setTextColor(COLOR_GREEN);
                        text4.setTextColor(COLOR_GREEN);
                        if (description[position] != null)
                            text3.setText(description[position]);
                    }
                    if (purchaseState[position] == 2) {
                        text2.setText(getString(purchaceStateConstants[purchaseState[position]]));
                        text2.setTextColor(COLOR_RED);
                        if (description[position] != null)
                            text3.setText(description[position]);
                    }
                }
            } else {
                if (price[position] != null)
                    text2.setText(price[position]);
                if (description[position] != null)
                    text3.setText(description[position]);
            }
            return view;
        }

    }

    // Listener that's called when we finish a purchase flow
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // The analytics screen and category are set before the disposal check, so they run
            // even when the activity is gone.
            FirebaseAnalytics mFirebaseAnalytics =
                    ((CardGameApplication) getApplication()).getFireBaseAnalytics();
            String className = ShopActivity.this.getClass().getSimpleName();
            mFirebaseAnalytics.setCurrentScreen(ShopActivity.this, className , null);
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"Sales");

            if (mHelper == null) {
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
                setWaitScreen(false);
                return;
            }
            // A failed payload check logs a PurchaseFailed event with the SKU and stops before any
            // state changes.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                setWaitScreen(false);
                params.putString(FirebaseAnalytics.Param.ITEM_NAME,"PurchaseFailed");
                params.putString(FirebaseAnalytics.Param.ITEM_VARIANT,purchase.getSku());
                mFirebaseAnalytics.logEvent(className, params);
                return;
            }
            params.putString(FirebaseAnalytics.Param.ITEM_NAME,"PurchaseCompleted");
            params.putString(FirebaseAnalytics.Param.ITEM_VARIANT,purchase.getSku());
            mFirebaseAnalytics.logEvent(className, params);

            // Purchase succeeded.
            if (purchase.getSku().contains("remove.ads")) {
                // bought remove all ads item

                if (verifyDeveloperPayload(purchase)) {
                    // disable all ads items list
                    disableAdsProducts();
                }
            }


            // Re-querying updates states, dates and the solExists preference for the new purchase.
            try {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                e.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }

            setWaitScreen(false);
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Hides the wait screen once a consume attempt finishes, whether or not it succeeded,
        // unless the activity was destroyed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }
            setWaitScreen(false);
        }
    };

    void complain(String message) {
    }

    void alert(String message) {
        // The dialog uses the GreenHolo theme through a wrapper context and has a single OK button
        // that only closes it.
        AlertDialog.Builder bld = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.GreenHolo));
        bld.setMessage(message);
        bld.setNeutralButton(R.string.okBut, null);
        bld.create().show();

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_WAIT:
                // The dialog cannot be cancelled by the user, so only removeDialog in
                // setWaitScreen hides it.
                ProgressDialog pleaseWaitDialog = new ProgressDialog(this);
                pleaseWaitDialog.setCancelable(false);
                pleaseWaitDialog.setIndeterminate(true);
                dialog = pleaseWaitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        // The helper handles results for its own purchase request and returns false for others,
        // which go to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {

            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    void disableAdsProducts() {
        // disable all ads items list
        for (int i = 0; i < shopValuesOut.length; i++) {
            // Matches any value containing "remove.ads", so every ad-removal product is disabled
            // together.
            if (shopValuesOut[i].contains("remove.ads"))
                enabledItems.put(i, false);
        }
        productsList.notifyDataSetChanged();
    }

    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // A purchase is accepted only when its payload equals the MD5 digest of the current
        // prefix, the value sent by onListItemClick.
        return (payload.equals(DeviceInfoUtils.getMD5digest(_prefix)));
    }


    private String purchaseDate(Long time) {

        String dateString;
        // Medium-length date in the device's default locale, from epoch milliseconds.
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateString = f.format(new Date(time));

        return dateString;
    }

    private String endSubsDate(Long time) {

        String dateString;
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(time));
        // Adds 365 days, not one calendar year, so the shown date moves a day earlier when the
        // span includes 29 February.
        c.add(Calendar.DAY_OF_MONTH, 365);
        DateFormat f = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        dateString = f.format(c.getTime());

        return dateString;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fades this screen out when it leaves the foreground.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }


}
