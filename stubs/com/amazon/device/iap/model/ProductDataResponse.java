/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * the answer to a price request. */
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;

    public ProductDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "ProductDataResponse " + status + " (stand-in store has no catalogue)";
    }
}
