/*
 * Stand-in for Google Mobile Ads' AdListener: the banner events the app listens to. The stand-in
 * AdView calls onAdOpened when its placeholder is tapped.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
