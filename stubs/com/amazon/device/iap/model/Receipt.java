/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * a receipt held by the user. */
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;

    public Receipt(String sku, ProductType productType, Date purchaseDate) {
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
