/*
 * Daily sleep timer. setAlarm schedules a one-shot wake-up alarm that broadcasts back to this
 * receiver; onReceive pauses the music service and reschedules from the stored hour and minute;
 * cancelAlarm removes the pending alarm. Each method catches any exception or error and only
 * prints it.
 */
package com.pelnotra.mp3player64.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.pelnotra.mp3player64.handlers.PreferenceHandler;
import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;

import java.util.Calendar;

public class SleepTimer extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // Stop music
            Intent i = new Intent(context, MusicService.class);
            i.setAction(Constants.ACTION.PAUSE_ONLY);
            context.startService(i);

            Toast.makeText(context, "Sleep Timer: Music stopped", Toast.LENGTH_LONG).show();

            PreferenceHandler preferenceHandler = new PreferenceHandler(context.getApplicationContext());

            //reset alarm
            setAlarm(context,preferenceHandler.getSleepTimeHour(),preferenceHandler.getSleepTimeMinutes());

        }  catch (Exception | Error e) {

            e.printStackTrace();
        }
    }

    public void setAlarm(Context context,int hour, int minute) {
        try {


            Calendar calSet = Calendar.getInstance();
            calSet.setTimeInMillis(System.currentTimeMillis());
            calSet.set(Calendar.HOUR_OF_DAY, hour);
            calSet.set(Calendar.MINUTE, minute);
            calSet.set(Calendar.SECOND, 0);
            calSet.set(Calendar.MILLISECOND, 0);


            Calendar calNow = Calendar.getInstance();
            // A target equal to or before now moves a day ahead: at 23:45 a 23:30 setting fires
            // tomorrow at 23:30, while at 22:00 it fires today.
            if (calSet.compareTo(calNow) <= 0) {
                //Today Set time passed, count to tomorrow
                calSet.add(Calendar.DATE, 1);
            }


            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(context, SleepTimer.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            // RTC_WAKEUP uses wall-clock time and wakes the device.
            am.set(AlarmManager.RTC_WAKEUP, calSet.getTimeInMillis(), pi);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public void cancelAlarm(Context context) {
        try {


            Intent intent = new Intent(context, SleepTimer.class);
            // The pending intent is built exactly as in setAlarm, with the same receiver and
            // request code 0, so it matches and cancels that alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
        } catch (Exception | Error e) {

            e.printStackTrace();
        }
    }

}
