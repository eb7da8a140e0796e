package com.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the store's purchase data JSON ("productId", "purchaseTime" in ms,
 * "purchaseState" where 0 is purchased, "purchaseToken"). The data has passed the signature check
 * before a Purchase is made.
 */
public class Purchase {
    String mItemType;
    String mSku;
    long mPurchaseTime;
    int mPurchaseState;
    String mToken;

    Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.getString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() { return mSku; }

    public long getPurchaseTime() { return mPurchaseTime; }

    public int getPurchaseState() { return mPurchaseState; }
}
