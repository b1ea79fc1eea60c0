/*
 * Stand-in for Google Mobile Ads' AdRequest. The stand-in ads load nothing, so a request carries
 * nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
