/*
 * Checks chapter reminders and the stop timer, which both schedule through AlarmManager and are
 * observed via its Robolectric shadow. A reminder is set from a chapter row's date and time
 * pickers. It is saved to schedules.txt in the cache folder, listed on the remind screen, and
 * plays its chapter from the audio host when its alarm fires. The stop timer is picked from a
 * dialog and can be replaced or removed; when it fires it pauses playback and saves the position.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.ScheduleActivity;
import com.belsania.audiobible.receivers.StopAlarmReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

public class ScheduleTimerTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Taps a chapter's remind button and picks the given moment in the date and time pickers. */
    private static void remind(PlayingActivity playing, int chapter, Calendar when) {
        ListView chapters = playing.findViewById(R.id.listViewChapters);
        // Rows are counted from 0, hence chapter - 1.
        row(chapters, chapter - 1).findViewById(R.id.buttonRemind).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        // The date dialog is confirmed and idled before the time dialog can be the latest dialog
        // shown.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Calendar inDays(int days) {
        Calendar when = Calendar.getInstance();
        // Shifts today by whole days and keeps the time of day, so inDays(1) is tomorrow at about
        // this minute.
        when.add(Calendar.DAY_OF_MONTH, days);
        return when;
    }

    @Test
    public void aRemindedChapterIsSavedAndPlaysWhenItsAlarmFires() {
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);
        // A moment in the past is refused: no alarm is set and schedules.txt is never written.
        remind(playing, 2, inDays(-1));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(new File(app.getCacheDir(), "schedules.txt").exists());

        remind(playing, 2, inDays(1));
        assertEquals("The chapter is scheduled.", ShadowToast.getTextOfLatestToast());
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(1, set.size());
        // Trigger times are compared in whole minutes, both divided by 60000, since the time
        // picker sets hours and minutes only.
        assertEquals(inDays(1).getTimeInMillis() / 60000, set.get(0).getTriggerAtMs() / 60000);

        // Firing delivers the alarm's PendingIntent; after idling and starting services, Ruth 2
        // must be playing from the host.
        alarms().fireAlarm(set.get(0));
        idle();
        deliverStartedServices();
        assertEquals(DataSource.toDataSource("http://localhost:8765/esv-mclean/esv-mclean-Ruth.2.mp3"), played.get(0));
        assertTrue(player.isPlaying());
    }

    @Test
    public void theRemindScreenListsPlaysAndRemovesSchedules() throws Exception {
        // an empty saved file stands for no schedules
        Files.writeString(new File(app.getCacheDir(), "schedules.txt").toPath(), "");
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);
        // Reminders for chapters 2, 3 and 4, set one, two and three days ahead.
        remind(playing, 2, inDays(1));
        remind(playing, 3, inDays(2));
        remind(playing, 4, inDays(3));
        drawer(main, R.id.nav_remind);
        ScheduleActivity schedules = follow(main, ScheduleActivity.class);
        ListView list = schedules.findViewById(R.id.listViewSchedules);
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 holds the chapter 4 reminder, the one set last and furthest ahead, and tapping it
        // opens the playing screen and loads Ruth 4.
        tapRow(list, 0);
        follow(schedules, PlayingActivity.class);
        assertEquals(DataSource.toDataSource("http://localhost:8765/esv-mclean/esv-mclean-Ruth.4.mp3"), played.get(0));

        // Removing a row must also cancel its alarm, leaving two of each.
        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Remove all must empty the list, cancel every alarm and rewrite schedules.txt as [].
        pick(schedules, R.id.action_remove_all);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("[]", Files.readString(new File(app.getCacheDir(), "schedules.txt").toPath()));
    }

    private static void tapTimer(PlayingActivity playing) {
        // Idling after the tap lets the timer dialog appear before a row is chosen.
        playing.findViewById(R.id.buttonOffTimer).performClick();
        idle();
    }

    @Test
    public void theStopTimerIsSetUpdatedRemovedAndStopsPlayback() {
        PlayingActivity playing = openBook(startApp(), 7);
        tapChapter(playing, 2);
        long now = System.currentTimeMillis();

        tapTimer(playing);
        // Row 1 sets 30 minutes; measured from now, taken before the tap, (trigger - now) / 60000
        // gives 30.
        chooseInDialog(1);
        assertEquals("Audio player will be stopped in 30 minutes", ShadowToast.getTextOfLatestToast());
        assertEquals(30, (alarms().getScheduledAlarms().get(0).getTriggerAtMs() - now) / 60000);

        tapTimer(playing);
        // With a timer already set, the positive button leads on to the choice; row 0 sets 15
        // minutes and exactly one alarm remains.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        chooseInDialog(0);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(15, (alarms().getScheduledAlarms().get(0).getTriggerAtMs() - now) / 60000);

        tapTimer(playing);
        // The negative button removes the timer, and with FLAG_NO_CREATE the broadcast
        // PendingIntent with request code 1 must no longer exist, so null comes back.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Stop timer has been removed.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(PendingIntent.getBroadcast(app, 1, new Intent(app, StopAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE));

        tapTimer(playing);
        chooseInDialog(0);
        // Five seconds of playback before the alarm fires are why the saved position must be at
        // least 5000 ms.
        idleFor(5000);
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        idle();
        deliverStartedServices();
        assertFalse(player.isPlaying());
        assertTrue(app.getSharedPreferences("AUDIO_BIBLE", 0).getInt("CURRENT_POSITION", 0) >= 5000);
    }
}
