/*
 * Wraps the Play billing service for one-time ("inapp") items, checking every reported purchase
 * against the app's RSA key before it reaches an Inventory. startSetup must report an OK response
 * before any purchase, query or consume call is allowed. Each asynchronous call takes a single
 * operation slot, does its blocking service work on a new thread, frees the slot and then posts
 * the outcome through the main-thread handler. A purchase is confirmed only by reading the
 * inventory again afterwards, so only signed purchase data counts. After dispose, new calls throw,
 * and work already running finishes without calling its listener.
 */
package com.google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.billing.store.PlayBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * In-app billing through the Play Store's billing service. Owned items count only when their
 * purchase data carries a valid signature for the app's public key. Listeners are called on the
 * main thread. Only one asynchronous operation runs at a time; starting another throws
 * IllegalStateException.
 */
public class IabHelper {
    public static final String ITEM_TYPE_INAPP = "inapp";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Negative codes never come from the service, so results can tell the helper's own failures
     * from store responses.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;

    private static final String TAG = "IabHelper";

    private final Context mContext;
    private final String mSignatureBase64;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Name of the running asynchronous operation, or null when idle; it is only read and written
     * inside the synchronized flag methods.
     */
    private String mAsyncOperation = null;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper never holds on to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        int response = PlayBillingService.isBillingSupported(mContext.getPackageName(), ITEM_TYPE_INAPP);
        final IabResult result;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            // Only an OK response marks setup done; on failure the listener still gets the result,
            // but every later call fails in checkSetupDone.
            mSetupDone = true;
            result = new IabResult(response, "Setup successful.");
        } else {
            result = new IabResult(response, "Error checking for billing support.");
        }
        // Posted rather than called directly, so the listener runs after startSetup has returned
        // even though the result is already known.
        if (listener != null) mHandler.post(() -> listener.onIabSetupFinished(result));
    }

    public void dispose() {
        // The operation slot is left as it is; a running worker still frees it, but the mDisposed
        // checks stop its listener from being called.
        mSetupDone = false;
        mDisposed = true;
    }

    /**
     * The purchase answer comes straight from the service, so no purchase screen is started and no
     * activity result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        // Setup is checked before the slot is taken, so a call made too early throws without
        // leaving the slot occupied.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        new Thread(() -> {
            int response = PlayBillingService.purchase(sku, ITEM_TYPE_INAPP, extraData);
            IabResult result;
            Purchase purchase = null;
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item " + sku);
            } else {
                try {
                    // An OK from the service is not enough: the purchase counts only if a fresh
                    // inventory holds a verified record for the sku. queryInventory does not use
                    // the slot, so it can run while this operation holds it.
                    purchase = queryInventory(false, null).getPurchase(sku);
                    result = purchase != null ? new IabResult(response, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "No verified purchase of " + sku);
                } catch (IabException e) {
                    // A store reply that can't be parsed arrives here as an IABHELPER_BAD_RESPONSE
                    // result.
                    result = e.getResult();
                }
            }
            // The slot is freed before the post, so a listener can start the next operation
            // straight away.
            flagEndAsync();
            final IabResult r = result;
            final Purchase p = purchase;
            if (!mDisposed && listener != null) mHandler.post(() -> listener.onIabPurchaseFinished(r, p));
        }).start();
    }

    /** Blocking: owned items, and with querySkuDetails the details of moreSkus. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        checkSetupDone("queryInventory");
        Inventory inv = new Inventory();
        try {
            // Each entry holds two strings: the purchase data JSON first and its signature second.
            for (String[] item : PlayBillingService.getPurchases(ITEM_TYPE_INAPP)) {
                // A purchase that fails verification is dropped and logged; the query still
                // succeeds without it.
                if (verify(item[0], item[1]))
                    inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, item[0]));
                else
                    Log.w(TAG, "Purchase signature verification failed; item ignored.");
            }
            if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty()) {
                for (String json : PlayBillingService.getSkuDetails(ITEM_TYPE_INAPP, moreSkus))
                    inv.addSkuDetails(new SkuDetails(json));
            }
        } catch (JSONException e) {
            // One malformed entry fails the whole query, so no partial inventory is returned.
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing store response.", e);
        }
        return inv;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        new Thread(() -> {
            // Starts as success and is replaced only when queryInventory throws.
            IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            Inventory inv = null;
            try {
                inv = queryInventory(querySkuDetails, moreSkus);
            } catch (IabException e) {
                result = e.getResult();
            }
            flagEndAsync();
            final IabResult r = result;
            final Inventory i = inv;
            if (!mDisposed && listener != null) mHandler.post(() -> listener.onQueryInventoryFinished(r, i));
        }).start();
    }

    /** Consumes an owned item so it can be bought again. The listener may be null. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(() -> {
            int response = PlayBillingService.consumePurchase(purchase.mToken);
            // For an OK response and sku "gold", the message is "Successful consume of sku gold",
            // and IabResult adds " (response: 0)".
            IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
            flagEndAsync();
            if (!mDisposed && listener != null) mHandler.post(() -> listener.onConsumeFinished(purchase, result));
        }).start();
    }

    /** True only when signature is a valid SHA1withRSA signature of data for the app's key. */
    private boolean verify(String data, String signature) {
        try {
            // The key is decoded from the Base64 X.509 text on every call; nothing is cached
            // between purchases.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as bad Base64, an unusable key or a malformed signature, counts as
            // an unverified purchase.
            return false;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
    }

    /**
     * Synchronized, so two threads cannot both find the slot empty and claim it.
     */
    private synchronized void flagStartAsync(String operation) {
        if (mAsyncOperation != null)
            throw new IllegalStateException("Can't start " + operation + " because " + mAsyncOperation + " is in progress.");
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }
}
