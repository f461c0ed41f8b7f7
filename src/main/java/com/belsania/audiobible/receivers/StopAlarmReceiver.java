package com.belsania.audiobible.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.services.ABService;

/**
 * Fires when the stop timer goes off and stops playback the way the notification's close action
 * does: the position is saved and the player stopped.
 */
public class StopAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent stop = new Intent(context, ABService.class);
        // The same action as the notification's close button, so saving the position and stopping
        // follow one path.
        stop.setAction(ShareVariables.ACTION.STOPFOREGROUND_ACTION);
        context.startService(stop);
    }
}
