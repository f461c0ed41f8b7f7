package com.belsania.audiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.PlayingActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.services.ABService;
import com.belsania.audiobible.services.DownloadService;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the app as a user would, from its launcher activity, with the two services created once
 * per test and handed to every binding. Robolectric stands for the device: its MediaPlayer plays
 * each source for CHAPTER_MS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSpeedMediaPlayer.class)
public abstract class AppTestBase {
    /**
     * Every source lasts this long, so idling a little past CHAPTER_MS ends a chapter and lets the
     * app go on to the next one.
     */
    protected static final int CHAPTER_MS = 60000;

    protected Application app;
    protected ABService abService;
    protected DownloadService downloadService;
    /** The data sources the player was given, in order; a file descriptor stands as its file's text. */
    protected final List<DataSource> played = new ArrayList<>();
    /**
     * Holds the latest player created, set by the create listener. Tests read its playing position
     * from here.
     */
    protected MediaPlayer player;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app keeps its state in statics, which live on from one test to the next here.
        for (List<?> list : List.of(ShareVariables.versions, ShareVariables.favorites, ShareVariables.bookmarks,
                ShareVariables.histories, ShareVariables.schedules, ShareVariables.downloadings, ShareVariables.downloadeds)) {
            list.clear();
        }
        // EventBus keeps its default bus in a private static. Clearing it gives each test a new
        // bus, so screens from an earlier test get no events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);

        // A chapter played from a downloaded zip is recorded as the entry's text.
        // zip("esv-mclean-Ruth.2.mp3") therefore plays back as the DataSource of that name, with
        // no URL. The offset is ignored.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Background work runs at once, so each step of a test sees its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Records every source in the order given. Each one reports CHAPTER_MS as its length and a
        // preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(CHAPTER_MS, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // The services must exist before their binders are registered. Each onBind runs once, and
        // every binding then shares that one instance with the test.
        abService = Robolectric.buildService(ABService.class).create().get();
        downloadService = Robolectric.buildService(DownloadService.class).create().get();
        Intent player = new Intent(app, ABService.class);
        Intent downloader = new Intent(app, DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(), abService.onBind(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(downloader, downloader.getComponent(), downloadService.onBind(downloader));
        // as on a device, unbinding tells the screen nothing
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    protected MainActivity startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return startApp(launch);
    }

    protected MainActivity startApp(Intent launch) {
        // setup() takes the screen through create, start and resume. The idle that follows
        // delivers the service connections.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller.get();
    }

    /**
     * Runs only what is due now. Delayed posts, such as the player's timer, wait for idleFor.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread, where the player's clock runs. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A zip whose entries hold the given texts. */
    protected static byte[] zip(Map<String, String> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A zip whose entries hold their own names as text. */
    protected static byte[] zip(String... names) throws IOException {
        // LinkedHashMap keeps the names in the order given, so the zip lists them that way. A
        // repeated name is written once.
        Map<String, String> entries = new LinkedHashMap<>();
        for (String name : names) {
            entries.put(name, name);
        }
        return zip(entries);
    }

    /** Opens the screen that the given one started, as the system would. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        // Each call takes one started intent off the queue, so screens must be followed in the
        // order they were started. It fails when the next one is a different screen.
        T activity = launch(from, screen).setup().get();
        idle();
        return activity;
    }

    /** The controller of the screen that the given one started, before the screen is created. */
    protected <T extends Activity> ActivityController<T> launch(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(new ComponentName(app, screen), intent.getComponent());
        return Robolectric.buildActivity(screen, intent);
    }

    /** Hands the intents started for the player service to it, as the system would. */
    protected void deliverStartedServices() {
        Intent intent;
        // Each started intent is taken once. Intents for any other service are dropped, and the
        // player gets start id 1 every time.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ABService.class.getName().equals(intent.getComponent().getClassName())) {
                abService.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    /** Taps the list row at the given position of what it shows. */
    protected static void tapRow(ListView list, int position) {
        // Gives the list a size before the click. The height leaves room for every row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        // Positions count in what the adapter shows now, after any search.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Picks an item of the main screen's drawer. */
    protected static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Opens the book at the given position of the book list. */
    protected PlayingActivity openBook(MainActivity main, int position) {
        tapRow(main.findViewById(R.id.listViewBooks), position);
        return follow(main, PlayingActivity.class);
    }

    /** Taps a chapter in the playing screen's chapter list. */
    protected static void tapChapter(PlayingActivity playing, int chapter) {
        // Chapters count from 1 and rows from 0, so chapter 3 is row 2.
        tapRow(playing.findViewById(R.id.listViewChapters), chapter - 1);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks a row of the open dialog's list. */
    protected static void chooseInDialog(int which) {
        // Passes no view and uses the position as the id, so the dialog's listener must work from
        // the position alone.
        latestDialog().getListView().performItemClick(null, which, which);
        idle();
    }

    protected static void pressDialogButton(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** An item of the screen's toolbar menu. */
    protected static MenuItem menuItem(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Picks an item of the screen's toolbar menu. */
    protected static void pick(Activity activity, int id) {
        // Calls the handler directly, so an item that is hidden is still handled.
        activity.onOptionsItemSelected(menuItem(activity, id));
        idle();
    }

    /** The row view the list's adapter makes for a position. */
    protected static View row(ListView list, int position) {
        // Makes a new row each call, not the one on screen. Its buttons act through the adapter's
        // listeners.
        return list.getAdapter().getView(position, null, list);
    }
}
