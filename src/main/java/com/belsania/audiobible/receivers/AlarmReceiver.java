package com.belsania.audiobible.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsania.audiobible.services.ABService;

/**
 * Fires when a schedule's alarm goes off and plays the chapter it names: the alarm's extras
 * (VERSION_CODE, JSON_VERSION, BOOK_CODE, BOOK_TITLE, CHAPTER_INDEX) are handed on to ABService,
 * whose onStartCommand plays them.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent play = new Intent(context, ABService.class);
        // Copies every extra, so ABService sees exactly what the schedule put on the alarm.
        play.putExtras(intent);
        context.startService(play);
    }
}
