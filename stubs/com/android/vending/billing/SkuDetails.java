package com.android.vending.billing;

/**
 * Stands in for the in-app billing helper's product details (Google Play's billing service is
 * not rebuilt here): the store listing of one SKU.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mPrice;
    String mDescription;

    SkuDetails(String itemType, String sku, String price, String description) {
        mItemType = itemType;
        mSku = sku;
        mPrice = price;
        mDescription = description;
    }

    public String getSku() {
        return mSku;
    }

    /**
     * IabHelper.ITEM_TYPE_INAPP or ITEM_TYPE_SUBS.
     */
    public String getType() {
        return mItemType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
