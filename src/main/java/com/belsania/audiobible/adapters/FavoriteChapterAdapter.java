package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.models.FavoriteModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for favourite chapters, a row each with its book and chapter and its version; rows are
 * in the order of the list given, so a position is also the favourite's index.
 */
public class FavoriteChapterAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<FavoriteModel> favorites;

    public FavoriteChapterAdapter(Activity activity, ArrayList<FavoriteModel> favorites) {
        this.activity = activity;
        this.favorites = favorites;
    }

    @Override
    public int getCount() {
        return favorites.size();
    }

    @Override
    public Object getItem(int position) {
        return favorites.get(position);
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
            convertView = inflater.inflate(R.layout.item_favorite, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textVersion = convertView.findViewById(R.id.textVersion);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        FavoriteModel favorite = favorites.get(position);
        holder.textTitle.setText(String.format(Locale.getDefault(), "%s %d", favorite.bookTitle, favorite.chapterIndex));
        holder.textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favorite.versionTitle, favorite.versionAuthor));

        return convertView;
    }

    private class ViewHolder {
        TextView textTitle;
        TextView textVersion;
    }
}
