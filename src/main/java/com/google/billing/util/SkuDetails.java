package com.google.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store details of one sku, read from the store's JSON: "productId", "price" (formatted in the
 * local currency) and "price_currency_code".
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    String mPriceCurrencyCode;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price", null);
        mPriceCurrencyCode = o.optString("price_currency_code", null);
    }

    public String getPrice() { return mPrice; }

    public String getPriceCurrencyCode() { return mPriceCurrencyCode; }
}
