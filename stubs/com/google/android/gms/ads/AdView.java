/*
 * Stand-in for Google Mobile Ads' AdView (a banner). AdMob can't be had here: loadAd fetches
 * nothing from a network and shows a plain placeholder, a grey box labelled "Ad", at the size set
 * with setAdSize. Tapping it opens the ad, as a tap on a real banner does: the AdListener gets
 * onAdOpened.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private final TextView label;

    public AdView(Context context) {
        super(context);
        label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setBackgroundColor(Color.GRAY);
        label.setVisibility(View.GONE);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (label.getVisibility() == View.VISIBLE && adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize != null) {
            label.setMinHeight(adSize.getHeightInPixels(getContext()));
        }
        label.setVisibility(View.VISIBLE);
    }

    public void destroy() {
        label.setVisibility(View.GONE);
        adListener = null;
    }
}
