package com.belsania.audiobible.services;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.belsania.audiobible.DownloadInterface;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.events.DownloadCompleteEvent;
import com.belsania.audiobible.events.DownloadStartEvent;
import com.belsania.audiobible.models.DownloadModel;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

/**
 * Downloads audio book zips and text bible zips from the audio host, one at a time, into the
 * audiobibles and textbibles folders of external storage where the player and the text reader
 * look for them. Audio books are named "<version>-<book>"; the queue of those names is handed to
 * ShareVariables.updateDownloadingZipAudioBooks, and the start and end of each are posted on the
 * main thread, since their subscribers touch views.
 */
public class DownloadService extends Service {

    private final EventBus bus = EventBus.getDefault();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so downloads run one after another and currentAudioBook names at most one
     * book.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Audio books queued or downloading, in order, and text zips likewise
    private final List<String> audioQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Each name is checked with contains before it is added, so a name is queued once.
     */
    private final List<String> textQueue = Collections.synchronizedList(new ArrayList<>());

    // The audio book being downloaded, and whether it was cancelled
    private volatile String currentAudioBook;
    /**
     * volatile because it is written on the caller's thread and read by the download thread inside
     * its read loop.
     */
    private volatile boolean isCancelled;

    private final DownloadInterface.Stub mBinder = new DownloadInterface.Stub() {
        @Override
        public void downloadAudioBook(String versionCode, String bookCode) {
            // For example, version v and book b give "v-b". The same name keys the queue, the file
            // name and DownloadCompleteEvent.
            String name = versionCode + "-" + bookCode;
            if (audioQueue.contains(name)) return;

            audioQueue.add(name);
            // The name is queued before the task is submitted, so fetchAudioBook finds it unless
            // it was cancelled in between.
            executor.execute(() -> fetchAudioBook(name, versionCode));
        }

        @Override
        public boolean isDownloadingAudioBook(String versionCode, String bookCode) {
            return audioQueue.contains(versionCode + "-" + bookCode);
        }

        @Override
        public void cancelDownload(String versionCode, String bookCode) {
            String name = versionCode + "-" + bookCode;
            // A queued book is skipped when its turn comes; the one under way stops at its next read.
            audioQueue.remove(name);
            if (name.equals(currentAudioBook)) {
                isCancelled = true;
            }
            // A copy is handed on rather than the synchronized list, so later queue changes don't
            // reach the receiver.
            ShareVariables.updateDownloadingZipAudioBooks(new ArrayList<>(audioQueue));
        }

        @Override
        public void downloadTextBook(String versionCode) {
            // Text zips are queued by zip name, so versions sharing one zip download it once.
            String name = textZipName(versionCode);
            if (textQueue.contains(name)) return;

            textQueue.add(name);
            executor.execute(() -> {
                String folder = Environment.getExternalStorageDirectory() + "/textbibles/";
                fetch(audioHost() + "textbibles/" + name, new File(folder + name));
                // Removed whether the fetch succeeded or failed. No event reports a text zip's
                // result.
                textQueue.remove(name);
            });
        }

        @Override
        public boolean isDownloadingTextBook(String versionCode) {
            return textQueue.contains(textZipName(versionCode));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Stops an audio read under way. shutdownNow also interrupts the thread and drops the
        // tasks still queued.
        isCancelled = true;
        executor.shutdownNow();
        super.onDestroy();
    }

    // The text zip a version reads, named as PlayingActivity names it
    private static String textZipName(String versionCode) {
        // Versions starting with "kjv-" or "niv-" read their own zip. Every other version reads
        // esv.zip.
        if (versionCode.startsWith("kjv-")) return "kjv.zip";
        if (versionCode.startsWith("niv-")) return "niv.zip";
        return "esv.zip";
    }

    private static String audioHost() {
        // Read from Remote Config on every download. Paths are appended to it directly, so the
        // value must end with a slash.
        return FirebaseRemoteConfig.getInstance().getString("audio_host");
    }

    /**
     * Runs on the download thread, for one queued audio book: <audio_host><version>/<name>.zip.
     */
    private void fetchAudioBook(String name, String versionCode) {
        // Cancelled while it waited in the queue
        if (!audioQueue.contains(name)) return;

        // Both are reset for each new book, so a cancel of the previous book doesn't carry over.
        currentAudioBook = name;
        isCancelled = false;
        // Copied now, because the posted code runs later on the main thread when the queue may
        // have changed.
        List<String> queued = new ArrayList<>(audioQueue);
        mainHandler.post(() -> {
            ShareVariables.updateDownloadingZipAudioBooks(queued);
            // Only a book also listed in ShareVariables.downloadings gets a start event.
            for (DownloadModel model : ShareVariables.downloadings) {
                if (name.equals(model.versionCode + "-" + model.bookCode)) {
                    bus.post(new DownloadStartEvent(model));
                    break;
                }
            }
        });

        String folder = Environment.getExternalStorageDirectory() + "/audiobibles/";
        // For example, version v and book b fetch <audio_host>v/v-b.zip into audiobibles/v-b.zip.
        boolean done = fetch(audioHost() + versionCode + "/" + name + ".zip", new File(folder + name + ".zip"));

        // Dequeued whether the fetch succeeded, failed or was cancelled, so a later request can
        // try again.
        audioQueue.remove(name);
        currentAudioBook = null;
        List<String> left = new ArrayList<>(audioQueue);
        mainHandler.post(() -> {
            // The completion goes first, so that its subscribers still find the book among the
            // downloads in progress.
            if (done) {
                bus.post(new DownloadCompleteEvent(name));
            }
            ShareVariables.updateDownloadingZipAudioBooks(left);
        });
    }

    /**
     * Writes the URL's body to a partial file beside the target and renames it once complete, so a
     * cancelled or failed download leaves no file behind.
     */
    private boolean fetch(String url, File target) {
        // For example, ".../v-b.zip" is first written as ".../v-b.zip.part".
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // Creates the folder on first use.
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only 200 counts. Any other status ends the download with nothing written to the
            // target.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    // Only an audio book's download is cancelled; a text zip runs to its end.
                    if (isCancelled && currentAudioBook != null) {
                        throw new Exception("Cancelled " + url);
                    }
                    out.write(buffer, 0, len);
                }
            }
            // The target appears only once the body is complete. A failed rename counts as a
            // failed download.
            if (!partial.renameTo(target)) {
                throw new Exception("Cannot write " + target);
            }
            return true;
        } catch (Exception e) {
            // Every failure, cancellation included, is only logged, and the method returns false.
            Log.v("TAG", "Download failed: " + e.getMessage());
            // Removes any partial bytes. The target is never touched here.
            partial.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
