package com.belsania.audiobible.adapters;

import android.app.Activity;

import com.belsania.audiobible.models.FavoriteModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for favourite chapters, a row each with its book and chapter and its version; rows are
 * in the order of the list given, so a position is also the favourite's index.
 */
public class FavoriteChapterAdapter extends LinesAdapter<FavoriteModel> {

    public FavoriteChapterAdapter(Activity activity, ArrayList<FavoriteModel> favorites) {
        super(activity, favorites);
    }

    @Override
    protected String[] getLines(FavoriteModel favorite) {
        // The detail line is empty, as a favourite has no time to show. For example, bookTitle
        // "Ruth" and chapterIndex 2 give "Ruth 2".
        return new String[]{String.format(Locale.getDefault(), "%s %d", favorite.bookTitle, favorite.chapterIndex),
                String.format(Locale.getDefault(), "%s - %s", favorite.versionTitle, favorite.versionAuthor), ""};
    }
}
