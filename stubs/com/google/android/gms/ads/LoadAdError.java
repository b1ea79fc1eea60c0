/*
 * Stand-in for Google Mobile Ads' LoadAdError: the error of an ad that failed to load. The
 * stand-in ads always load, so it carries nothing.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
