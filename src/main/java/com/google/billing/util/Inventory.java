package com.google.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned items and the sku details found by one inventory query.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** Null when the store gave no details for the sku. */
    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    /** Null when the sku is not owned. */
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values())
            if (p.mItemType.equals(itemType)) result.add(p.getSku());
        return result;
    }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.mSku, d); }

    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
