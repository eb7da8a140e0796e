/* Stand-in for the Google Play Store's in-app billing service (the store app and its servers are
 * not rebuilt here). It answers unpaid: billing is supported, the user owns nothing, no price is
 * known and a purchase does not complete. Only a test's own call may make billing unavailable or
 * give the user an owned item (its purchase data and signature, made by the test). */
package com.google.billing.store;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlayBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static boolean available = true;
    /** Owned items as {purchase data JSON, signature}. */
    private static final List<String[]> owned = new ArrayList<>();

    private PlayBillingService() {
    }

    public static synchronized int isBillingSupported(String packageName, String itemType) {
        return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /** The owned items of this type, each as {purchase data JSON, signature}. */
    public static synchronized List<String[]> getPurchases(String itemType) {
        return new ArrayList<>(owned);
    }

    /** Details JSON of the skus the store sells: it has no catalogue, so none. */
    public static List<String> getSkuDetails(String itemType, List<String> skus) {
        return Collections.emptyList();
    }

    /** The answer of the purchase screen: the stand-in's never completes a purchase. */
    public static synchronized int purchase(String sku, String itemType, String developerPayload) {
        return find("productId", sku) != null ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED;
    }

    public static synchronized int consumePurchase(String purchaseToken) {
        String[] item = find("purchaseToken", purchaseToken);
        if (item == null)
            return RESULT_ITEM_NOT_OWNED;
        owned.remove(item);
        return RESULT_OK;
    }

    private static String[] find(String field, String value) {
        for (String[] item : owned) {
            try {
                if (new JSONObject(item[0]).optString(field).equals(value))
                    return item;
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /** For tests only. */
    public static synchronized void setBillingAvailableForTest(boolean billingAvailable) {
        available = billingAvailable;
    }

    /** For tests only: the user now owns this item. */
    public static synchronized void addOwnedItemForTest(String purchaseData, String signature) {
        owned.add(new String[]{purchaseData, signature});
    }
}
