/*
 * Provides the home-screen playback widget: for each widget id it inflates the status layout and
 * wires its play/pause, previous and next buttons to the music service and its background to the
 * main activity. When the first widget is added and the service is running, it sends the service
 * the widget-enabled action.
 */
package com.pelnotra.mp3player64.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.pelnotra.mp3player64.R;
import com.pelnotra.mp3player64.activities.MainActivity;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.Utilities;

public class MusicWidgetProvider extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.status_widget);

        Intent playPauseIntent = new Intent(context, MusicService.class);
        playPauseIntent.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
        Intent prevIntent = new Intent(context, MusicService.class);
        prevIntent.setAction(Constants.ACTION.PREV_ACTION);
        Intent nextIntent = new Intent(context, MusicService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        Intent activityIntent = new Intent(context,MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the stack
        // instead of stacking a new copy.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // All four use request code 0 and no flags; the three service intents stay distinct
        // pending intents because their actions differ, and intent matching includes the action.
        PendingIntent playPauseButtonPressed =
                PendingIntent.getService(context, 0, playPauseIntent, 0);
        PendingIntent prevButtonPressed =
                PendingIntent.getService(context, 0, prevIntent, 0);
        PendingIntent nextButtonPressed =
                PendingIntent.getService(context, 0, nextIntent, 0);
        PendingIntent activityButtonPressed =
                PendingIntent.getActivity(context, 0, activityIntent, 0);

        views.setOnClickPendingIntent(R.id.status_widget_bar_play, playPauseButtonPressed);
        views.setOnClickPendingIntent(R.id.status_widget_bar_prev, prevButtonPressed);
        views.setOnClickPendingIntent(R.id.status_widget_bar_next, nextButtonPressed);
        views.setOnClickPendingIntent(R.id.widgetBg, activityButtonPressed);

        // The views are pushed in one call, replacing the widget's whole layout for that id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled runs once for the first widget instance; if the service is stopped nothing is
        // sent, so the service is not started just for the widget.
        if (new Utilities().isServiceRunning(context)) {
            context.startService(new Intent(context, MusicService.class)
                    .setAction(Constants.ACTION.WIDGET_ENABLED));
        }
    }
}
