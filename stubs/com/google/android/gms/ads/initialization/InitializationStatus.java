/*
 * Stand-in for Google Mobile Ads' InitializationStatus. The stand-in has no ad adapters to report.
 */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
