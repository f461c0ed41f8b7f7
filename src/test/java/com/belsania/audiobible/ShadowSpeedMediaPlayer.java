package com.belsania.audiobible;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Robolectric's MediaPlayer with the playback speed that its own shadow leaves out (the device
 * keeps it; here it is only remembered).
 */
@Implements(MediaPlayer.class)
public class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
    /**
     * Starts at speed 1, so a player never given params reports normal speed.
     */
    private PlaybackParams params = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    /**
     * Tests read this after casting Shadow.extract(player).
     */
    public float getSpeed() {
        return params.getSpeed();
    }
}
