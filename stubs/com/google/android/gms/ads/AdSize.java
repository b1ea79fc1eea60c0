/*
 * Stand-in for Google Mobile Ads' AdSize. The anchored adaptive banner is, like the real one,
 * between 50 and 90 dp high (50 dp per 320 dp of the width asked for).
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int heightDp;

    AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        int heightDp = Math.max(50, Math.min(90, Math.round(widthDp * 50f / 320f)));
        return new AdSize(heightDp);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
