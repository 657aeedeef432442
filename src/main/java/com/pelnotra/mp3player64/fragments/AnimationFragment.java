/*
 * Gives the library screens a cube-style enter and exit transition and shows interstitial ads. A
 * caller sets the direction with changeAnimDirection before the fragment transaction runs, and
 * onCreateAnimation turns that value into a CubeAnimation. While the animation runs, the view
 * draws on a hardware layer, and the layer is dropped when the animation ends. panggilInterstitial
 * shows a StartApp ad on each call and keeps a count of calls in shared preferences. On every
 * fourth call it also requests an AdMob interstitial, which shows itself once loaded; the
 * StartAppAd it uses is created in onAttach, so the fragment must be attached first.
 */
package com.pelnotra.mp3player64.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.utils.CubeAnimation;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class AnimationFragment extends Fragment {
    private InterstitialAd mInterstitialAd;


    private PreferenceHandler preferenceHandler;
    private StartAppAd startAppAd;
    /**
     * Read when the framework asks for the transition: values 1 to 4 choose a CubeAnimation
     * direction, and 0 (the default) or any other value gives no custom animation.
     */
    private int sAnimDirection = 0;


    public AnimationFragment() {
        super();
    }

    /**
     * The direction must be set before the transaction runs, because onCreateAnimation reads it
     * only at that moment.
     */
    public void changeAnimDirection(int direction) {
        sAnimDirection = direction;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach because panggilInterstitial relies on this instance and it needs the
        // hosting activity.
        startAppAd = new StartAppAd(getActivity());
    }

    // Animasi Fragmen
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = null;
        // Each case from 1 to 4 passes its own number as the cube direction with a fixed 500 ms
        // duration, and enter chooses the incoming or the outgoing half.
        switch (sAnimDirection) {
            case 1:
                animation = CubeAnimation.create(1, enter, 500);
                break;
            case 2:
                animation = CubeAnimation.create(2, enter, 500);
                break;
            case 3:
                animation = CubeAnimation.create(3, enter, 500);
                break;
            case 4:
                animation = CubeAnimation.create(4, enter, 500);
                break;
            default:
                break;
        }
        // Layer handling runs only when there is an animation; returning null lets the framework
        // use its default transition.
        if (animation != null) {
            try {
                // Melakukan Sejumlah Perhitugngan Secara Independen Saat Animasi Berlangsung
                if (getView() != null && getView().isHardwareAccelerated()) {
                    getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Switching back to no layer once the animation finishes stops the view
                        // from keeping the hardware layer.
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            } catch (Exception | Error ex) {
                // A failure while setting the layer or the listener is only printed, and the
                // animation is still returned and played.
                ex.printStackTrace();
            }
        }
        return animation;
    }

   //inisialisasi STARTAPP

    int adsmax = 4;
    /**
     * Each call shows a StartApp ad and loads the next one, then raises the saved "ads" counter by
     * one. When the new count is a multiple of adsmax (4), an AdMob interstitial is requested too:
     * a stored 3 becomes 4, and 4 % 4 == 0 triggers it, while 5, 6 and 7 do not. Because the
     * counter is saved, the count carries over between sessions.
     */
    public void panggilInterstitial(){

        startAppAd.showAd();
        startAppAd.loadAd();

        SharedPreferences preferences = getActivity().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        int ads = preferences.getInt("ads", 0);
        ads = ads +1;
        SharedPreferences.Editor editor= preferences.edit();

        editor.putInt("ads", ads);
        // commit writes the value straight away, so the next call reads the updated count.
        editor.commit();

        if(ads % adsmax == 0){

            showIntertestial();
        }
    }
    //Iklan ADMOB
    public void showIntertestial(){
        // A new ad object is built and loaded on each call, using the application context, so it
        // does not hold on to the activity.
        final InterstitialAd admob = new InterstitialAd(getActivity().getApplicationContext());
        admob.setAdUnitId("ca-app-pub-xxxxxxx");
        AdRequest adRequestPlayer = new AdRequest.Builder().addTestDevice("").build();
        admob.loadAd(adRequestPlayer);

        // The listener shows the ad only when loading finishes, so nothing appears if the load
        // never succeeds.
        admob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                admob.show();
            }
        });

    }




}
