/*
 * Drives the main and playing screens through the base class's helpers, checking that the book
 * list fills from the default version and that the toolbar search narrows books, and then
 * chapters. It also checks that a version picked on the version screen refills the list and is
 * still chosen at the next start. Saved favourites are seeded by writing JSON into the cache
 * directory before the app starts, so the chapter list shows them marked.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.VersionActivity;
import com.belsania.audiobible.models.BookModel;
import com.belsania.audiobible.models.ChapterModel;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class BookListTest extends AppTestBase {

    @Test
    public void firstStartListsTheDefaultVersionAndTheSearchNarrowsByTitle() {
        // setUpApp has cleared the shared lists, so this run behaves as a first start.
        MainActivity main = startApp();

        assertEquals("English Standard Version", text(main, R.id.textVersion));
        ListView books = main.findViewById(R.id.listViewBooks);
        // The default version lists 66 books, with Genesis at position 0.
        assertEquals(66, books.getAdapter().getCount());
        assertEquals("Genesis", ((BookModel) books.getAdapter().getItem(0)).title);

        SearchView search = (SearchView) menuItem(main, R.id.action_search).getActionView();
        // With submit false, the query filters as it is typed; the lower-case "john" still matches
        // "John", so the filter ignores case, and four titles are expected.
        search.setQuery("john", false);
        assertEquals(4, books.getAdapter().getCount());
        assertEquals("John", ((BookModel) books.getAdapter().getItem(0)).title);
    }

    @Test
    public void aChosenVersionRefillsTheBooksAndStaysChosenAtTheNextStart() {
        MainActivity main = startApp();
        ((SearchView) menuItem(main, R.id.action_search).getActionView()).setQuery("john", false);
        drawer(main, R.id.nav_version);
        VersionActivity versions = follow(main, VersionActivity.class);
        ListView list = versions.findViewById(R.id.listViewVersions);
        assertEquals(3, list.getAdapter().getCount());

        // The version screen finishes itself and updates the main screen in place, so the same
        // MainActivity is read without following a new screen.
        tapRow(list, 1);
        assertTrue(versions.isFinishing());
        assertEquals("King James Version", text(main, R.id.textVersion));
        ListView books = main.findViewById(R.id.listViewBooks);
        assertEquals(66, books.getAdapter().getCount());

        // A second MainActivity is built in the same test, standing for the next start of the app.
        MainActivity again = startApp();
        assertEquals("King James Version", text(again, R.id.textVersion));
        PlayingActivity playing = openBook(again, 1);
        // Position 1 opens a book in the chosen version, so the playing screen carries its code.
        assertEquals("kjv-narrated", playing.versionCode);
    }

    @Test
    public void aBookListsItsChaptersWithFavouritesMarkedAndTheSearchNarrowsByNumber() throws Exception {
        // The chapterIndex of 2 marks Ruth 2; the file is written before startApp so that it is
        // read when the app loads.
        Files.writeString(new File(app.getCacheDir(), "favorites.txt").toPath(),
                "[{\"versionTitle\":\"English Standard Version\",\"versionAuthor\":\"Max McLean\",\"versionCode\":\"esv-mclean\","
                        + "\"bookCode\":\"Ruth\",\"bookTitle\":\"Ruth\",\"chapterIndex\":2}]");
        // Position 7 of the book list is Ruth.
        PlayingActivity playing = openBook(startApp(), 7);

        ListView chapters = playing.findViewById(R.id.listViewChapters);
        assertEquals(4, chapters.getAdapter().getCount());
        // Rows are chapter minus one, the same mapping tapChapter uses, so row 1 is chapter 2, the
        // saved favourite.
        assertTrue(((ChapterModel) chapters.getAdapter().getItem(1)).isFavorite);
        ImageButton favorite = row(chapters, 1).findViewById(R.id.buttonFavorite);
        // getCreatedFromResId tells which drawable the button was given: a marked chapter shows
        // remove_favorite and an unmarked one shows add_favorite.
        assertEquals(R.drawable.remove_favorite, shadowOf(favorite.getDrawable()).getCreatedFromResId());
        favorite = row(chapters, 0).findViewById(R.id.buttonFavorite);
        assertEquals(R.drawable.add_favorite, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        ((SearchView) menuItem(playing, R.id.action_search).getActionView()).setQuery("3", false);
        // Only chapter 3 matches "3", and chapterIndex counts from 1.
        assertEquals(1, chapters.getAdapter().getCount());
        assertEquals(3, ((ChapterModel) chapters.getAdapter().getItem(0)).chapterIndex);
    }
}
