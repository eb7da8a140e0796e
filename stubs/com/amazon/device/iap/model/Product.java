/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * a product with its price. */
package com.amazon.device.iap.model;

public final class Product {
    private final String sku;
    private final String price;

    public Product(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
