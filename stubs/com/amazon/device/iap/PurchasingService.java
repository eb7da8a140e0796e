/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * the user is known, no product has a price, no receipt is held and no purchase succeeds.
 * Only a test's own call to addReceiptForTest gives the user a receipt. Answers reach the
 * registered listener on the main thread. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static final List<Receipt> receipts = new ArrayList<>();

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        answer(l -> l.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        final List<Receipt> held;
        synchronized (receipts) {
            held = new ArrayList<>(receipts);
        }
        answer(l -> l.onPurchaseUpdatesResponse(
                new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, held)));
    }

    public static void getProductData(Set<String> skus) {
        answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED)));
    }

    public static void purchase(String sku) {
        boolean owned = false;
        synchronized (receipts) {
            for (Receipt r : receipts)
                owned |= r.getSku().equals(sku);
        }
        PurchaseResponse.RequestStatus status = owned
                ? PurchaseResponse.RequestStatus.ALREADY_PURCHASED : PurchaseResponse.RequestStatus.FAILED;
        answer(l -> l.onPurchaseResponse(new PurchaseResponse(status)));
    }

    /** For tests only: the user now holds this receipt. */
    public static void addReceiptForTest(Receipt receipt) {
        synchronized (receipts) {
            receipts.add(receipt);
        }
    }

    private interface Answer {
        void to(PurchasingListener listener);
    }

    private static void answer(Answer answer) {
        final PurchasingListener l = listener;
        if (l != null)
            new Handler(Looper.getMainLooper()).post(() -> answer.to(l));
    }
}
