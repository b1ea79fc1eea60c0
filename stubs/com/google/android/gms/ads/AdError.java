/*
 * Stand-in for Google Mobile Ads' AdError: the error a full-screen ad reports when it can't be
 * shown. The stand-in ads never fail, so it carries nothing.
 */
package com.google.android.gms.ads;

public class AdError {
}
