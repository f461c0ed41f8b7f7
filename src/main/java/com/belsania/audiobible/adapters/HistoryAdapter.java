package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.models.HistoryModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for the play history, newest first as the list holds it: book and chapter, version and
 * the time it was last played.
 */
public class HistoryAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HistoryModel> histories;

    public HistoryAdapter(Activity activity, ArrayList<HistoryModel> histories) {
        this.activity = activity;
        this.histories = histories;
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_history, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textVersion = convertView.findViewById(R.id.textVersion);
            holder.textLastPlayingTime = convertView.findViewById(R.id.textLastPlayingTime);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        HistoryModel history = histories.get(position);
        holder.textTitle.setText(String.format(Locale.getDefault(), "%s %d", history.bookTitle, history.chapterIndex));
        holder.textVersion.setText(String.format(Locale.getDefault(), "%s - %s", history.versionTitle, history.versionAuthor));
        holder.textLastPlayingTime.setText(history.lastPlayingTime);

        return convertView;
    }

    private class ViewHolder {
        TextView textTitle;
        TextView textVersion;
        TextView textLastPlayingTime;
    }
}
