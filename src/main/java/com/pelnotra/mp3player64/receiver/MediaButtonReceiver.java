/*
 * Turns media button and headset key presses into music service commands, mapping each supported
 * key code to a service action and starting the service with it.
 */
package com.pelnotra.mp3player64.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;

public class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        final String intentAction = intent.getAction();
        // Broadcasts with any other action, or without a key event, are dropped before any intent
        // is built.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            return;
        }
        final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        if (event == null) {
            return;
        }

        final int keycode = event.getKeyCode();
        final int action = event.getAction();

        // Only key-down is handled, so one press, which arrives as a down and an up event, sends a
        // single command.
        if (action == KeyEvent.ACTION_DOWN) {
            Intent i = new Intent(context, MusicService.class);
            switch (keycode) {
                // The headset hook key acts like play/pause and toggles playback.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    i.setAction(Constants.ACTION.NEXT_ACTION);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    i.setAction(Constants.ACTION.PREV_ACTION);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i.setAction(Constants.ACTION.PLAY_ONLY);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i.setAction(Constants.ACTION.PAUSE_ONLY);
                    break;
            }

            // Unmapped key codes leave the action null, so nothing is sent for them.
            if (i.getAction() != null) {
                context.startService(i);
            }

            i.setAction(Constants.ACTION.PLAY_PAUSE_ACTION);

        }
    }
}
