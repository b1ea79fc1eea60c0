/*
 * Stand-in for Google Play Billing's PendingPurchasesParams. The stand-in store has no pending
 * purchases, so the setting carries nothing.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
