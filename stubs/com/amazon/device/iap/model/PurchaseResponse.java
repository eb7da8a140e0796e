/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * the answer to a purchase; never successful here, so it carries no receipt. */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, ALREADY_PURCHASED }

    private final RequestStatus status;

    public PurchaseResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return null;
    }
}
