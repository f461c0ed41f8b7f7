/*
 * Maps one media-button key code to one ShareVariables action and starts ABService with that
 * action.
 */
package com.belsania.audiobible.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.services.ABService;

/**
 * Turns a headset or media button press into the player service's own actions: play/pause
 * toggles, next, previous and stop. Only the key press is acted on, not its release.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast that reaches this receiver is ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;

        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press arrives as a down event and then an up event; acting on both would send each
        // action twice, so a play/pause toggle would undo itself.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) return;

        String action;
        switch (event.getKeyCode()) {
            // The headset's single button and the play/pause key send the same PLAY_ACTION.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                action = ShareVariables.ACTION.PLAY_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                action = ShareVariables.ACTION.PAUSE_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = ShareVariables.ACTION.NEXT_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = ShareVariables.ACTION.PREV_ACTION;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                // Stop sends the same action that the stop timer's receiver uses.
                action = ShareVariables.ACTION.STOPFOREGROUND_ACTION;
                break;
            default:
                // Any other key code starts nothing.
                return;
        }

        Intent service = new Intent(context, ABService.class);
        service.setAction(action);
        context.startService(service);
    }
}
