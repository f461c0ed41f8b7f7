/*
 * Lists saved playback bookmarks, each row showing the book title with chapter number, the version
 * title and author, and the position reached as minutes and seconds. Rows are read from the list
 * given to the constructor, kept by reference. The remove button deletes from the shared bookmark
 * list by row position, saves it through `ShareVariables.saveBookmarks`, and refreshes the rows.
 */
package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.models.BookmarkModel;

import java.util.ArrayList;
import java.util.Locale;

public class BookmarkAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference, not copied, so changes to the same list made elsewhere appear after
     * `notifyDataSetChanged`.
     */
    private ArrayList<BookmarkModel> bookmarks;

    public BookmarkAdapter(Activity activity, ArrayList<BookmarkModel> bookmarks) {
        this.activity = activity;
        this.bookmarks = bookmarks;
    }

    @Override
    public int getCount() {
        return bookmarks.size();
    }

    @Override
    public Object getItem(int position) {
        return bookmarks.get(position);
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
            convertView = inflater.inflate(R.layout.item_bookmark, parent, false);

            holder = new ViewHolder();
            holder.textTitle = convertView.findViewById(R.id.textTitle);
            holder.textVersion = convertView.findViewById(R.id.textVersion);
            holder.textPlayedTime = convertView.findViewById(R.id.textPlayedTime);
            holder.buttonRemove = convertView.findViewById(R.id.buttonRemove);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            BookmarkModel bookmark = bookmarks.get(position);

            holder.textTitle.setText(String.format(Locale.getDefault(), "%s %d", bookmark.bookTitle, bookmark.chapterIndex));
            holder.textVersion.setText(String.format(Locale.getDefault(), "%s - %s", bookmark.versionTitle, bookmark.versionAuthor));

            // `playedSeconds` is treated as milliseconds here: 125000 gives 125 seconds, that is 2
            // minutes and 5, shown as "at 02:05". Minutes are not capped at 59, so 3725000 shows
            // "at 62:05".
            int totalSeconds = bookmark.playedSeconds / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            holder.textPlayedTime.setText(String.format(Locale.getDefault(), "at %02d:%02d", minutes, seconds));

            // A new listener is attached on every bind, so a recycled row removes the position it
            // currently displays.
            holder.buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by index from the shared list and saves before refreshing, so the
                    // stored bookmarks match what the list then shows.
                    ShareVariables.bookmarks.remove(position);
                    ShareVariables.saveBookmarks(activity);
                    notifyDataSetChanged();
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    private class ViewHolder {
        TextView textTitle;
        TextView textVersion;
        TextView textPlayedTime;
        ImageButton buttonRemove;
    }
}
