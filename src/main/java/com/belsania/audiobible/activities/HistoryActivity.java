/*
 * Screen over ShareVariables.histories that replays a tapped chapter in PlayingActivity.
 */
package com.belsania.audiobible.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.belsania.audiobible.adapters.HistoryAdapter;
import com.belsania.audiobible.models.HistoryModel;

/**
 * Lists the chapters played, newest first; a tap plays that chapter again.
 */
public class HistoryActivity extends SavedListActivity {

    @Override
    protected String getScreenTitle() {
        return "History";
    }

    @Override
    protected BaseAdapter createAdapter() {
        return new HistoryAdapter(this, ShareVariables.histories);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // HistoryAdapter keeps the list's order, so row i is histories entry i. Only the version,
        // book and chapter go with SHOULD_PLAY; unlike a bookmark, no PLAYED_SECONDS or
        // HAS_BOOKMARK is sent.
        HistoryModel history = ShareVariables.histories.get(i);
        Intent intent = new Intent(this, PlayingActivity.class);
        intent.putExtra("SHOULD_PLAY", true);
        intent.putExtra("VERSION_CODE", history.versionCode);
        intent.putExtra("BOOK_CODE", history.bookCode);
        intent.putExtra("CHAPTER_INDEX", history.chapterIndex);
        startActivity(intent);
    }
}
