package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.models.VersionModel;

import java.util.ArrayList;

/**
 * Adapter for the Bible versions, a row each with its title, author and language.
 */
public class VersionAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<VersionModel> versions;

    public VersionAdapter(Activity activity, ArrayList<VersionModel> versions) {
        this.activity = activity;
        this.versions = versions;
    }

    @Override
    public int getCount() {
        return versions.size();
    }

    @Override
    public Object getItem(int position) {
        return versions.get(position);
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
            convertView = inflater.inflate(R.layout.item_version, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textAuthor = convertView.findViewById(R.id.textAuthor);
            holder.textLanguage = convertView.findViewById(R.id.textLanguage);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        VersionModel version = versions.get(position);
        holder.textTitle.setText(version.title);
        holder.textAuthor.setText(version.author);
        holder.textLanguage.setText(version.language);

        return convertView;
    }

    private class ViewHolder {
        TextView textTitle;
        TextView textAuthor;
        TextView textLanguage;
    }
}
