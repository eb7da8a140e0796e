/* Stand-in for the Amazon In-App Purchasing SDK (the Amazon Appstore is not reached from here;
 * it answers unpaid):
 * the kind of product a receipt is for. */
package com.amazon.device.iap.model;

public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
