/*
 * Shows a splash screen with a custom font, makes sure the music service is started, and after a
 * two-second delay opens the main activity and closes itself. The ad SDK is set up before the
 * layout is inflated. A launch that lands on top of an existing task finishes at once, so it
 * neither starts the service nor schedules the delayed hand-off. On the first hand-off, the
 * intro-shown preference is saved as true.
 */
package com.pelnotra.mp3player64.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.Utilities;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the ad SDK first and turn off its own splash, so this activity's screen is the
        // only splash shown.
        StartAppSDK.init(this, "YOUR_STARTAPP_APP_ID", true);
        StartAppAd.disableSplash();

        setContentView(R.layout.activity_splash);

        TextView logo = (TextView)findViewById(R.id.splash_title);
        // The font file name comes from a string resource; Typeface.createFromAsset fails at
        // runtime if no asset has that name.
        Typeface tf = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_splash));
        logo.setTypeface(tf);

        // When the activity is not the task root, the app already has a running task, so this
        // instance just closes and the existing screens stay in front.
        if (!isTaskRoot()){
            finish();
        } else {
            final PreferenceHandler preferenceHandler = new PreferenceHandler(this);
            Intent intentService = new Intent(this, MusicService.class);

            // Start the service only when it is not already running; the START_SERVICE_NORMAL
            // action tells the service how it was launched.
            if (!new Utilities().isServiceRunning(this)){
                intentService.setAction(Constants.ACTION.START_SERVICE_NORMAL);
                startService(intentService);
            }

            // A Handler built on the main thread runs the Runnable on that thread, so starting an
            // activity from it is fine; the delay is 2000 ms.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent startIntent = null;

                    // The flag is saved before leaving, so every later launch takes the else
                    // branch.
                    if (!preferenceHandler.getIntroWasShown()){
                        preferenceHandler.saveIntroWasShown(true);

                        startIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    } else {
                        startIntent = new Intent(SplashScreenActivity.this, MainActivity.class);
                    }

                    startActivity(startIntent);
                    // Finishing removes the splash from the back stack, so pressing back from the
                    // main activity does not return here.
                    finish();
                }
            }, 2000);
        }
    }
}
