package com.belsania.audiobible.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.belsania.audiobible.adapters.FavoriteChapterAdapter;

/**
 * Lists the favourite chapters; a tap plays the favourites from the one tapped.
 */
public class FavoriteActivity extends SavedListActivity {

    @Override
    protected String getScreenTitle() {
        return "Favorite";
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The player receives only the index, so it must look the favourite up in this same shared
        // list.
        return new FavoriteChapterAdapter(this, ShareVariables.favorites);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows are in the order of the shared list, so the position is the favourite's index.
        Intent intent = new Intent(this, PlayingFavoriteActivity.class);
        intent.putExtra("FAVORITE_INDEX", i);
        startActivity(intent);
    }
}
