package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.models.BookModel;

import org.junit.Test;

public class BookListTest extends AppTestBase {

    @Test
    public void firstStartListsTheDefaultVersionAndTheSearchNarrowsByTitle() {
        MainActivity main = startApp();

        assertEquals("English Standard Version", ((TextView) main.findViewById(R.id.textVersion)).getText().toString());
        ListView books = main.findViewById(R.id.listViewBooks);
        assertEquals(66, books.getAdapter().getCount());
        assertEquals("Genesis", ((BookModel) books.getAdapter().getItem(0)).title);

        SearchView search = (SearchView) menuItem(main, R.id.action_search).getActionView();
        search.setQuery("john", false);
        assertEquals(4, books.getAdapter().getCount());
        assertEquals("John", ((BookModel) books.getAdapter().getItem(0)).title);
    }
}
