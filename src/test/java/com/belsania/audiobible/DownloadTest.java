/*
 * Runs the download flows against a JDK HttpServer on localhost that records each requested path
 * and serves two kinds of zip. The text-bible zip goes out at once; each audio book zip is held
 * until the test releases a permit on the semaphore, which lets a test look at a download while it
 * is still under way. Downloads run off the main thread, so waitFor polls a condition while
 * pumping the main looper. Audio zips land under the external storage directory, and the tests
 * check that a zip or its .part file exists or is gone. Covered are the storage permission prompt,
 * the queue of downloads, cancelling, a book already on disk at start, and the text zip shown in a
 * WebView.
 */
package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belsania.audiobible.activities.DownloadActivity;
import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.fragments.DownloadingFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Downloads from a local audio host on the port the audio_host setting names. */
public class DownloadTest extends AppTestBase {
    private HttpServer server;
    /**
     * Server threads add paths while the test thread reads them, hence a copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /** Each book zip is sent once the test lets one through. */
    private final Semaphore release = new Semaphore(0);

    @Before
    public void startAudioHost() throws Exception {
        // One chapter file, Ruth 1, holding a single verse, which the last test expects to see
        // displayed.
        byte[] textZip = zip(Map.of("esv/Ruth.1.txt", "{\"verses\": [{\"content\": \"In the days when the judges ruled\"}]}"));
        // A backlog of 0 lets the system choose its default.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body;
            try {
                // Only the text zip path is served at once; every other path counts as an audio
                // book and waits for a permit.
                if (path.equals("/textbibles/esv.zip")) {
                    body = textZip;
                } else {
                    // The handler waits up to ten seconds; the result is not checked, so after the
                    // timeout the zip is sent anyway.
                    release.tryAcquire(10, TimeUnit.SECONDS);
                    // The last path segment with its four-character ".zip" cut off, e.g.
                    // "/esv-mclean/esv-mclean-Ruth.zip" gives "esv-mclean-Ruth", and the entries
                    // become esv-mclean-Ruth.1.mp3 and esv-mclean-Ruth.2.mp3.
                    String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                    body = zip(name + ".1.mp3", name + ".2.mp3");
                }
            } catch (Exception e) {
                // Wraps the checked exceptions of building the zip and of waiting for a permit,
                // which the handler may not throw as they are.
                throw new RuntimeException(e);
            }
            // The exact body length is sent as the content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Storage permission is granted by default; the first test denies it to go through the
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopAudioHost() {
        // Ten permits free any handler still waiting, and stop(0) closes the server without a
        // grace period.
        release.release(10);
        server.stop(0);
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds, and idles the main looper each round so
     * results posted from background threads are handled; the final assert fails the test on
     * timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static File audioZip(String book) {
        return new File(Environment.getExternalStorageDirectory(), "audiobibles/esv-mclean-" + book + ".zip");
    }

    private static ListView tab(DownloadActivity downloads, int list) {
        return downloads.findViewById(list);
    }

    @Test
    public void aDownloadedBookIsListedMarkedAndPlaysWithNoServer() throws Exception {
        // Denied here so that starting a download has to ask for storage.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);

        // on mobile data the user is asked first, then for storage
        pick(playing, R.id.action_download_audio);
        // The positive button confirms downloading on mobile data, after which the screen requests
        // the storage permission.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(playing).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request itself, so the test grants the permission and
        // hands the result to the screen.
        playing.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The request has reached the server, where the handler is now waiting for a permit.
        waitFor(() -> requested.contains("/esv-mclean/esv-mclean-Ruth.zip"));

        drawer(main, R.id.nav_download);
        DownloadActivity downloads = follow(main, DownloadActivity.class);
        ListView downloading = tab(downloads, R.id.listViewDownloading);
        // While the zip is held, the book stays in the downloading list.
        assertEquals(1, downloading.getAdapter().getCount());
        assertEquals("Ruth", ((TextView) row(downloading, 0).findViewById(R.id.textTitle)).getText().toString());

        // One permit lets the Ruth zip through.
        release.release();
        ListView downloaded = tab(downloads, R.id.listViewDownloaded);
        waitFor(() -> downloaded.getAdapter().getCount() == 1);
        assertTrue(audioZip("Ruth").exists());
        assertEquals(0, downloading.getAdapter().getCount());
        // Position 7 is Ruth; its book image gets the colour checked next once its zip is on disk.
        View ruth = row(main.findViewById(R.id.listViewBooks), 7).findViewById(R.id.imageBook);
        assertEquals(0xFF667788, ((ColorDrawable) ruth.getBackground()).getColor());

        // With the server stopped, the chapter can only come from the downloaded zip, so the
        // source is the entry name rather than a HOST URL.
        server.stop(0);
        tapChapter(playing, 2);
        assertEquals(DataSource.toDataSource("esv-mclean-Ruth.2.mp3"), played.get(0));

        download(playing);
        // Asking again for a book on disk only shows this toast.
        assertEquals("This book is already downloaded.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the download menu item and confirms the dialog; permission is already granted in the
     * tests that use this.
     */
    private void download(PlayingActivity playing) {
        pick(playing, R.id.action_download_audio);
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aQueuedOrRunningDownloadIsCancelledAndLeavesNoFile() throws Exception {
        MainActivity main = startApp();
        PlayingActivity ruth = openBook(main, 7);
        download(ruth);
        // A second request for the same book while it is under way only shows a toast.
        download(ruth);
        assertEquals("This book is downloading.", ShadowToast.getTextOfLatestToast());
        // Genesis (position 0) and Exodus (position 1) are queued behind Ruth.
        download(openBook(main, 0));
        download(openBook(main, 1));
        // One request only: downloads run one after another, and Ruth's is held at the server.
        waitFor(() -> requested.size() == 1);

        drawer(main, R.id.nav_download);
        DownloadActivity downloads = follow(main, DownloadActivity.class);
        // the pager may take the downloading tab's view down and make it again
        FragmentManager fragments = downloads.getSupportFragmentManager();
        Fragment downloadingTab = fragments.getFragments().stream().filter(tab -> tab instanceof DownloadingFragment).findFirst().get();
        // Detaching and attaching the tab rebuilds its view, so the list found next is the new
        // one, which must show the same rows.
        fragments.beginTransaction().detach(downloadingTab).commitNow();
        fragments.beginTransaction().attach(downloadingTab).commitNow();
        ListView downloading = tab(downloads, R.id.listViewDownloading);
        // Ruth, under way, then Genesis and Exodus, queued, in that order.
        assertEquals(3, downloading.getAdapter().getCount());
        // Exodus, queued, then Ruth, under way, from their rows
        row(downloading, 2).findViewById(R.id.buttonRemove).performClick();
        row(downloading, 0).findViewById(R.id.buttonRemove).performClick();
        assertEquals(1, downloading.getAdapter().getCount());
        // The held Ruth response is let through; since Ruth was cancelled, nothing of it may stay
        // on disk.
        release.release();

        // Genesis starts, and the cancel button stops it
        View status = downloads.findViewById(R.id.viewDownloadStatus);
        // The status view appears once Genesis, the only book left, starts.
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        downloads.findViewById(R.id.buttonCancelDownload).performClick();
        assertEquals(0, downloading.getAdapter().getCount());
        // Genesis's response is let through after cancelling; the short sleep and idle give the
        // download thread time to finish and post before the files are checked.
        release.release();
        Thread.sleep(300);
        idle();

        // Exodus is never requested, since it was removed while queued.
        assertEquals(List.of("/esv-mclean/esv-mclean-Ruth.zip", "/esv-mclean/esv-mclean-Gen.zip"), requested);
        for (String book : new String[]{"Ruth", "Gen", "Exod"}) {
            assertFalse(audioZip(book).exists());
            assertFalse(new File(audioZip(book).getPath() + ".part").exists());
        }
    }

    @Test
    public void aBookOnDiskIsFoundAtStartAndItsDeletionRemovesTheFile() throws Exception {
        // The zip is on disk before startApp, so it must be found when the app starts.
        audioZip("Ruth").getParentFile().mkdirs();
        java.nio.file.Files.write(audioZip("Ruth").toPath(), zip("esv-mclean-Ruth.1.mp3"));
        MainActivity main = startApp();
        drawer(main, R.id.nav_download);
        DownloadActivity downloads = follow(main, DownloadActivity.class);
        ListView downloaded = tab(downloads, R.id.listViewDownloaded);
        assertEquals(1, downloaded.getAdapter().getCount());

        row(downloaded, 0).findViewById(R.id.buttonRemove).performClick();
        // The positive button confirms the deletion.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, downloaded.getAdapter().getCount());
        assertFalse(audioZip("Ruth").exists());
    }

    @Test
    public void theTextZipIsDownloadedAndShowsTheChaptersVerses() throws Exception {
        MainActivity main = startApp();
        PlayingActivity playing = openBook(main, 7);
        // The text action stays hidden while the text zip is absent.
        assertFalse(menuItem(playing, R.id.action_text).isVisible());

        // The text download has no confirmation dialog.
        pick(playing, R.id.action_download_text);
        File text = new File(Environment.getExternalStorageDirectory(), "textbibles/esv.zip");
        waitFor(text::exists);

        // Opening the book again builds a new menu, which now shows the text action and hides its
        // download.
        PlayingActivity again = openBook(main, 7);
        assertTrue(menuItem(again, R.id.action_text).isVisible());
        assertFalse(menuItem(again, R.id.action_download_text).isVisible());
        pick(again, R.id.action_text);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layoutText).getVisibility());
        // The verse text from the served zip is expected in the HTML the WebView was given.
        String shown = shadowOf((android.webkit.WebView) again.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(shown.contains("In the days when the judges ruled"));
    }
}
