/*
 * Stand-in for Google Mobile Ads' OnInitializationCompleteListener: the callback of
 * MobileAds.initialize.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
