/*
 * Stand-in for Google Play Billing's BillingClientStateListener: the callbacks of
 * BillingClient.startConnection.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
