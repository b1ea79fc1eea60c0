/*
 * Stand-in for Google Play Billing's Purchase: the products it covers and its purchase token. Only
 * the stand-in BillingClient creates one, when a test has called BillingClient.setTestPurchase.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    private final List<String> products;
    private final String purchaseToken;

    Purchase(String productId, String purchaseToken) {
        this.products = Collections.singletonList(productId);
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
