/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing 8). Play's
 * billing service can't be had here, so this client talks to no store: it connects at once and
 * answers unpaid. No purchase is ever owned and a launched purchase flow ends with USER_CANCELED,
 * unless a test itself calls setTestPurchase. Product details carry the stand-in price
 * STAND_IN_PRICE. Results arrive on the main thread, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** The formatted price the stand-in store gives every in-app product. */
    public static final String STAND_IN_PRICE = "$1.99";

    // BillingResponseCode values of the real library.
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int SERVICE_DISCONNECTED = -1;
    static final int ITEM_NOT_OWNED = 8;

    /** Set only by a test, through setTestPurchase: the one purchase the stand-in store knows. */
    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Test hook, for tests only (nothing in the app calls it): makes the stand-in store own a
     * purchase of productId, so queryPurchasesAsync reports it and a purchase flow for it
     * completes. null clears it, and the store is unpaid again.
     */
    public static void setTestPurchase(String productId) {
        if (productId == null) {
            testPurchase = null;
            return;
        }
        testPurchase = new Purchase(productId, "stand-in-token-" + productId);
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(OK, ""));
            }
        });
    }

    public void queryPurchasesAsync(final QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        if (!ready) {
            responseListener.onQueryPurchasesResponse(new BillingResult(SERVICE_DISCONNECTED, "Not connected"), new ArrayList<Purchase>());
            return;
        }
        final List<Purchase> owned = new ArrayList<>();
        if (testPurchase != null && "inapp".equals(params.productType)) {
            owned.add(testPurchase);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(OK, ""), owned);
            }
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener responseListener) {
        if (!ready) {
            responseListener.onProductDetailsResponse(new BillingResult(SERVICE_DISCONNECTED, "Not connected"),
                    new QueryProductDetailsResult(new ArrayList<ProductDetails>()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, STAND_IN_PRICE));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(new BillingResult(OK, ""), new QueryProductDetailsResult(details));
            }
        });
    }

    /**
     * The flow is launched at once; its end reaches the PurchasesUpdatedListener. It ends with the
     * test purchase when a test has set one for a product in the flow, else with USER_CANCELED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(SERVICE_DISCONNECTED, "Not connected");
        }
        Purchase bought = null;
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            if (testPurchase != null && testPurchase.getProducts().contains(p.productDetails.productId)) {
                bought = testPurchase;
            }
        }
        final Purchase result = bought;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    listener.onPurchasesUpdated(new BillingResult(OK, ""), Collections.singletonList(result));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, "Stand-in store: no purchase"), null);
                }
            }
        });
        return new BillingResult(OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
        final boolean owned = testPurchase != null && testPurchase.getPurchaseToken().equals(params.purchaseToken);
        handler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onAcknowledgePurchaseResponse(owned
                        ? new BillingResult(OK, "")
                        : new BillingResult(ITEM_NOT_OWNED, "Stand-in store: unknown purchase token"));
            }
        });
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
