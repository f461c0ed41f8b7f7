/*
 * Shows books as rows with a two-letter badge, a title and a chapter count, and narrows the rows
 * by title. The constructor keeps the caller's list as the full source and copies it into a second
 * list that the rows are read from. `filter` rebuilds that copy from the full list and refreshes
 * the view. Each row's badge colour shows whether the book appears in `ShareVariables.downloadeds`
 * for the shared current version code.
 */
package com.belsania.audiobible.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.models.BookModel;
import com.belsania.audiobible.models.DownloadModel;

import java.util.ArrayList;
import java.util.Locale;

public class BookAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * The rows currently shown: a separate copy, so clearing it in `filter` leaves the caller's
     * list untouched.
     */
    private ArrayList<BookModel> books;
    /**
     * The caller's list, kept by reference; `filter` always rebuilds from it.
     */
    private ArrayList<BookModel> allBooks;

    public BookAdapter(Activity activity, ArrayList<BookModel> books) {
        this.activity = activity;
        this.allBooks = books;
        this.books = new ArrayList<>();
        this.books.addAll(allBooks);
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so a book's id changes after each filter.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A recycled row keeps its looked-up child views in the holder tag, so `findViewById` runs
        // once per inflated row, not once per bind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_book, parent, false);

            holder = new ViewHolder();
            holder.imageBook = convertView.findViewById(R.id.imageBook);
            holder.textBook = convertView.findViewById(R.id.textBook);
            holder.textNumChapters = convertView.findViewById(R.id.textNumChapters);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            BookModel book = books.get(position);

            // A code shorter than two characters throws here; the catch below logs it, and the row
            // keeps whatever title, count and colour the recycled view last had.
            holder.imageBook.setText(book.code.substring(0, 2));

            holder.textBook.setText(book.title);
            holder.textNumChapters.setText(String.format(Locale.getDefault(), "%d chapters", book.numChapters));

            // Look for this book in the current version among the downloaded books
            int downloadedIndex = 0;
            // A linear search stops at the first download with the same book code and the current
            // version; if none matches, the index ends equal to the list size.
            for (downloadedIndex = 0; downloadedIndex < ShareVariables.downloadeds.size(); downloadedIndex++) {
                DownloadModel download = ShareVariables.downloadeds.get(downloadedIndex);
                if (download.bookCode.equals(book.code) && download.versionCode.equals(ShareVariables.versionCode)) {
                    break;
                }
            }

            // An index below the size means a match was found, and each branch sets a colour so a
            // recycled row never keeps the other state.
            if (downloadedIndex < ShareVariables.downloadeds.size()) {
                holder.imageBook.setBackgroundColor(0xFF667788);
            }
            else {
                holder.imageBook.setBackgroundColor(0xFF887766);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    public void filter(String query) {
        // The query and each title are lowercased with the default locale, so matching is a
        // case-insensitive substring test: "gen" keeps "Genesis", and an empty query restores
        // every book.
        query = query.toLowerCase(Locale.getDefault());
        books.clear();
        if (query.length() == 0) {
            books.addAll(allBooks);
        }
        else {
            for (BookModel book : allBooks) {
                if (book.title.toLowerCase(Locale.getDefault()).contains(query))
                    books.add(book);
            }
        }
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView imageBook;
        TextView textBook;
        TextView textNumChapters;
    }
}
