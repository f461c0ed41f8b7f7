/*
 * Runs the playback screen for one book of one audio version. It works out the version, book and
 * chapter from saved state, launch extras or the values in ShareVariables, then lists that book's
 * chapters with favourite marks. It binds to the playing service (ABInterface) and the download
 * service (DownloadInterface), and user actions go to the playing service over its binder. The
 * service reports back through EventBus events (MPEvent, MPNextEvent, MPPrevEvent), which update
 * the seek bar, buttons, chapter label, history and list. A background task reads the current
 * chapter's text from a zip on external storage and renders it in the web view.
 */
package com.belsania.audiobible.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belsania.audiobible.ABInterface;
import com.belsania.audiobible.DownloadInterface;
import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.adapters.ChapterAdapter;
import com.belsania.audiobible.events.MPEvent;
import com.belsania.audiobible.events.MPNextEvent;
import com.belsania.audiobible.events.MPPrevEvent;
import com.belsania.audiobible.models.BookmarkModel;
import com.belsania.audiobible.models.ChapterModel;
import com.belsania.audiobible.models.DownloadModel;
import com.belsania.audiobible.models.FavoriteModel;
import com.belsania.audiobible.models.HistoryModel;
import com.belsania.audiobible.models.VersionModel;
import com.belsania.audiobible.receivers.StopAlarmReceiver;
import com.belsania.audiobible.services.ABService;
import com.belsania.audiobible.services.DownloadService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main playing activity
 */
