/*
 * Forwards A2DP connection-state broadcasts to the music service: a disconnect asks it to pause,
 * and a connect sends the plugged-in action. Both only fire when the service is already running,
 * so a broadcast never launches the service from a stopped state.
 */
package com.pelnotra.mp3player64.receiver;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelnotra.mp3player64.service.MusicService;
import com.pelnotra.mp3player64.utils.Constants;
import com.pelnotra.mp3player64.utils.Utilities;

public class BluetoothReceiver extends BroadcastReceiver {

    private static final int FAIL = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Bundle extras = intent.getExtras();
        if (extras != null && action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
            // A missing state extra yields FAIL, which matches no case in a2dpStateChanged and is
            // ignored.
            a2dpStateChanged(context,extras.getInt(BluetoothProfile.EXTRA_STATE, FAIL));
        }
    }

    private void a2dpStateChanged(Context context, int state){
        Intent intent;
        // Intermediate states such as connecting or disconnecting fall through the switch with no
        // effect.
        switch(state) {
            case BluetoothAdapter.STATE_DISCONNECTED:

                if (new Utilities().isServiceRunning(context)) {
                    intent = new Intent(context, MusicService.class);
                    intent.setAction(Constants.ACTION.PAUSE_ONLY);
                    context.startService(intent);
                }
                break;
            case BluetoothAdapter.STATE_CONNECTED:

                if (new Utilities().isServiceRunning(context)) {
                    intent = new Intent(context, MusicService.class);
                    intent.setAction(Constants.ACTION.BLUETOOTH_PLUGGED);
                    context.startService(intent);
                }
                break;
        }
    }
}
