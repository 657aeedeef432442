package com.pelnotra.mp3player64.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.TypedValue;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Small helpers shared by the activities, adapters, dialogs and receivers.
 */
public class Utilities {

    /**
     * Formats a time for the player and the song lists.
     *
     * @param milliseconds time in milliseconds
     * @return the time as "m:ss", or "h:mm:ss" from one hour on
     */
    public String convertTimeToString(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Formats a file size in a readable unit.
     *
     * @param size size in bytes
     * @return the size in B, KB, MB or GB
     */
    public String formatFileSize(long size) {
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;

        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    /**
     * Converts density independent pixels to pixels of the device's screen.
     *
     * @param dp      value in dp
     * @param context context to read the display metrics from
     * @return value in pixels
     */
    public int dp2px(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Checks whether the MusicService is running.
     *
     * @param context context to reach the activity manager
     * @return true if the service is running
     */
    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Constants.ACTION.SERVICE_CLASS.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies a language to the app's resources and to the default locale.
     *
     * @param context context whose resources get the language
     * @param config  configuration to change
     * @param lang    language code, e.g. "en" or "de"
     */
    public void setLanguage(Context context, Configuration config, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * @param config configuration to read
     * @return the first locale of the configuration (API 24 and up)
     */
    @TargetApi(Build.VERSION_CODES.N)
    public Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    /**
     * @param config configuration to read
     * @return the locale of the configuration (before API 24)
     */
    @SuppressWarnings("deprecation")
    public Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }
}
