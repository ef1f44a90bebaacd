package com.android.vending.billing.util;

/**
 * Stand-in for the billing helper's SKU details (see IabHelper): its SKU and price.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
