package com.android.vending.billing;

/**
 * Stands in for the in-app billing helper's purchase (Google Play's billing service is not rebuilt
 * here). Purchase state: 0 purchased, 1 canceled, 2 refunded.
 */
public class Purchase {
    String mSku;
    int mPurchaseState;
    long mPurchaseTime;
    String mDeveloperPayload;

    Purchase(String sku, int purchaseState, long purchaseTime, String developerPayload) {
        mSku = sku;
        mPurchaseState = purchaseState;
        mPurchaseTime = purchaseTime;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
