package com.android.vending.billing.util;

/**
 * Stand-in for the billing helper's purchase (see IabHelper): its SKU and token.
 */
public class Purchase {

    private final String sku;
    private final String token;

    Purchase(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }
}
