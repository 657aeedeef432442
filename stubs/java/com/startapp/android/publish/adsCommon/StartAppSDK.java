/*
 * Stand-in for the StartApp ads SDK (com.startapp.android.publish), which no registry serves.
 * There is no ad network to register with here, so init does nothing; no ad is ever served.
 */
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    /**
     * Registers the app's StartApp id; there is no network to register with.
     */
    public static void init(Context context, String appId, boolean returnAds) {
    }
}
