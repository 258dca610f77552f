/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt): only the members this app
 * calls, so that its ad code runs. No ad is fetched or drawn.
 */
package com.google.android.gms.ads;

public class AdError {
}
