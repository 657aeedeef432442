package com.pelnotra.mp3player64.activities;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;

/**
 * Base of the main screen: counts the user's tab and button taps and shows the AdMob
 * interstitial now and then, unless the app is the ad-free version.
 */
public class AdMobActivity extends FragmentActivity {

    private static final int ADS_MAX = 4;

    /**
     * Counts one more tap and shows the interstitial on every fourth one, unless ad-free.
     */
    public void checkAdMobStatus() {
        PreferenceHandler preferenceHandler = new PreferenceHandler(this);
        int count = preferenceHandler.getAMTypePlayerOpen(null) + 1;
        preferenceHandler.setAMTypePlayerOpen(count);

        if (!preferenceHandler.getBatchIsAdFreeVersion() && count % ADS_MAX == 0) {
            showInterstitial();
        }
    }

    private void showInterstitial() {
        final InterstitialAd interstitialAd = new InterstitialAd(getApplicationContext());
        interstitialAd.setAdUnitId("ca-app-pub-xxxxxxx");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                interstitialAd.show();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().addTestDevice("").build();
        interstitialAd.loadAd(adRequest);
    }
}
