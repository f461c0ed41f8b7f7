/*
 * Checks where a chapter's audio is loaded from and how playback follows the playing screen's
 * controls. A chapter is looked for first as a loose mp3 in the audiobibles folder on external
 * storage, then inside that book's zip there, then on the audio host, and a failing source falls
 * back to a second host. Other tests cover the seek bar and time labels, the lifecycle of the
 * screen's timer, the position that pause saves and the now-playing button resumes, completion by
 * play mode, the bounds of next and previous, and the chosen speed. The played list records each
 * data source handed to the player, so its size and indices count loads.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.ShareVariables;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

public class PlaybackTest extends AppTestBase {
    private static final String HOST = "http://localhost:8765/";

    /**
     * mkdirs creates the folder on first use so tests can write into it; when the folder already
     * exists it does nothing.
     */
    static File audioFolder() {
        File folder = new File(Environment.getExternalStorageDirectory(), "audiobibles");
        folder.mkdirs();
        return folder;
    }

    @Test
    public void aChapterPlaysFromTheLocalMp3ThenTheBookZipThenTheAudioHost() throws Exception {
        // The one-byte content is never checked; only the file's path is compared with what the
        // player was given.
        File mp3 = new File(audioFolder(), "esv-mclean-Gen.1.mp3");
        Files.write(mp3.toPath(), new byte[]{1});
        // The zip holds chapters 1 and 2 of Genesis; chapter 1 also exists as a loose file, which
        // must be the one that plays.
        Files.write(new File(audioFolder(), "esv-mclean-Gen.zip").toPath(), zip("esv-mclean-Gen.1.mp3", "esv-mclean-Gen.2.mp3"));
        PlayingActivity playing = openBook(startApp(), 0);

        tapChapter(playing, 1);
        assertEquals(DataSource.toDataSource(mp3.getPath()), played.get(0));
        assertTrue(player.isPlaying());
        assertEquals("Genesis 1", text(playing, R.id.textChapter));

        // Count of _AUDIO_ files in the temp folder before chapter 2, which can only come from the
        // zip, is loaded.
        int copies = audioCopies();
        tapChapter(playing, 2);
        // For a chapter taken from the zip, the player's data source is the entry's bare name, not
        // a path.
        assertEquals(DataSource.toDataSource("esv-mclean-Gen.2.mp3"), played.get(1));
        // the chapter's copy out of the zip is gone once the player has it
        assertEquals(copies, audioCopies());

        // With the zip removed and no loose file, chapter 3 must come from the host, built as HOST
        // + esv-mclean/ + esv-mclean-Gen.3.mp3.
        new File(audioFolder(), "esv-mclean-Gen.zip").delete();
        tapChapter(playing, 3);
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Gen.3.mp3"), played.get(2));

        // the seek bar and times follow the player, and a drag seeks it
        idleFor(5500);
        // After 5.5 s the elapsed label reads 00:05, so labels are mm:ss with seconds truncated;
        // the duration label shows the length the player reports.
        assertEquals("00:05", text(playing, R.id.textPlaying));
        assertEquals("01:00", text(playing, R.id.textDuration));
        SeekBar seekBar = playing.findViewById(R.id.seekBar);
        // Start and stop tracking are called around setProgress as a user drag would; once the
        // drag ends and the looper idles, the player must sit at 30000 ms.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(30000);
        drag.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(30000, player.getCurrentPosition());
    }

    private static int audioCopies() {
        // Counts entries in java.io.tmpdir whose names begin with _AUDIO_; other files there are
        // ignored.
        return new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("_AUDIO_")).length;
    }

    @Test
    public void leavingThePlayingScreenStopsItsTimer() {
        MainActivity main = startApp();
        tapRow(main.findViewById(R.id.listViewBooks), 7);
        // An ActivityController is used instead of openBook so the test can drive this screen's
        // lifecycle step by step.
        ActivityController<PlayingActivity> playing = launch(main, PlayingActivity.class).setup();
        idle();
        tapChapter(playing.get(), 1);

        // Destroying the screen must stop its timer but not the player: 3 s later playback goes on
        // while the elapsed label is still 00:00.
        playing.pause().stop().destroy();
        idleFor(3000);
        assertTrue(player.isPlaying());
        assertEquals("00:00", text(playing.get(), R.id.textPlaying));
    }

    @Test
    public void anUnplayableChapterTriesTheFallbackHostThenSaysSo() {
        // no source ever gets ready, and each fails
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each requested source is still appended to played, so the loads can be counted
            // below.
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(CHAPTER_MS, -1);
        });
        PlayingActivity playing = openBook(startApp(), 0);
        tapChapter(playing, 1);
        ShadowMediaPlayer device = Shadow.extract(player);

        // Two errors: the first must switch to the fallback host, and the second, on the fallback,
        // must end in the toast, with exactly two loads in all.
        device.invokeErrorListener(1, 0);
        device.invokeErrorListener(1, 0);
        idle();

        assertEquals(2, played.size());
        assertEquals(DataSource.toDataSource("https://audio-cdn.example/esv-mclean/esv-mclean-Gen.1.mp3"), played.get(1));
        assertEquals("The media cannot be played at this time. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseSavesThePositionAndTheNowPlayingButtonResumesThere() {
        PlayingActivity playing = openBook(startApp(), 0);
        tapChapter(playing, 3);
        idleFor(10000);

        // Pausing after ten seconds of chapter 3 must save chapter 3 and a position in the range
        // 10000 to 10999 ms.
        playing.findViewById(R.id.buttonPlay).performClick();
        assertFalse(player.isPlaying());
        SharedPreferences saved = app.getSharedPreferences("AUDIO_BIBLE", 0);
        assertEquals(3, saved.getInt("CURRENT_CHAPTER", 0));
        int position = saved.getInt("CURRENT_POSITION", 0);
        assertTrue(position >= 10000 && position < 11000);

        // A fresh main screen's now-playing button must reload Genesis 3 (played index 1) and seek
        // to the saved position exactly.
        MainActivity main = startApp();
        main.findViewById(R.id.fabNowPlaying).performClick();
        PlayingActivity resumed = follow(main, PlayingActivity.class);

        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Gen.3.mp3"), played.get(1));
        assertEquals(position, player.getCurrentPosition());
        assertEquals("Genesis 3", text(resumed, R.id.textChapter));
    }

    private void choosePlayMode(PlayingActivity playing, int mode) {
        playing.findViewById(R.id.buttonMode).performClick();
        // Modes are numbered from 1 for callers while dialog rows start at 0, hence mode - 1;
        // confirming with the positive button applies the choice.
        chooseInDialog(mode - 1);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /** Plays a chapter of Ruth (4 chapters) to its end in the given mode; returns what plays next. */
    private DataSource completeChapterOfRuth(PlayingActivity playing, int mode, int chapter) {
        choosePlayMode(playing, mode);
        tapChapter(playing, chapter);
        // Clearing after the chapter has started leaves only what completion loads; an empty list
        // means nothing followed and null is returned.
        played.clear();
        // Idling 100 ms past the chapter length lets the completion fire.
        idleFor(CHAPTER_MS + 100);
        return played.isEmpty() ? null : played.get(0);
    }

    @Test
    public void completionAdvancesByPlayMode() {
        PlayingActivity playing = openBook(startApp(), 7);

        // Traced: mode 1 goes from chapter 2 to 3 and plays nothing after the last chapter 4; mode
        // 2 repeats chapter 2; mode 3 wraps from 4 back to 1.
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Ruth.3.mp3"), completeChapterOfRuth(playing, 1, 2));
        assertEquals(null, completeChapterOfRuth(playing, 1, 4));
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Ruth.2.mp3"), completeChapterOfRuth(playing, 2, 2));
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Ruth.1.mp3"), completeChapterOfRuth(playing, 3, 4));
        assertEquals("Ruth 1", text(playing, R.id.textChapter));
        // The last mode chosen so far, 3, must be persisted as PLAY_MODE.
        assertEquals(3, app.getSharedPreferences("AUDIO_BIBLE", 0).getInt("PLAY_MODE", 0));

        // the whole version goes on to the next book, and the screen follows it
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-1Sam.1.mp3"), completeChapterOfRuth(playing, 4, 4));
        assertEquals("1 Samuel 1", text(playing, R.id.textChapter));
        // The chapter list must be rebuilt for 1 Samuel, with 31 rows.
        assertEquals(31, ((ListView) playing.findViewById(R.id.listViewChapters)).getAdapter().getCount());
    }

    @Test
    public void nextAndPreviousStayWithinTheBook() {
        PlayingActivity playing = openBook(startApp(), 7);
        tapChapter(playing, 1);

        playing.findViewById(R.id.buttonPrev).performClick();
        // Previous on chapter 1 loads nothing, so played keeps its single entry.
        assertEquals(1, played.size());

        playing.findViewById(R.id.buttonNext).performClick();
        assertEquals("Ruth 2", text(playing, R.id.textChapter));
        playing.findViewById(R.id.buttonPrev).performClick();
        assertEquals("Ruth 1", text(playing, R.id.textChapter));
        // Index 2 is chapter 1 reloaded after next then previous.
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean/esv-mclean-Ruth.1.mp3"), played.get(2));

        tapChapter(playing, 4);
        playing.findViewById(R.id.buttonNext).performClick();
        // Next on the last chapter, 4, loads nothing either: four loads in all (1, 2, 1, 4).
        assertEquals(4, played.size());
        assertEquals("Ruth 4", text(playing, R.id.textChapter));
    }

    @Test
    public void previousOnABookOpenedWhileAnotherPlaysShowsThePlayingBook() {
        MainActivity main = startApp();
        tapChapter(openBook(main, 0), 3);
        // Opening Ruth while Genesis 3 plays must show the playing chapter, not Ruth's.
        PlayingActivity ruth = openBook(main, 7);
        assertEquals("Genesis 3", text(ruth, R.id.textChapter));

        ruth.findViewById(R.id.buttonPrev).performClick();
        idle();
        // Previous steps within the playing book to Genesis 2 and rebuilds the list to Genesis's
        // 50 chapters.
        assertEquals("Genesis 2", text(ruth, R.id.textChapter));
        assertEquals(50, ((ListView) ruth.findViewById(R.id.listViewChapters)).getAdapter().getCount());
        // The first entry of the shared history list must name Genesis.
        assertEquals("Genesis", ShareVariables.histories.get(0).bookTitle);
    }

    @Test
    public void theChosenSpeedReachesThePlayer() {
        PlayingActivity playing = openBook(startApp(), 0);
        tapChapter(playing, 1);

        playing.findViewById(R.id.buttonSpeedMode).performClick();
        // Dialog row 4 must give 1.5x and be stored as SPEED_MODE 5, the row plus one.
        chooseInDialog(4);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.5f, ((ShadowSpeedMediaPlayer) Shadow.extract(player)).getSpeed(), 0);

        // a chapter prepared later keeps it
        tapChapter(playing, 2);
        assertEquals(1.5f, ((ShadowSpeedMediaPlayer) Shadow.extract(player)).getSpeed(), 0);
        assertEquals(5, app.getSharedPreferences("AUDIO_BIBLE", 0).getInt("SPEED_MODE", 0));
    }
}
