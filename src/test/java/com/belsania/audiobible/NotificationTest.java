/*
 * Drives the player from outside its screens, through the buttons of the service's foreground
 * notification and through media-button broadcasts to RemoteControlReceiver. After each input it
 * checks the shared player, the chapter title on the playing screen and the saved preferences.
 * Both tests open book 7, which the assertions show is Ruth, and start chapter 2, so previous and
 * next both have a chapter to go to. Each simulated input is followed by idle() and then
 * deliverStartedServices() before anything is asserted.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.receivers.RemoteControlReceiver;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

public class NotificationTest extends AppTestBase {

    /** Taps a button of the player's notification, as the user would in the shade. */
    private void tapNotification(int button) {
        // The latest foreground notification is read again on every tap, so the button clicked
        // always belongs to whatever the service posted last.
        Notification notification = shadowOf(abService).getLastForegroundNotification();
        // RemoteViews.apply inflates the notification layout into real views under a throwaway
        // parent, which is what lets findViewById and performClick work here.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        view.findViewById(button).performClick();
        // Main-thread work queued by the click runs first, then any service start it requested is
        // delivered, so the caller asserts on the settled state.
        idle();
        deliverStartedServices();
    }

    @Test
    public void theNotificationPausesPlaysSkipsAndCloses() {
        // With Ruth chapter 2 playing, the notification must show the version name as the track
        // and the book plus chapter as the artist.
        PlayingActivity playing = openBook(startApp(), 7);
        tapChapter(playing, 2);
        Notification notification = shadowOf(abService).getLastForegroundNotification();
        View view = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("English Standard Version", ((TextView) view.findViewById(R.id.status_bar_track_name)).getText().toString());
        assertEquals("Ruth 2", ((TextView) view.findViewById(R.id.status_bar_artist_name)).getText().toString());

        // The play button toggles: the first tap pauses the running chapter and the second resumes
        // it.
        tapNotification(R.id.status_bar_play);
        assertFalse(player.isPlaying());
        tapNotification(R.id.status_bar_play);
        assertTrue(player.isPlaying());

        tapNotification(R.id.status_bar_next);
        assertEquals("Ruth 3", text(playing, R.id.textChapter));
        tapNotification(R.id.status_bar_prev);
        assertEquals("Ruth 2", text(playing, R.id.textChapter));
        // played records each data source in load order: 0 is Ruth 2, 1 is Ruth 3 after next, 2 is
        // Ruth 2 again after previous, so previous reloads it from the audio host.
        assertEquals(DataSource.toDataSource("http://localhost:8765/esv-mclean/esv-mclean-Ruth.2.mp3"), played.get(2));

        // Three seconds of playback before closing are why the saved position below must be at
        // least 3000 ms.
        idleFor(3000);
        // Collapse must pause, leave the foreground and persist chapter 2 and the position under
        // AUDIO_BIBLE.
        tapNotification(R.id.status_bar_collapse);
        assertFalse(player.isPlaying());
        assertTrue(shadowOf(abService).isForegroundStopped());
        assertEquals(2, app.getSharedPreferences("AUDIO_BIBLE", 0).getInt("CURRENT_CHAPTER", 0));
        assertTrue(app.getSharedPreferences("AUDIO_BIBLE", 0).getInt("CURRENT_POSITION", 0) >= 3000);
    }

    private void pressMediaButton(int keyCode) {
        // The receiver is set explicitly as the target component; the key-up intent below is
        // copied from this one, so it keeps the same target.
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, RemoteControlReceiver.class);
        // A headset sends a down then an up event, so both arrive as separate broadcasts carrying
        // the same key code.
        app.sendBroadcast(press.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        app.sendBroadcast(new Intent(press).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        idle();
        deliverStartedServices();
    }

    @Test
    public void mediaButtonsActOnThePlayer() {
        PlayingActivity playing = openBook(startApp(), 7);
        tapChapter(playing, 2);

        // HEADSETHOOK acts as play/pause, pausing the running chapter; MEDIA_PLAY_PAUSE then
        // resumes it.
        pressMediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Ruth 3", text(playing, R.id.textChapter));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Ruth 2", text(playing, R.id.textChapter));
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player.isPlaying());
        // STOP must take the service out of the foreground.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(shadowOf(abService).isForegroundStopped());
    }
}
