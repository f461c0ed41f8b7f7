package com.belsania.audiobible.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.belsania.audiobible.adapters.BookmarkAdapter;
import com.belsania.audiobible.models.BookmarkModel;

/**
 * Lists the saved bookmarks; a tap resumes playing at the bookmarked position, and a row's remove
 * button deletes it.
 */
public class BookmarkActivity extends SavedListActivity {

    @Override
    protected String getScreenTitle() {
        return "Bookmark";
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter wraps the shared list itself, so its rows follow that list in order and a
        // row's position is its index there.
        return new BookmarkAdapter(this, ShareVariables.bookmarks);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Resumes the bookmark the way the now-playing button resumes a saved position.
        BookmarkModel bookmark = ShareVariables.bookmarks.get(i);
        // Besides the chapter, the intent carries the bookmark's saved position in seconds,
        // flagged by HAS_BOOKMARK.
        Intent intent = new Intent(this, PlayingActivity.class);
        intent.putExtra("SHOULD_PLAY", true);
        intent.putExtra("HAS_BOOKMARK", true);
        intent.putExtra("PLAYED_SECONDS", bookmark.playedSeconds);
        intent.putExtra("VERSION_CODE", bookmark.versionCode);
        intent.putExtra("BOOK_CODE", bookmark.bookCode);
        intent.putExtra("CHAPTER_INDEX", bookmark.chapterIndex);
        startActivity(intent);
    }
}
