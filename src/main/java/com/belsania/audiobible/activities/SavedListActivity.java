package com.belsania.audiobible.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belsania.audiobible.R;

/**
 * A screen listing one of the lists kept in ShareVariables; each subclass gives its title, the
 * adapter over its list and what a tap on a row does.
 */
public abstract class SavedListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    ListView listViewItems;
    /**
     * Set in onCreate and refreshed in onResume. The subclass's adapter must wrap the shared list
     * itself for that refresh to show changes.
     */
    BaseAdapter adapter;

    protected abstract String getScreenTitle();

    protected abstract BaseAdapter createAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getScreenTitle());
        }

        listViewItems = findViewById(R.id.listViewItems);
        adapter = createAdapter();
        listViewItems.setAdapter(adapter);
        // This class is the listener, so each subclass's onItemClick decides what a tap does.
        listViewItems.setOnItemClickListener(this);
        // Shown in place of the list whenever the adapter has no rows.
        listViewItems.setEmptyView(findViewById(android.R.id.empty));
    }

    @Override
    public void onResume() {
        super.onResume();

        // The shared list may have changed while this screen was paused.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes this screen and returns to whichever screen opened it.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
