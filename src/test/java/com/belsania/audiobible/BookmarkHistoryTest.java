/*
 * Checks bookmarks and the play history, which the app loads from JSON files in the cache
 * directory and writes back there. Each test seeds or empties those files before startApp and then
 * plays Ruth's chapters. Since the base class records every data source handed to the shadow
 * MediaPlayer in played, a test can tell which stream a screen started and where the player's
 * position stands. Time passes only through idleFor, which drives the player's clock on the main
 * looper.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.belsania.audiobible.activities.BookmarkActivity;
import com.belsania.audiobible.activities.FavoriteActivity;
import com.belsania.audiobible.activities.HistoryActivity;
import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.PlayingFavoriteActivity;
import com.belsania.audiobible.models.HistoryModel;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHistoryTest extends AppTestBase {
    /**
     * The stream prefix expected when no local copy exists; chapter files follow the pattern
     * esv-mclean-<book>.<chapter>.mp3 seen in the assertions.
     */
    private static final String HOST = "http://localhost:8765/esv-mclean/";

    /**
     * A file in the cache directory, where the app keeps its saved lists.
     */
    private File saved(String name) {
        return new File(app.getCacheDir(), name);
    }

    @Test
    public void aBookmarkIsAddedListedResumedAndRemoved() throws Exception {
        // an empty saved file stands for no bookmarks
        Files.writeString(saved("bookmarks.txt").toPath(), "");
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);
        tapChapter(playing, 3);
        // Twenty seconds pass on the player's clock, so the bookmark added next records 00:20 into
        // Ruth 3.
        idleFor(20000);
        pick(playing, R.id.action_add_bookmark);
        assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());

        // the favourite screen adds one too, listed first
        ListView chapters = playing.findViewById(R.id.listViewChapters);
        // Row 0 is Ruth 1, which becomes the only favourite and so the favourite list's row 0
        // below.
        row(chapters, 0).findViewById(R.id.buttonFavorite).performClick();
        drawer(main, R.id.nav_favorite);
        FavoriteActivity favorites = follow(main, FavoriteActivity.class);
        tapRow(favorites.findViewById(R.id.listViewItems), 0);
        pick(follow(favorites, PlayingFavoriteActivity.class), R.id.action_add_bookmark);

        drawer(main, R.id.nav_bookmark);
        BookmarkActivity bookmarks = follow(main, BookmarkActivity.class);
        ListView list = bookmarks.findViewById(R.id.listViewItems);
        // The newer bookmark, Ruth 1, comes first; the Ruth 3 bookmark follows, with its time
        // shown as minutes and seconds.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ruth 1", ((TextView) row(list, 0).findViewById(R.id.textTitle)).getText().toString());
        assertEquals("at 00:20", ((TextView) row(list, 1).findViewById(R.id.textPlayedTime)).getText().toString());

        // Clearing played makes played.get(0) the source that the resumed screen sets.
        played.clear();
        tapRow(list, 1);
        PlayingActivity resumed = follow(bookmarks, PlayingActivity.class);
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean-Ruth.3.mp3"), played.get(0));
        // Resuming seeks to the saved 20000 ms; the upper bound allows for a little play after the
        // seek.
        assertTrue(player.getCurrentPosition() >= 20000 && player.getCurrentPosition() < 21000);
        assertEquals("Ruth 3", text(resumed, R.id.textChapter));

        // Removing row 0 drops Ruth 1 and rewrites bookmarks.txt, which then still holds the
        // chapter 3 entry.
        row(list, 0).findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Files.readString(saved("bookmarks.txt").toPath()).contains("\"chapterIndex\":3"));
        assertTrue(!Files.readString(saved("bookmarks.txt").toPath()).contains("\"chapterIndex\":1"));
    }

    @Test
    public void eachPlayGoesFirstInTheHistoryOnceAndATapPlaysIt() throws Exception {
        Files.writeString(saved("histories.txt").toPath(), "");
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);
        // Ruth 2 is played twice, so the history is expected to hold it only once, as its newest
        // entry, beside Ruth 1: two rows in all.
        tapChapter(playing, 2);
        tapChapter(playing, 1);
        tapChapter(playing, 2);

        drawer(main, R.id.nav_history);
        HistoryActivity history = follow(main, HistoryActivity.class);
        ListView list = history.findViewById(R.id.listViewItems);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Ruth 2", ((TextView) row(list, 0).findViewById(R.id.textTitle)).getText().toString());

        played.clear();
        tapRow(list, 1);
        // launch with setup keeps the controller, which recreate needs below; follow would hand
        // back only the activity.
        ActivityController<PlayingActivity> again = launch(history, PlayingActivity.class).setup();
        idle();
        assertEquals(DataSource.toDataSource(HOST + "esv-mclean-Ruth.1.mp3"), played.get(0));

        // turning the screen goes on playing where it is
        idleFor(5000);
        // recreate stands for turning the screen; since played stays at one source, no new stream
        // is set, and the position keeps the 5000 ms already played.
        again.recreate();
        idle();
        assertEquals(1, played.size());
        assertTrue(player.getCurrentPosition() >= 5000);
    }

    @Test
    public void theHistoryKeepsTheFiftyNewest() throws Exception {
        // Fifty saved entries, Psalms 1 to 50, the file's first entry being the newest.
        List<HistoryModel> old = new ArrayList<>();
        for (int i = 1; i <= 50; i++) {
            old.add(new HistoryModel("English Standard Version", "Max McLean", "esv-mclean", "Ps", "Psalms", i, "2026-01-01 00:00:00"));
        }
        // Gson writes the same field order the app's own file uses, which the startsWith check
        // below relies on.
        Files.writeString(saved("histories.txt").toPath(), new com.google.gson.Gson().toJson(old));
        // Playing Ruth 1 puts a 51st entry in front; keeping fifty drops the last one, Psalms 50,
        // while Psalms 49 stays.
        tapChapter(openBook(startApp(), 7), 1);

        String histories = Files.readString(saved("histories.txt").toPath());
        assertTrue(histories.startsWith("[{\"versionTitle\":\"English Standard Version\",\"versionAuthor\":\"Max McLean\",\"versionCode\":\"esv-mclean\",\"bookCode\":\"Ruth\""));
        assertTrue(histories.contains("\"chapterIndex\":49,"));
        assertTrue(!histories.contains("\"chapterIndex\":50,"));
    }
}
