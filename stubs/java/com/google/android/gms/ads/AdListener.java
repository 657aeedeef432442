/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * Callbacks of an interstitial; the stand-in network never serves an ad, so onAdLoaded is
 * never called by it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Called when an ad has been loaded. Does nothing by default, so overrides may call super.
     */
    public void onAdLoaded() {
    }
}
