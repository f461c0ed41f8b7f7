/*
 * Marks favourites with the chapter rows' buttons and plays them on the favourite playing screen,
 * which steps through the favourites with its next and previous buttons. When a chapter ends, that
 * screen moves on according to a mode picked in a dialog. The favourite list is saved to
 * favorites.txt in the cache directory. played shows which stream each step sets, and idleFor lets
 * the shadow player reach the end of a chapter.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import com.belsania.audiobible.activities.FavoriteActivity;
import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.PlayingFavoriteActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class FavoriteTest extends AppTestBase {
    /**
     * Stream prefix for the esv-mclean recording, used when no local copy exists.
     */
    private static final String HOST = "http://localhost:8765/esv-mclean/";

    /**
     * Rows are chapter minus one; a tap marks an unmarked chapter and unmarks a marked one.
     */
    private static void toggleFavorite(PlayingActivity playing, int chapter) {
        ListView chapters = playing.findViewById(R.id.listViewChapters);
        row(chapters, chapter - 1).findViewById(R.id.buttonFavorite).performClick();
    }

    /** Marks Ruth 2, Ruth 4 and Genesis 1, in that order, and opens the Favorite screen. */
    private FavoriteActivity markThreeFavourites(MainActivity main) {
        // Position 7 of the book list is Ruth, and position 0 is Genesis.
        PlayingActivity ruth = openBook(main, 7);
        toggleFavorite(ruth, 2);
        toggleFavorite(ruth, 4);
        toggleFavorite(openBook(main, 0), 1);
        drawer(main, R.id.nav_favorite);
        return follow(main, FavoriteActivity.class);
    }

    @Test
    public void aFavouriteIsSavedListedAndPlayedFromTheOneTapped() throws Exception {
        // an empty saved file stands for no favourites
        Files.writeString(new File(app.getCacheDir(), "favorites.txt").toPath(), "");
        MainActivity main = startApp();
        FavoriteActivity favorites = markThreeFavourites(main);
        String saved = Files.readString(new File(app.getCacheDir(), "favorites.txt").toPath());
        // The saved entry for Ruth 4 is written with its fields in this order.
        assertTrue(saved.contains("\"bookCode\":\"Ruth\",\"bookTitle\":\"Ruth\",\"chapterIndex\":4"));

        ListView list = favorites.findViewById(R.id.listViewItems);
        assertEquals(3, list.getAdapter().getCount());
        // The favourite list keeps the order of marking, so row 1 is Ruth 4.
        tapRow(list, 1);
        PlayingFavoriteActivity playing = follow(favorites, PlayingFavoriteActivity.class);
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean-Ruth.4.mp3"), played.get(0));
        assertEquals("Ruth 4", text(playing, R.id.textTitle));

        playing.findViewById(R.id.buttonNext).performClick();
        assertEquals("Genesis 1", text(playing, R.id.textTitle));
        // Next from Genesis 1, the last favourite, sets no new source: only Ruth 4 and Genesis 1
        // have been played.
        playing.findViewById(R.id.buttonNext).performClick();
        assertEquals(2, played.size());
        playing.findViewById(R.id.buttonPrev).performClick();
        assertEquals("Ruth 4", text(playing, R.id.textTitle));

        // a tap on a favourite already marked removes it
        toggleFavorite(openBook(main, 7), 2);
        assertFalse(Files.readString(new File(app.getCacheDir(), "favorites.txt").toPath()).contains("\"chapterIndex\":2"));
    }

    /**
     * Picks play mode number mode (dialog rows count from 0), confirms it, and starts row 2,
     * Genesis 1, the last favourite. After played is cleared, CHAPTER_MS plus 100 ms pass, so the
     * 60000 ms chapter ends; the method returns the next source set, or null if none was.
     */
    private DataSource completeLastFavourite(PlayingFavoriteActivity playing, int mode) {
        playing.findViewById(R.id.buttonMode).performClick();
        chooseInDialog(mode - 1);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        tapRow(playing.findViewById(R.id.listViewChapters), 2);
        played.clear();
        idleFor(CHAPTER_MS + 100);
        return played.isEmpty() ? null : played.get(0);
    }

    @Test
    public void theLastFavouriteEndsRepeatsOrWrapsByMode() {
        FavoriteActivity favorites = markThreeFavourites(startApp());
        tapRow(favorites.findViewById(R.id.listViewItems), 0);
        PlayingFavoriteActivity playing = follow(favorites, PlayingFavoriteActivity.class);

        // Mode 1 stops after the last favourite, mode 2 plays it again, and mode 3 goes back to
        // the first, Ruth 2.
        assertEquals(null, completeLastFavourite(playing, 1));
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean-Gen.1.mp3"), completeLastFavourite(playing, 2));
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean-Ruth.2.mp3"), completeLastFavourite(playing, 3));
        assertEquals("Ruth 2", text(playing, R.id.textTitle));
    }

    @Test
    public void buttonsTappedBeforeThePlayerIsBoundDoNothingAndLeavingStopsTheTimer() {
        FavoriteActivity favorites = markThreeFavourites(startApp());
        tapRow(favorites.findViewById(R.id.listViewItems), 1);
        // the screen is up before the player service is bound to it
        ActivityController<PlayingFavoriteActivity> playing = launch(favorites, PlayingFavoriteActivity.class).create().start().resume();
        for (int button : new int[]{R.id.buttonPlay, R.id.buttonPrev, R.id.buttonNext}) {
            playing.get().findViewById(button).performClick();
        }
        // Once idle() completes the binding, only Ruth 4 has been set, so the three early taps
        // changed nothing.
        idle();
        assertEquals(List.of(DataSource.toDataSource(HOST + "esv-mclean-Ruth.4.mp3")), played);

        // Three seconds pass after the screen is destroyed, and its time label still reads 00:00,
        // showing the timer no longer updates it.
        playing.pause().stop().destroy();
        idleFor(3000);
        assertEquals("00:00", text(playing.get(), R.id.textPlaying));
    }
}
