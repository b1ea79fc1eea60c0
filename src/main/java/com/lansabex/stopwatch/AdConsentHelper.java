package com.lansabex.stopwatch;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad-consent step (Google's User Messaging Platform consent form), which can't be
 * had here. No consent form is required, so requestConsentInfo gathers consent at once and reports
 * completion on the main thread, as the real request does; ads may be requested from then on.
 */
public class AdConsentHelper {

    public interface ConsentListener {
        void onConsentComplete();
    }

    public final MainActivity activity;
    public final ConsentListener listener;
    public boolean consentGathered;

    public AdConsentHelper(MainActivity activity, ConsentListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void requestConsentInfo() {
        new Handler(Looper.getMainLooper()).post(() -> {
            consentGathered = true;
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                listener.onConsentComplete();
            }
        });
    }

    public boolean canRequestAds() {
        return consentGathered;
    }
}
