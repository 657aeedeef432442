/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry serves here.
 * No ad network is reachable, so a load never gets an ad: the listener's onAdLoaded is never
 * called and there is never anything to show. The bodies are empty on purpose; that is the
 * whole behaviour of "no ad served".
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Sets the listener told about loaded ads; none is ever loaded.
     */
    public void setAdListener(AdListener adListener) {
    }

    /**
     * Requests an ad; the network has none, so no listener call follows.
     */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Shows the loaded ad; none is ever loaded.
     */
    public void show() {
    }
}
