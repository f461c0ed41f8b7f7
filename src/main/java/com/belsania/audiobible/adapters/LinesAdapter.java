package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.audiobible.R;

import java.util.ArrayList;

/**
 * Adapter over a list given by the caller, showing each item in its order as a title and two more
 * lines of text; each subclass says which lines an item shows.
 */
public abstract class LinesAdapter<T> extends BaseAdapter {
    private Activity activity;
    /**
     * Held as given, so changes the caller makes show once notifyDataSetChanged is called.
     */
    private ArrayList<T> items;

    public LinesAdapter(Activity activity, ArrayList<T> items) {
        this.activity = activity;
        this.items = items;
    }

    /** The title, subtitle and detail lines of an item. */
    protected abstract String[] getLines(T item);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id names a different item once the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the text of its earlier item, so all three lines are rewritten
        // below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_lines, parent, false);
        }

        // getLines must return at least three entries. A shorter array throws here.
        String[] lines = getLines(items.get(position));
        ((TextView) convertView.findViewById(R.id.textTitle)).setText(lines[0]);
        ((TextView) convertView.findViewById(R.id.textSubtitle)).setText(lines[1]);
        ((TextView) convertView.findViewById(R.id.textDetail)).setText(lines[2]);

        return convertView;
    }
}
