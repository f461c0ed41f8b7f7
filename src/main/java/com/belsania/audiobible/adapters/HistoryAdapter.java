package com.belsania.audiobible.adapters;

import android.app.Activity;

import com.belsania.audiobible.models.HistoryModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the play history, newest first as the list holds it: book and chapter, version and
 * the time it was last played.
 */
public class HistoryAdapter extends LinesAdapter<HistoryModel> {

    public HistoryAdapter(Activity activity, ArrayList<HistoryModel> histories) {
        super(activity, histories);
    }

    @Override
    protected String[] getLines(HistoryModel history) {
        // The third line is the stored lastPlayingTime string shown as it is, without formatting.
        return new String[]{String.format(Locale.getDefault(), "%s %d", history.bookTitle, history.chapterIndex),
                String.format(Locale.getDefault(), "%s - %s", history.versionTitle, history.versionAuthor), history.lastPlayingTime};
    }
}
