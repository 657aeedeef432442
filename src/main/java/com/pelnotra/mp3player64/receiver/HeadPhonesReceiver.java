/*
 * Turns headset plug broadcasts into MusicService commands. onReceive skips the sticky broadcast
 * delivered on registration and passes the "state" extra on. headsetStateChanged starts the
 * service with PAUSE_ONLY for an unplug or HEADSET_PLUGGED for a plug.
 */
package com.pelnotra.mp3player64.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;

public class HeadPhonesReceiver extends BroadcastReceiver {

    /**
     * Default for a missing "state" extra; it matches no case below, so such a broadcast starts
     * nothing.
     */
    private static final int FAIL = -1;
    private static final int UNPLUGGED = 0;
    private static final int PLUGGED = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // the sticky broadcast delivered on registration tells the current state, not a plug event
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && !isInitialStickyBroadcast()) {
            headsetStateChanged(context, intent.getIntExtra("state", FAIL));
        }
    }

    private void headsetStateChanged(Context context, int state) {
        Intent intent;
        // Any state other than 0 or 1 falls through both cases and is ignored.
        switch (state) {
            case UNPLUGGED:
                intent = new Intent(context, MusicService.class);
                intent.setAction(Constants.ACTION.PAUSE_ONLY);
                context.startService(intent);
                break;
            case PLUGGED:
                intent = new Intent(context, MusicService.class);
                intent.setAction(Constants.ACTION.HEADSET_PLUGGED);
                context.startService(intent);
                break;
        }
    }
}
