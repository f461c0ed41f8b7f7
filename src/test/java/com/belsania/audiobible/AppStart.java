package com.belsania.audiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belsania.audiobible.models.BookModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric and prints its first screen (not a test: the README's start
 * command runs it alone). The launcher activity comes from the manifest's launcher intent, and the
 * player service is bound for real.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is read from the manifest, so changing it needs no edit here. The
        // call returns null when no activity is declared as launcher, and the next line then
        // throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Runs what the new screen posted to the main thread, such as the player binding, before
        // its views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Launched " + launch.getComponent().flattenToShortString());
        System.out.println(((TextView) main.findViewById(R.id.textVersion)).getText()
                + " - " + ((TextView) main.findViewById(R.id.textAuthor)).getText());
        ListView books = main.findViewById(R.id.listViewBooks);
        // Prints whatever the adapter holds at this moment, one line per book.
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            BookModel book = (BookModel) books.getAdapter().getItem(i);
            System.out.println("  " + book.title + " (" + book.numChapters + " chapters)");
        }
    }
}