public class PlayingActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code used by all three storage permission requests. onRequestPermissionsResult
     * matches on it, and isRequestingAudio tells it which download to resume.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;

    // Event bus
    private final EventBus bus = EventBus.getDefault();

    /**
     * versionCode and selectedBookCode key the favourites, history, bookmarks and download file
     * names. jsonVersion is the version's JSON kept as text and handed to the service by
     * setVersionData. All of these are written in onSaveInstanceState and read back in onCreate.
     */
    public String versionCode, versionTitle, versionAuthor, jsonVersion, selectedBookCode, selectedBookTitle;
    /**
     * selectedChapterIndex is one-based, like ChapterModel numbers, history and favourite records
     * and text entry names. selectedBookNumChapters decides how many rows the chapter list gets.
     */
    int selectedBookNumChapters, selectedChapterIndex;

    ListView listViewChapters;
    TextView textChapter, textPlaying, textDuration;
    ImageButton buttonPlay;
    ProgressBar progressBar;
    WebView webView;
    SeekBar seekBar;
    RelativeLayout layoutText;
    AdView mAdView;

    /**
     * isRequestingAudio marks which download asked for storage permission. isShowingChapters
     * tracks whether the list or the text panel is visible. isSeekBarTouching keeps the timer from
     * moving the thumb while the user drags it.
     */
    boolean isRequestingAudio, isShowingChapters, isSeekBarTouching;

    /**
     * Set only from the SHOULD_PLAY launch extra. It tells onServiceConnected to start the chapter
     * at once rather than only hand the service the selection.
     */
    boolean shouldPlay;
    /**
     * A pending resume point from the launch extras. It is applied on the first playing event and
     * then cleared, so later plays of any chapter start normally.
     */
    boolean hasBookmarked = false;
    int bookmarkedPosition = 0;

    /**
     * The chapter list is rebuilt in place, and filter is then called with an empty query after
     * each rebuild.
     */
    ChapterAdapter adapter;
    ArrayList<ChapterModel> chapters;

    // The player service
    ABInterface abInterface;
    /**
     * Stays null until the download service binds. Both download methods check it and silently do
     * nothing while it is null.
     */
    DownloadInterface downloadInterface;
    /**
     * Both modes are one-based choices, and the dialogs check item mode minus one. The defaults 1
     * and 3 stand until onServiceConnected reads the service's values. selectedPlayingMode and
     * selectedSpeedMode hold a dialog's pending choice until OK is pressed.
     */
    int playMode = 1, speedMode = 3, selectedPlayingMode, selectedSpeedMode;

    // The timer for seek bar
    Handler timerHandler = new Handler();
    /**
     * Runs every second while playback is active: posted at once on the playing status or when
     * binding to a service that is already playing, and removed on any other status. It
     * reschedules itself only at the end of the try block, so if the service throws (for example
     * abInterface is null after a disconnect) the loop stops until the next playing event
     * restarts it.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {

            try {
                if (!isSeekBarTouching) {
                    // Both values are read on each tick, because the duration changes when the
                    // service moves to another chapter. The max check below picks that up.
                    int duration = abInterface.getDuration();
                    int position = abInterface.getCurrentPosition();

                    // If seek bar max not yet initizlied
                    if (seekBar.getMax() != duration) {
                        seekBar.setMax(duration);
                    }

                    seekBar.setProgress(position);
                    // Milliseconds become minutes and seconds. For example, 125000 ms gives
                    // 125000/60000 = 2 and 125000/1000 % 60 = 5, shown as 02:05. Minutes are not
                    // wrapped at the hour, so 3900000 ms shows as 65:00.
                    textPlaying.setText(String.format(Locale.getDefault(), "%02d:%02d", (position / 60000), (position / 1000 % 60)));
                    textDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", (duration / 60000), (duration / 1000 % 60)));
                }

                timerHandler.postDelayed(this, 1000);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Loaded in onCreate when ads are not removed. It stays null until a load succeeds and is set
     * back to null when a load fails. onStop shows it only while it is set.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing);

        // Init toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Check if should start playing
        shouldPlay = false;
        // The NOW_PLAYING extra loads the selection from the extras just as SHOULD_PLAY does, but
        // leaves starting playback to the user.
        boolean shouldDisplay = false;

        // Read intent extras. A screen made again (turned, say) restores its state below and does
        // not start the chapter or the bookmark seek a second time.
        if(savedInstanceState == null && getIntent().getExtras() != null){
            shouldPlay = getIntent().getExtras().getBoolean("SHOULD_PLAY", false);
            shouldDisplay = getIntent().getExtras().getBoolean("NOW_PLAYING", false);

            hasBookmarked = getIntent().getExtras().getBoolean("HAS_BOOKMARK", false);
            // The resume point is passed unchanged to setCurrentPosition once the first playing
            // event arrives.
            bookmarkedPosition = getIntent().getExtras().getInt("PLAYED_SECONDS", 0);
        }

        // Check for savedInstanceState
        if(savedInstanceState != null){
            // A restored screen takes every field from the bundle and skips readDatabase, since
            // jsonVersion and the book data were saved along with the rest.
            versionTitle = savedInstanceState.getString("versionTitle");
            versionAuthor = savedInstanceState.getString("versionAuthor");

            versionCode = savedInstanceState.getString("versionCode");
            jsonVersion = savedInstanceState.getString("jsonVersion");

            selectedBookCode = savedInstanceState.getString("selectedBookCode");
            selectedBookTitle = savedInstanceState.getString("selectedBookTitle");
            selectedBookNumChapters = savedInstanceState.getInt("selectedBookNumChapters");

            selectedChapterIndex = savedInstanceState.getInt("selectedChapterIndex");
        }
        else if(shouldPlay && getIntent().getExtras() != null){
            versionCode = getIntent().getExtras().getString("VERSION_CODE");
            selectedBookCode = getIntent().getExtras().getString("BOOK_CODE");
            // CHAPTER_INDEX defaults to 1, the first chapter, when the extra is absent.
            selectedChapterIndex = getIntent().getExtras().getInt("CHAPTER_INDEX", 1);

            // Read the necessary data from database
            readDatabase();
        }
        else if(shouldDisplay && getIntent().getExtras() != null){
            // This is the same lookup as the play branch. The two branches differ only in
            // shouldPlay, which decides in onServiceConnected whether playback starts.
            versionCode = getIntent().getExtras().getString("VERSION_CODE");
            selectedBookCode = getIntent().getExtras().getString("BOOK_CODE");
            selectedChapterIndex = getIntent().getExtras().getInt("CHAPTER_INDEX", 1);

            // Read the necessary data from database
            readDatabase();
        }
        else{
            // Without extras, the selection made on earlier screens is read from ShareVariables
            // and the first chapter is selected.
            versionTitle = ShareVariables.versionTitle;
            versionAuthor = ShareVariables.versionAuthor;

            versionCode = ShareVariables.versionCode;
            jsonVersion = ShareVariables.jsonVersion;

            selectedBookCode = ShareVariables.selectedBookCode;
            selectedBookTitle = ShareVariables.selectedBookTitle;
            selectedBookNumChapters = ShareVariables.selectedBookNumChapters;

            selectedChapterIndex = 1;
        }

        // Enable back button
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(selectedBookTitle);
        }

        layoutText = findViewById(R.id.layoutText);
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        // Safe to start here even though the list and seek bar are not set up yet. The task
        // touches only progressBar and webView, found just above, and reads the version, book and
        // chapter fields, which are already assigned.
        new GetContentTask().execute();

        // Find views
        listViewChapters = findViewById(R.id.listViewChapters);

        // Init chapter list
        chapters = new ArrayList<>();

        // Init adapter
        adapter = new ChapterAdapter(this, chapters);
        listViewChapters.setAdapter(adapter);
        listViewChapters.setOnItemClickListener(this);

        // Prepare data with favorites
        for(int i = 0; i < selectedBookNumChapters; i++){
            // A favourite matches on version code, book code and one-based chapter. For a book of
            // n chapters and f favourites, this makes n times f comparisons.
            boolean isFavorite = false;

            // Check for favorite
            for(int j = 0; j < ShareVariables.favorites.size(); j++){
                FavoriteModel favoriteModel = ShareVariables.favorites.get(j);

                if(versionCode.equals(favoriteModel.versionCode) && selectedBookCode.equals(favoriteModel.bookCode) && favoriteModel.chapterIndex == (i + 1)){
                    isFavorite = true;
                    break;
                }
            }

            // Chapters are numbered from 1, so list index i holds chapter i + 1.
            chapters.add(new ChapterModel(i + 1, isFavorite));
        }

        // Reload data
        adapter.notifyDataSetChanged();
        // The search view's onQueryTextChange passes its text to this same filter, so an empty
        // query here starts from the unsearched list.
        adapter.filter("");

        textChapter = findViewById(R.id.textChapter);

        buttonPlay = findViewById(R.id.buttonPlay);
        textPlaying = findViewById(R.id.textPlaying);
        textDuration = findViewById(R.id.textDuration);

        // Set listeners
        findViewById(R.id.buttonPrev).setOnClickListener(this);
        findViewById(R.id.buttonPlay).setOnClickListener(this);
        findViewById(R.id.buttonNext).setOnClickListener(this);

        // Set timer listener
        findViewById(R.id.buttonOffTimer).setOnClickListener(this);

        // Set playing mode listener
        findViewById(R.id.buttonMode).setOnClickListener(this);

        // Set speed listener
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The speed button is shown only from API 23 (M) up. Below that it stays invisible and
            // gets no listener, so speed cannot be changed there.
            findViewById(R.id.buttonSpeedMode).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonSpeedMode).setOnClickListener(this);
        }
        else{
            findViewById(R.id.buttonSpeedMode).setVisibility(View.INVISIBLE);
        }

        // Init seek bar
        seekBar = findViewById(R.id.seekBar);
        // While dragging, only the elapsed label follows the thumb. The service is told the new
        // position once, on release, and isSeekBarTouching keeps the timer from resetting the
        // thumb during the drag.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textPlaying.setText(String.format(Locale.getDefault(), "%02d:%02d", (progress / 60000), (progress / 1000 % 60)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarTouching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarTouching = false;

                try{
                    // Progress is on the same scale as getDuration and getCurrentPosition, because
                    // the timer sets the bar's max and progress from them.
                    abInterface.setCurrentPosition(seekBar.getProgress());
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Bind the playing service
        Intent intent = new Intent(this, ABService.class);
        // Binding gives the binder used for calls. Starting the service as well keeps it running
        // as a started service after onDestroy unbinds it.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        startService(intent);

        // Bind the downloading service
        Intent intentDownload = new Intent(this, DownloadService.class);
        // Same bind-and-start pairing as the player, so downloads are not tied to this screen's
        // lifetime.
        bindService(intentDownload, mConnectionDownload, Context.BIND_AUTO_CREATE);
        startService(intentDownload);

        // Init ad
        SharedPreferences prefs = getSharedPreferences("AB_PREFERENCES", Context.MODE_PRIVATE);

        mAdView = findViewById(R.id.adView);
        // HAS_REMOVE_ADS in AB_PREFERENCES switches off the banner, the interstitial load and the
        // ad check in onStop.
        boolean hasRemoveAds = prefs.getBoolean("HAS_REMOVE_ADS", false);

        if(!hasRemoveAds){
            AdRequest adRequest = new AdRequest.Builder().build();
            // The banner becomes visible only after an ad loads. A failed load leaves it at the
            // visibility the layout gives it.
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                }

                @Override
                public void onAdLoaded() {
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
            mAdView.loadAd(adRequest);
        }
        else{
            mAdView.setVisibility(View.GONE);
        }

        // Set flag to show chapters
        isShowingChapters = true;

        // Register to event bus
        bus.register(this);

        // The interstitial is loaded once per creation of the screen and kept for onStop to show.
        if(!hasRemoveAds){
            AdRequest adRequest = new AdRequest.Builder().build();

            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
        }
    }

    @Override
    protected void onStop() {
        // On leaving the screen, an interstitial is shown only if the remote switch showing_ad is
        // true, ads are not removed, an ad has loaded, and a random draw in [0, 1) falls below
        // threshold. With threshold 0.25, about one stop in four passes the draw. A threshold of 0
        // never passes, and 1 or more always passes.
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        boolean isShowingAd = firebaseRemoteConfig.getBoolean("showing_ad");
        double threshold = firebaseRemoteConfig.getDouble("threshold");

        Log.v("TAG", "showing_ad: " + isShowingAd);
        Log.v("TAG", "threshold: " + threshold);

        Random random = new Random();

        SharedPreferences prefs = getSharedPreferences("AB_PREFERENCES", Context.MODE_PRIVATE);
        boolean hasRemoveAds = prefs.getBoolean("HAS_REMOVE_ADS", false);

        if(!hasRemoveAds && isShowingAd){
            if(random.nextDouble() < threshold) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(this);
                }
            }
        }

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves exactly the fields onCreate restores. The resume point and launch flags are not
        // saved, since onCreate ignores the extras whenever a bundle exists.
        savedInstanceState.putString("versionTitle", versionTitle);
        savedInstanceState.putString("versionAuthor", versionAuthor);

        savedInstanceState.putString("versionCode", versionCode);
        savedInstanceState.putString("jsonVersion", jsonVersion);

        savedInstanceState.putString("selectedBookCode", selectedBookCode);
        savedInstanceState.putString("selectedBookTitle", selectedBookTitle);
        savedInstanceState.putInt("selectedBookNumChapters", selectedBookNumChapters);

        savedInstanceState.putInt("selectedChapterIndex", selectedChapterIndex);

        // Call super last
        super.onSaveInstanceState(savedInstanceState);
    }

    // Read necessary data before proceeding
    private void readDatabase(){
        // Finds the entry in ShareVariables.versions whose code equals versionCode and copies its
        // title, author and JSON. books, book_codes and book_num_chapters are parallel arrays. If
        // book_codes[2] equals selectedBookCode, the title is books[2] and the count is
        // book_num_chapters[2]. With no match, the fields keep their previous values. A missing
        // key ends the lookup in the catch block.
        try{
            for(int i = 0; i < ShareVariables.versions.size(); i++){
                VersionModel versionModel = ShareVariables.versions.get(i);

                if(versionModel.code.equals(versionCode)){
                    versionTitle = versionModel.title;
                    versionAuthor = versionModel.author;

                    // Kept as a string so it can go into the saved-state bundle and across the
                    // binder to setVersionData.
                    jsonVersion = versionModel.jVersion.toString();

                    JSONArray jBooks = versionModel.jVersion.getJSONArray("books");
                    JSONArray jBookCodes = versionModel.jVersion.getJSONArray("book_codes");
                    JSONArray jBookNumChapters = versionModel.jVersion.getJSONArray("book_num_chapters");

                    for(int j = 0; j < jBookCodes.length(); j++){
                        if(jBookCodes.getString(j).equals(selectedBookCode)){
                            selectedBookNumChapters = jBookNumChapters.getInt(j);
                            selectedBookTitle = jBooks.getString(j);
                            break;
                        }
                    }

                    // Stops at the first matching version, just as the book loop above stops at
                    // the first matching code.
                    break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Unbind service
        unbindService(mConnection);
        unbindService(mConnectionDownload);

        // The seek-bar timer would otherwise go on posting itself for the gone screen
        timerHandler.removeCallbacks(timerRunnable);
        mAdView.destroy();

        // Un-register event bus
        bus.unregister(this);

        super.onDestroy();
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread. The whole body sits in
     * a try, so a failure in the views or in history saving stays inside the handler.
     */
    @Subscribe
    public void onEvent(MPEvent event){
        try {
            // An error means playback failed. The user is told, the indeterminate spinner is
            // cleared, and the play and timer state is left unchanged.
            if (event.getStatus() == MPEvent.MP_STATUS_ERROR) {
                ToastCompat.makeText(this, "The media cannot be played at this time. Please try again later.", Toast.LENGTH_LONG).show();
                seekBar.setIndeterminate(false);
                return;
            }

            // Loading shows the bar as indeterminate; any other status clears it.
            seekBar.setIndeterminate(event.getStatus() == MPEvent.MP_STATUS_LOADING);

            // The playing status: apply any pending bookmark seek, start the seek-bar
            // timer and record history. Every other status stops the timer and shows the play
            // icon.
            if (event.getStatus() == MPEvent.MP_STATUS_PLAYING) {

                try {
                    if (hasBookmarked) {
                        // The seek is made here, once the service reports playing, rather than
                        // when the chapter is started. hasBookmarked is cleared only if the call
                        // does not throw.
                        abInterface.setCurrentPosition(bookmarkedPosition);
                        hasBookmarked = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A delay of 0 runs the first tick right away, and the runnable then repeats every
                // second.
                timerHandler.postDelayed(timerRunnable, 0);
                buttonPlay.setImageResource(R.drawable.mp_pause);

                // A fixed US locale keeps the stored timestamp in ASCII digits and this exact
                // pattern whatever the device language is.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String date = sdf.format(new Date());

                // Remove from histories if existed
                int position = ShareVariables.histories.size();

                // size() serves as a not-found marker, and any match lowers it. For example, with
                // 10 entries and a match at index 4, that entry is removed below and the new one
                // goes in at index 0, so each chapter appears once.
                for (int i = 0; i < ShareVariables.histories.size(); i++) {
                    HistoryModel historyModel = ShareVariables.histories.get(i);

                    if (historyModel.versionCode.equals(versionCode) && historyModel.bookCode.equals(selectedBookCode) && historyModel.chapterIndex == selectedChapterIndex) {
                        position = i;
                        break;
                    }
                }

                if (position < ShareVariables.histories.size()) {
                    ShareVariables.histories.remove(position);
                }

                // Save to histories
                HistoryModel historyModel = new HistoryModel(versionTitle, versionAuthor, versionCode, selectedBookCode, selectedBookTitle, selectedChapterIndex, date);
                // Newest first, so the history reads most recent at the top.
                ShareVariables.histories.add(0, historyModel);

                // Cap of 50. Adding to a full list gives 51 entries, and the oldest, last one is
                // dropped. A chapter moved up from inside the list never exceeds the cap, because
                // it was removed first.
                if (ShareVariables.histories.size() > 50) {
                    ShareVariables.histories.remove(ShareVariables.histories.size() - 1);
                }

                // Saved on every playing event, including a resume after pause, which also moves
                // the chapter to the top.
                ShareVariables.saveHistories(this);

            } else {

                // Paused, loading, stopped or any other status stops the ticks, so the bar and
                // labels freeze at their last values.
                timerHandler.removeCallbacks(timerRunnable);
                buttonPlay.setImageResource(R.drawable.mp_play);
            }

            // Stopped resets the bar to the start. It also falls into the non-playing branch, so
            // the timer is stopped as well.
            if (event.getStatus() == MPEvent.MP_STATUS_STOPPED) {
                seekBar.setProgress(0);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(MPNextEvent event){
        // The label comes from the event, so it names what the service is playing even when that
        // book differs from the one listed.
        textChapter.setText(String.format(Locale.getDefault(), "%s %d", event.getBookTitle(), event.getChapterIndex()));

        // Check if the book has changed
        boolean bookChanged = !(selectedBookCode.equals(event.getBookCode()));

        // Set selected chapter
        selectedBookTitle = event.getBookTitle();
        // The old code is compared above before it is overwritten here. The event carries no
        // version, so versionCode stays as it was.
        selectedBookCode = event.getBookCode();
        selectedChapterIndex = event.getChapterIndex();
        // The chapter count comes from the event, so the list below is built without a database
        // lookup.
        selectedBookNumChapters = event.getNumChapters();

        // Reload chapter list when the book has changed
        if(bookChanged) {

            if(getSupportActionBar() != null){
                getSupportActionBar().setTitle(selectedBookTitle);
            }

            // The same list object passed to the adapter's constructor is cleared and refilled
            // rather than replaced.
            chapters.clear();

            // Prepare data with favorites
            for(int i = 0; i < selectedBookNumChapters; i++){
                boolean isFavorite = false;

                // Check for favorite
                for(int j = 0; j < ShareVariables.favorites.size(); j++){
                    FavoriteModel favoriteModel = ShareVariables.favorites.get(j);

                    if(versionCode.equals(favoriteModel.versionCode) && selectedBookCode.equals(favoriteModel.bookCode) && favoriteModel.chapterIndex == (i + 1)){
                        isFavorite = true;
                        break;
                    }
                }

                chapters.add(new ChapterModel(i + 1, isFavorite));
            }

            // Reload data
            adapter.notifyDataSetChanged();
            adapter.filter("");
            // Scrolls back to the top, since the old scroll position belonged to another book.
            listViewChapters.smoothScrollToPosition(0);
        }
        
        // Text is reloaded for every chapter change, whether or not the book changed.
        new GetContentTask().execute();
    }

    @Subscribe
    public void onEvent(MPPrevEvent event){
        // The service may be playing another book than the one listed, one opened before this
        // screen. Then readDatabase looks up that book's chapter count, and the next-event
        // handler shows its title, count and chapter list.
        if(!selectedBookCode.equals(event.getBookCode())){
            // readDatabase works on selectedBookCode, so the played book's code is swapped in for
            // the lookup and the listed code is put back afterwards. That way the next-event
            // handler still sees a book change and rebuilds the list. The title, author, JSON and
            // count fields that readDatabase sets stay as it left them.
            String listedBookCode = selectedBookCode;
            selectedBookCode = event.getBookCode();
            readDatabase();
            selectedBookCode = listedBookCode;
            // Forwarded as a next event carrying the chapter count readDatabase just found. The
            // return skips the same-book path below.
            onEvent(new MPNextEvent(event.getBookTitle(), event.getBookCode(), event.getChapterIndex(), selectedBookNumChapters));
            return;
        }

        // Same book: only the label, chapter index and text change, while the list and toolbar
        // title stay.
        textChapter.setText(String.format(Locale.getDefault(), "%s %d", event.getBookTitle(), event.getChapterIndex()));
        selectedChapterIndex = event.getChapterIndex();
        selectedBookCode = event.getBookCode();

        new GetContentTask().execute();
    }

    // Connection to the playing service
    private final ServiceConnection mConnection = new ServiceConnection() {

        // Called on the main thread after bindService connects. Everywhere a chapter is started in
        // this screen, the calls run in the same order: setVersionData, then setBookData, then
        // playChapter.
        public void onServiceConnected(ComponentName className, IBinder service) {
            abInterface = ABInterface.Stub.asInterface(service);

            try{
                // Rebind the UI on playing state
                if(shouldPlay) {
                    abInterface.setVersionData(versionCode, jsonVersion);
                    abInterface.setBookData(selectedBookCode, selectedBookTitle);
                    textChapter.setText(String.format(Locale.getDefault(), "%s %d", selectedBookTitle, selectedChapterIndex));

                    abInterface.playChapter(selectedChapterIndex);

                    // Track play event
                    String label = versionCode + "-" + selectedBookCode + "." + selectedChapterIndex;
                    // The label joins version, book and chapter. For example, version V, book B
                    // and chapter 3 give V-B.3.
                    MyApplication.getInstance().trackEvent("Chapter", "Play", label);
                }
                else{
                    // If something is already playing, the UI takes its chapter and title from the
                    // service rather than from this activity's fields, and the timer is started
                    // directly because no playing event may follow.
                    if(abInterface.isPlaying()){
                        int index = abInterface.getCurrentChapter();
                        String bookTitle = abInterface.getBookTitle();
                        textChapter.setText(String.format(Locale.getDefault(), "%s %d", bookTitle, index));

                        timerHandler.postDelayed(timerRunnable, 0);
                        buttonPlay.setImageResource(R.drawable.mp_pause);
                    }
                    else {
                        // Nothing is playing, so the service is only given this screen's version
                        // and book, and the label shows the selected chapter.
                        abInterface.setVersionData(versionCode, jsonVersion);
                        abInterface.setBookData(selectedBookCode, selectedBookTitle);
                        textChapter.setText(String.format(Locale.getDefault(), "%s %d", selectedBookTitle, selectedChapterIndex));
                    }
                }

                // Read in every branch, so the dialogs open on the service's current modes. If a
                // call above throws, these lines are skipped and the field defaults stay.
                playMode = abInterface.getPlayMode();
                speedMode = abInterface.getSpeedMode();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Cleared when the service's process goes away. The binding stays registered, so
            // onServiceConnected sets it again if the service comes back.
            abInterface = null;
        }
    };

    // Connection to the downloading service
    private final ServiceConnection mConnectionDownload = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Until this runs, downloadInterface is null and both download methods do nothing.
            downloadInterface = DownloadInterface.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName className) {
            downloadInterface = null;
        }
    };

    // Init menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playing, menu);
        
        // Find search view
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search text is a chapter number, so a numeric keyboard is used. Each keystroke goes
        // to the adapter's filter.
        searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
        searchView.setQueryHint(getString(R.string.hint_chapter_number));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happened while typing.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return false;
            }
        });

        // Check for download buttons
        MenuItem itemText = menu.findItem(R.id.action_text);
        MenuItem itemDownloadText = menu.findItem(R.id.action_download_text);

        if(versionCode != null) {
            // Only these three version families get the text items. The zip is shared by all
            // versions of a family and named after the prefix, so any kjv- version uses
            // textbibles/kjv.zip. If the file exists, the text toggle is offered; otherwise the
            // download item is. Other versions hide both, and with versionCode null both keep the
            // visibility the menu resource gives them.
            if (versionCode.startsWith("kjv-") || versionCode.startsWith("niv-") || versionCode.startsWith("esv-")) {
                String zipName = "";

                if (versionCode.startsWith("kjv-")) {
                    zipName = "kjv.zip";
                } else if (versionCode.startsWith("niv-")) {
                    zipName = "niv.zip";
                } else if (versionCode.startsWith("esv-")) {
                    zipName = "esv.zip";
                }

                String zipPath = Environment.getExternalStorageDirectory() + "/textbibles/" + zipName;

                if (new File(zipPath).exists()) {
                    itemText.setVisible(true);
                    itemDownloadText.setVisible(false);
                } else {
                    itemText.setVisible(false);
                    itemDownloadText.setVisible(true);
                }
            } else {
                itemText.setVisible(false);
                itemDownloadText.setVisible(false);
            }
        }

        return true;
    }

    // Check if connected via mobile data
    public static boolean isDataConnected(Context context){
        // Returns true only when the mobile network type reports connected. On Wi-Fi alone, or
        // with no ConnectivityManager, it returns false, and the audio download goes ahead without
        // the confirmation dialog.
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null) {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (networkInfo != null && networkInfo.isConnected()) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * Listener to menu click
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        }
        else if (id == R.id.action_download_audio) {
            try {
                // On mobile data the user confirms first. Otherwise the same permission check runs
                // without asking. Both paths set isRequestingAudio before requesting permission,
                // so the result handler resumes the audio download.
                if (isDataConnected(this)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Download audio");
                    builder.setMessage("You're using data connection. Are you sure you want to continue downloading?");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            boolean permissionCheck = (ContextCompat.checkSelfPermission(PlayingActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

                            if(!permissionCheck){
                                ActivityCompat.requestPermissions(PlayingActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        REQUEST_WRITE_STORAGE);
                                isRequestingAudio = true;
                            }
                            else{
                                processDownloadAudioBook();
                            }
                        }
                    });

                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else{
                    // Check storage permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_WRITE_STORAGE);
                        isRequestingAudio = true;
                    }
                    else{
                        processDownloadAudioBook();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (id == R.id.action_download_text) {
            try {
                // Check storage permission
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_STORAGE);
                    // False marks this permission request as the text download's, for
                    // onRequestPermissionsResult.
                    isRequestingAudio = false;
                }
                else{
                    processDownloadTextBook();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (id == R.id.action_text) {
            // Toggles between the chapter list and the text panel, and renames the item after the
            // view a second tap would switch back to.
            if (isShowingChapters) {
                layoutText.setVisibility(View.VISIBLE);
                listViewChapters.setVisibility(View.GONE);
                isShowingChapters = false;

                item.setTitle("Chapters");
            } else {
                layoutText.setVisibility(View.GONE);
                listViewChapters.setVisibility(View.VISIBLE);
                isShowingChapters = true;

                item.setTitle("Text");
            }
        }
        else if(id == R.id.action_add_bookmark){
            try {
                // Create bookmark model
                BookmarkModel bookmarkModel = new BookmarkModel(versionTitle, versionAuthor, versionCode, selectedBookCode, selectedBookTitle, selectedChapterIndex, abInterface.getCurrentPosition());
                // Newest bookmark first, with no duplicate check, so every tap adds an entry.
                ShareVariables.bookmarks.add(0, bookmarkModel);

                // Store data for later use
                ShareVariables.saveBookmarks(this);

                // Show message
                ToastCompat.makeText(this, getString(R.string.added_bookmark), Toast.LENGTH_SHORT).show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handle the storage permission result for downloads
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if(requestCode == REQUEST_WRITE_STORAGE){
            try {
                // An empty result array counts as a denial and shows the help toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isRequestingAudio) {
                        processDownloadAudioBook();
                    } else {
                        processDownloadTextBook();
                    }
                } else {
                    ToastCompat.makeText(this, getString(R.string.storage_permission_help), Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Process downloading audio book
     */
    private void processDownloadAudioBook(){
        try{
            // Each audio book is one zip per version and book under audiobibles. Version V and
            // book B give audiobibles/V-B.zip, and if that file exists the book counts as
            // downloaded.
            String zipName = String.format(Locale.getDefault(), "%s-%s.zip", versionCode, selectedBookCode);
            String zipPath = Environment.getExternalStorageDirectory() + "/audiobibles/" + zipName;

            if(new File(zipPath).exists()){
                ToastCompat.makeText(PlayingActivity.this, getString(R.string.book_downloaded), Toast.LENGTH_SHORT).show();
            }
            else {
                if(downloadInterface != null) {
                    // The service is asked first, so a second tap during a download only shows a
                    // toast and does not start another download.
                    if (downloadInterface.isDownloadingAudioBook(versionCode, selectedBookCode)) {
                        ToastCompat.makeText(PlayingActivity.this, getString(R.string.book_downloading), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        downloadInterface.downloadAudioBook(versionCode, selectedBookCode);

                        // Save to downloadings
                        DownloadModel downloadModel = new DownloadModel(versionTitle, versionCode, selectedBookCode, selectedBookTitle);
                        // Added to ShareVariables.downloadings only after downloadAudioBook
                        // returned without throwing.
                        ShareVariables.downloadings.add(downloadModel);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Process downloading text book
     */
    private void processDownloadTextBook(){
        try{
            String zipName = "";

            // Same prefix-to-zip mapping as in onCreateOptionsMenu, which offers this download
            // only for these three prefixes.
            if (versionCode.startsWith("kjv-")) {
                zipName = "kjv.zip";
            } else if (versionCode.startsWith("esv-")) {
                zipName = "esv.zip";
            } else if (versionCode.startsWith("niv-")) {
                zipName = "niv.zip";
            }

            String zipPath = Environment.getExternalStorageDirectory() + "/textbibles/" + zipName;

            if(new File(zipPath).exists()){
                ToastCompat.makeText(PlayingActivity.this, getString(R.string.book_downloaded), Toast.LENGTH_SHORT).show();
            }
            else {
                if(downloadInterface != null) {
                    // Text downloads are checked by version code alone, since one zip holds every
                    // book of the family.
                    if (downloadInterface.isDownloadingTextBook(versionCode)) {
                        ToastCompat.makeText(PlayingActivity.this, getString(R.string.book_downloading), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        downloadInterface.downloadTextBook(versionCode);
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Get text content in chapter
    private class GetContentTask extends AsyncTask<String, Integer, String> {

        /**
         * Runs on the main thread before the read. It shows the spinner and blanks the previous
         * chapter's text, so old verses never stay on screen while loading or when no text exists.
         */
        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            webView.loadData("", "text/html", "UTF-8");
        }

        @Override
        protected String doInBackground(String... strings) {
            try{

                // The family is esv unless the code contains kjv- or niv-, so any version outside
                // those three still looks in esv.zip.
                String zip = "esv";

                if(versionCode.contains("kjv-")){
                    zip = "kjv";
                }

                if(versionCode.contains("niv-")){
                    zip = "niv";
                }

                String path = Environment.getExternalStorageDirectory() + "/textbibles/" + zip + ".zip";
                // Entries are named family/book.chapter.txt, so book B chapter 3 in kjv is
                // kjv/B.3.txt. Book code Ps becomes kjv/Psalm+23.txt for chapter 23. In niv only,
                // the code Song becomes niv/Song+of+Songs+2.txt for chapter 2.
                String entryPath = zip + "/" + selectedBookCode + "." + selectedChapterIndex + ".txt";

                if(selectedBookCode.equals("Ps")){
                    entryPath = zip + "/Psalm+" + selectedChapterIndex + ".txt";
                }

                if(zip.equals("niv") && selectedBookCode.equals("Song")){
                    entryPath = zip + "/Song+of+Songs+" + selectedChapterIndex + ".txt";
                }

                Log.v("TAG", "ZIP PATH: " + path);
                Log.v("TAG", "TEXT PATH: " + entryPath);

                File fileZip = new File(path);

                // A missing zip returns null, so onPostExecute only hides the spinner and the
                // blanked page stays empty.
                if(!fileZip.exists()) return null;

                ZipFile zipFile = new ZipFile(fileZip);
                // getEntry returns null for a name not in the zip. getInputStream then throws, and
                // the catch makes the result null as well.
                ZipEntry entry = zipFile.getEntry(entryPath);

                InputStream stream = zipFile.getInputStream(entry);
                // Decodes with the platform default charset, which on Android is UTF-8.
                BufferedReader r = new BufferedReader(new InputStreamReader(stream));

                StringBuilder total = new StringBuilder();
                String line;

                while ((line = r.readLine()) != null) {
                    // Lines are rejoined with \n, so the JSON text reaches the parser unchanged
                    // apart from line endings.
                    total.append(line).append('\n');
                }

                // Closing the zip closes the entry's stream too
                zipFile.close();
                return total.toString();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The spinner is hidden in every outcome, before the null check.
            progressBar.setVisibility(View.GONE);

            // null covers a missing zip, a missing entry and any read failure alike.
            if(result == null) return;

            try{
                // Each text file holds a JSON object whose verses array has one content string per
                // verse. Each verse becomes a paragraph, with its newlines turned into <br />. A
                // parse failure leaves the page blank.
                JSONObject jObject = new JSONObject(result);
                StringBuilder builder = new StringBuilder();
                builder.append("<html><body>");

                JSONArray jVerses = jObject.getJSONArray("verses");

                for(int i = 0; i < jVerses.length(); i++){
                    JSONObject jVerse = jVerses.getJSONObject(i);

                    builder.append("<p style=\"font-family: family:verdana; font-size:18px; color:#2f2f2f\">");
                    builder.append(jVerse.getString("content").replace("\n", "<br />"));
                    builder.append("</p>");
                }

                builder.append("</body></html>");

                // Empty base and history URLs, with the HTML passed as UTF-8.
                webView.loadDataWithBaseURL("", builder.toString(), "text/html", "UTF-8", "");
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Click to play chapter
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        try{
            // The chapter number comes from the model the adapter returns for the tapped row, not
            // from the row's position in chapters.
            ChapterModel chapterModel = (ChapterModel) adapter.getItem(position);

            selectedChapterIndex = chapterModel.chapterIndex;

            // Version and book are sent again before each start, because the service may still
            // hold a different book from an earlier screen.
            abInterface.setVersionData(versionCode, jsonVersion);
            abInterface.setBookData(selectedBookCode, selectedBookTitle);
            textChapter.setText(String.format(Locale.getDefault(), "%s %d", selectedBookTitle, selectedChapterIndex));

            abInterface.playChapter(selectedChapterIndex);

            // Text loads at once, without waiting for the playing event.
            new GetContentTask().execute();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Click listener
     */
    @Override
    public void onClick(View view) {

        if(view.getId() == R.id.buttonPlay){
            try{
                // Play toggles. A playing service pauses, and a prepared one resumes where it
                // stopped. Otherwise this screen's chapter is started fresh and tracked the same
                // way as a SHOULD_PLAY launch.
                if(abInterface.isPlaying()){
                    abInterface.pause();
                }
                else{
                    if(abInterface.isPrepared()){
                        abInterface.play();
                    }
                    else{
                        abInterface.setVersionData(versionCode, jsonVersion);
                        abInterface.setBookData(selectedBookCode, selectedBookTitle);
                        textChapter.setText(String.format(Locale.getDefault(), "%s %d", selectedBookTitle, selectedChapterIndex));
                        abInterface.playChapter(selectedChapterIndex);

                        // Track play event
                        String label = versionCode + "-" + selectedBookCode + "." + selectedChapterIndex;
                        MyApplication.getInstance().trackEvent("Chapter", "Play", label);
                    }
                }
            }
            catch (RemoteException e){
                e.printStackTrace();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if(view.getId() == R.id.buttonPrev){
            try{
                abInterface.skipBack();
            }
            catch (RemoteException e){
                Log.e(getString(R.string.app_name), "" + e.getMessage());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if(view.getId() == R.id.buttonNext){
            try{
                abInterface.skipForward();
            }
            catch (RemoteException e){
                Log.e(getString(R.string.app_name), "" + e.getMessage());
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if(view.getId() == R.id.buttonOffTimer){
            setOffTimer();
        }
        else if(view.getId() == R.id.buttonMode){
            showPlayingModeDialog();
        }
        else if(view.getId() == R.id.buttonSpeedMode){
            showSpeedModeDialog();
        }

    }

    /**
     * Selecting repeat playing mode
     */
    private void showPlayingModeDialog(){
        // Starts from the current mode, so pressing OK without a tap keeps it. The radio index is
        // mode minus one, so mode 1 checks the first item.
        selectedPlayingMode = playMode;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select repeat mode");

        builder.setSingleChoiceItems(R.array.playing_modes, playMode - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("TAG", "Selected repeat mode: " + which);
                // Only remembered here; nothing changes until OK is pressed.
                selectedPlayingMode = which + 1;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    playMode = selectedPlayingMode;
                    // Applied to the service first. If that throws RemoteException, the preference
                    // write below is skipped.
                    abInterface.setPlayMode(playMode);

                    // Save to preferenes
                    SharedPreferences prefs = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PLAY_MODE", playMode);
                    editor.apply();
                }
                catch (RemoteException e){
                    Log.e(getString(R.string.app_name), "" + e.getMessage());
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Selecting speed mode
     */
    private void showSpeedModeDialog(){
        // Same pattern as the repeat dialog. The default speedMode of 3 checks the third item
        // until the service's value has been read.
        selectedSpeedMode = speedMode;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select playing speed");

        builder.setSingleChoiceItems(R.array.speed_modes, speedMode - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("TAG", "Selected speed mode: " + which);
                // Item index 0 maps to speed mode 1, keeping modes one-based.
                selectedSpeedMode = which + 1;
            }
        });

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try{
                    speedMode = selectedSpeedMode;
                    abInterface.setSpeedMode(speedMode);

                    // Save to preferenes
                    SharedPreferences prefs = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("SPEED_MODE", speedMode);
                    editor.apply();
                }
                catch (RemoteException e){
                    Log.e(getString(R.string.app_name), "" + e.getMessage());
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Scheduling an alarm to stop playing
     */
    private void setOffTimer(){
        final Intent intentAlarm = new Intent(this, StopAlarmReceiver.class);

        // FLAG_NO_CREATE returns the existing broadcast PendingIntent for request code 1 and this
        // intent, or null if there is none. This tests whether a stop timer is set without
        // creating one.
        final PendingIntent recurringStop = PendingIntent.getBroadcast(this, 1, intentAlarm, PendingIntent.FLAG_NO_CREATE);

        if(recurringStop != null){
            Log.v("TAG", "Alarm is already set.");

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Set stop timer")
                    .setMessage("A stop timer was already set. Do you want to remove or update it?")
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectTimeToStopPlaying();
                        }
                    })
                    .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try{
                                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                                if(alarmManager != null){
                                    // Same request code and intent as when the alarm was set, so
                                    // this matches that PendingIntent. Cancelling it both in
                                    // AlarmManager and on itself makes the next FLAG_NO_CREATE
                                    // check return null.
                                    PendingIntent recurringStop = PendingIntent.getBroadcast(PlayingActivity.this, 1, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                                    alarmManager.cancel(recurringStop);
                                    recurringStop.cancel();
                                    ToastCompat.makeText(PlayingActivity.this, "Stop timer has been removed.", Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }).show();

        }
        else{
            Log.v("TAG", "Alarm is not set.");
            selectTimeToStopPlaying();
        }
    }

    // Show timer selections
    private void selectTimeToStopPlaying(){

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        // The list shows the labels from stop_duration_strings. A tap sets the alarm, and Cancel
        // just closes the dialog.
        builderSingle.setTitle("Select a duration to stop playing");

        builderSingle.setNegativeButton("Cancel", new Dialog.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builderSingle.setItems(R.array.stop_duration_strings, new Dialog.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                try{
                    // Labels and minutes are parallel arrays, so the tapped index picks both the
                    // toast text and the delay.
                    String[] strings = getResources().getStringArray(R.array.stop_duration_strings);
                    int[] minutes = getResources().getIntArray(R.array.stop_duration_minutes);

                    GregorianCalendar calendar = new GregorianCalendar();
                    long currentTime = calendar.getTimeInMillis();

                    // Minutes become milliseconds from now. For example, 30 minutes gives 30 × 60
                    // × 1000 = 1800000 ms after the current time.
                    long alarmSetTime = currentTime + minutes[which] * 60 * 1000;

                    Intent intent = new Intent(PlayingActivity.this, StopAlarmReceiver.class);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                    if(alarmManager != null){
                        // FLAG_UPDATE_CURRENT with request code 1 reuses any existing
                        // PendingIntent, so setting again replaces the earlier alarm rather than
                        // adding a second. RTC_WAKEUP fires on wall-clock time and wakes the
                        // device to deliver the broadcast to StopAlarmReceiver.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmSetTime, PendingIntent.getBroadcast(PlayingActivity.this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        ToastCompat.makeText(PlayingActivity.this, "Audio player will be stopped in " + strings[which], Toast.LENGTH_SHORT).show();

                        // Track stop alarm event
                        MyApplication.getInstance().trackEvent("Chapter", "Set stop alarm", "");
                    }

                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }});

        builderSingle.show();
    }

}
