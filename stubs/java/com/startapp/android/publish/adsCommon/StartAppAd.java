/*
 * Stand-in for the StartApp ads SDK (com.startapp.android.publish), which no registry serves.
 * No ad network is reachable here, so no ad is ever loaded or shown: every call returns at once
 * and the app goes on, as it does on a device where StartApp has no ad to serve. The bodies are
 * empty on purpose; that is the whole behaviour of "no ad served".
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

/**
 * An interstitial of the StartApp network. The app's fragments create it with their activity.
 */
public class StartAppAd {

    public StartAppAd(Context context) {
    }

    /**
     * Disables the network's own splash screen; there is none here.
     */
    public static void disableSplash() {
    }

    /**
     * Shows an ad at once; no ad is served.
     */
    public static void showAd(Context context) {
    }

    /**
     * Shows the loaded ad; none is ever loaded.
     */
    public void showAd() {
    }

    /**
     * Asks the network for the next ad; it has none.
     */
    public void loadAd() {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
