/*
 * Plays the user's favorite chapters through a bound audio service and mirrors the player's state
 * on screen. onCreate reads the starting favorite index and an optional bookmark offset from the
 * intent extras, fills the list from ShareVariables.favorites and binds the audio and download
 * services; playback of that favorite starts once the audio service connects. Status events from
 * EventBus drive the seek bar, the play button icon and a one-second progress loop, and each
 * playing event moves the chapter to the front of the shared history list. Buttons and the menu
 * send play, pause, skip, seek and bookmark commands to the service, while dialogs set the play
 * mode, kept in preferences, and an alarm-based stop timer.
 */
package com.belsania.audiobible.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belsania.audiobible.ABInterface;
import com.belsania.audiobible.DownloadInterface;
import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.adapters.FavoriteChapterAdapter;
import com.belsania.audiobible.events.MPEvent;
import com.belsania.audiobible.events.MPNextFavoriteEvent;
import com.belsania.audiobible.events.MPPrevFavoriteEvent;
import com.belsania.audiobible.models.BookmarkModel;
import com.belsania.audiobible.models.FavoriteModel;
import com.belsania.audiobible.models.HistoryModel;
import com.belsania.audiobible.receivers.StopAlarmReceiver;
import com.belsania.audiobible.services.ABService;
import com.belsania.audiobible.services.DownloadService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayingFavoriteActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    //region properties
    private EventBus bus = EventBus.getDefault();
    FavoriteChapterAdapter adapter;
    ListView listViewChapters;
    ImageButton buttonPlay;
    TextView textTitle, textVersion, textPlaying, textDuration;
    SeekBar seekBar;
    /**
     * True while the user drags the seek bar; the progress loop skips its updates then so the
     * thumb is not pulled back under the finger.
     */
    boolean isSeekBarTouching;
    /**
     * Null until the audio service connects and again after it disconnects; calls made in between
     * throw and land in the surrounding catch blocks.
     */
    ABInterface abInterface;
    DownloadInterface downloadInterface;
    /**
     * Position in ShareVariables.favorites of the chapter shown in the header; set from the
     * intent, list taps and the service's previous/next events, and read by bookmarks, history and
     * the play button.
     */
    public int selectedFavoriteIndex;
    /**
     * One-shot start offset: applied on the first playing event and then cleared, so later plays
     * keep their own position.
     */
    boolean hasBookmarked = false;
    int bookmarkedPosition = 0;
    /**
     * 1-based play mode, equal to the dialog's 0-based choice index plus one; stays 1 until the
     * service reports its mode on connect.
     */
    int playMode = 1;
    /**
     * Choice pending in the open mode dialog; copied into playMode only when OK is pressed.
     */
    int selectedPlayingMode;

    /** Ad banner */
    AdView mAdView;
    //endregion
    
    //region override base methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_favorite);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without extras the first favorite is played and no bookmark offset applies.
        if (getIntent().getExtras() != null) {
            selectedFavoriteIndex = getIntent().getExtras().getInt("FAVORITE_INDEX", 0);
            hasBookmarked = getIntent().getExtras().getBoolean("HAS_BOOKMARK", false);
            bookmarkedPosition = getIntent().getExtras().getInt("PLAYED_SECONDS", 0);
        } else {
            selectedFavoriteIndex = 0;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Favorite");
        }

        listViewChapters = findViewById(R.id.listViewChapters);
        // The adapter is built on the shared favorites list, so a list position is also a favorite
        // index.
        adapter = new FavoriteChapterAdapter(this, ShareVariables.favorites);
        listViewChapters.setAdapter(adapter);
        listViewChapters.setOnItemClickListener(this);

        textTitle = findViewById(R.id.textTitle);
        textVersion = findViewById(R.id.textVersion);
        buttonPlay = findViewById(R.id.buttonPlay);
        textPlaying = findViewById(R.id.textPlaying);
        textDuration = findViewById(R.id.textDuration);

        findViewById(R.id.buttonPrev).setOnClickListener(this);
        findViewById(R.id.buttonPlay).setOnClickListener(this);
        findViewById(R.id.buttonNext).setOnClickListener(this);

        findViewById(R.id.buttonOffTimer).setOnClickListener(this);
        findViewById(R.id.buttonMode).setOnClickListener(this);

        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is in milliseconds: 125500 gives 125 seconds, shown as 02:05. This also
                // runs during drags, so the label follows the thumb before the seek is sent.
                textPlaying.setText(String.format(Locale.getDefault(), "%02d:%02d", (progress/1000)/60,(progress/1000)%60));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarTouching = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarTouching = false;

                try {
                    // The seek is sent once on release rather than on each drag step; if the
                    // service is not bound yet the exception is only printed.
                    abInterface.setCurrentPosition(seekBar.getProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Binding delivers the interface through mConnection; starting the service as well keeps
        // it running after this screen unbinds in onDestroy.
        Intent serviceIntent = new Intent(this, ABService.class);
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        startService(serviceIntent);

        // Download interface
        Intent downloadIntent = new Intent(this, DownloadService.class);
        bindService(downloadIntent, mConnectionDownload, Context.BIND_AUTO_CREATE);
        startService(downloadIntent);

        // Advertisement
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Registration comes last, after every view the event handlers touch has been assigned.
        bus.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Advertisement
        if (ShareVariables.isNetworkConnected(this)) {
            // The banner is hidden offline and shown again on a later resume once a connection
            // returns.
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinding here pairs with the binds in onCreate. The progress timer is removed too, or
        // it would go on posting itself for the gone screen.
        unbindService(mConnection);
        unbindService(mConnectionDownload);
        timerHandler.removeCallbacks(timerRunnable);
        mAdView.destroy();

        // Unregistering stops EventBus from delivering player events to this finished screen.
        bus.unregister(this);

        super.onDestroy();
    }
    //endregion

    //region override events
    @Subscribe
    public void onEvent(MPEvent event) {
        // Any exception while updating the views or the history is printed and the rest of the
        // event is dropped.
        try {
            // An error shows the failure toast and clears the loading indicator. It skips the
            // play/pause handling below, so the timer and button icon keep their previous state.
            if (event.getStatus() == MPEvent.MP_STATUS_ERROR) {
                ToastCompat.makeText(this, "The media cannot be played at this time. Please try again later.", Toast.LENGTH_LONG).show();
                seekBar.setIndeterminate(false);
            } else {
                // Show loading status indicator or not?
                if (event.getStatus() == MPEvent.MP_STATUS_LOADING) {
                    seekBar.setIndeterminate(true);
                } else {
                    seekBar.setIndeterminate(false);
                }

                // Play or pause status
                if (event.getStatus() == MPEvent.MP_STATUS_PLAYING) {
                    try {
                        // On the first play, a bookmarked start position is applied before the
                        // progress timer starts; later plays are left where they are.
                        if (hasBookmarked) {
                            abInterface.setCurrentPosition(bookmarkedPosition);
                            hasBookmarked = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A delay of 0 runs the first progress update at once. The runnable then
                    // reschedules itself every second until another status removes it.
                    timerHandler.postDelayed(timerRunnable, 0);

                    buttonPlay.setImageResource(R.drawable.mp_pause);

                    // Add the played chapter into histories
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String timestampString = df.format(new Date());
                    // The history entry describes the favorite at selectedFavoriteIndex, which
                    // list taps and the previous/next events update.
                    FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);

                    int i;
                    // Linear search for an entry with the same version, book and chapter; if none
                    // matches, i ends equal to the list size.
                    for (i = 0; i < ShareVariables.histories.size(); i++) {
                        HistoryModel history = ShareVariables.histories.get(i);
                        if (history.versionCode.equals(favoriteModel.versionCode) &&
                            history.bookCode.equals(favoriteModel.bookCode) &&
                            history.chapterIndex == favoriteModel.chapterIndex) {
                            break;
                        }
                    }

                    // Removing the old entry before inserting at index 0 moves a replayed chapter
                    // to the top instead of listing it twice.
                    if (i < ShareVariables.histories.size()) {
                        ShareVariables.histories.remove(i);
                    }

                    HistoryModel historyModel = new HistoryModel(favoriteModel.versionTitle, favoriteModel.versionAuthor,
                            favoriteModel.versionCode, favoriteModel.bookCode, favoriteModel.bookTitle,
                            favoriteModel.chapterIndex, timestampString);
                    ShareVariables.histories.add(0, historyModel);

                    // Caps the list at 50: with 50 entries and a new chapter, the insert makes 51
                    // and the last, oldest entry is dropped. A replayed chapter was removed first,
                    // so the size does not grow.
                    if (ShareVariables.histories.size() > 50) {
                        ShareVariables.histories.remove(ShareVariables.histories.size() - 1);
                    }

                    // Saved on every playing event, so the stored history follows the in-memory
                    // list.
                    ShareVariables.saveHistories(this);
                } else {
                    // Every other non-error status, such as loading or stopped, halts the progress
                    // loop and shows the play icon.
                    timerHandler.removeCallbacks(timerRunnable);

                    buttonPlay.setImageResource(R.drawable.mp_play);
                }

                // Stopped resets the bar to the start. This runs after the else branch above has
                // already stopped the timer, so the timer cannot overwrite the reset.
                if (event.getStatus() == MPEvent.MP_STATUS_STOPPED) {
                    seekBar.setProgress(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Subscribe
    public void onEvent(MPPrevFavoriteEvent event) {
        // The event carries the favorite the service moved to; only the index and the two header
        // labels change here.
        selectedFavoriteIndex = event.getFavoriteIndex();
        FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);

        // The chapter number is printed as chapterIndex holds it, with no offset added.
        textTitle.setText(String.format(Locale.getDefault(), "%s %d", favoriteModel.bookTitle, favoriteModel.chapterIndex));
        textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favoriteModel.versionTitle, favoriteModel.versionAuthor));
    }

    @Subscribe
    public void onEvent(MPNextFavoriteEvent event) {
        // Handled like the previous-favorite event: the index follows the event and the header
        // labels are refreshed.
        selectedFavoriteIndex = event.getFavoriteIndex();
        FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);

        textTitle.setText(String.format(Locale.getDefault(), "%s %d", favoriteModel.bookTitle, favoriteModel.chapterIndex));
        textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favoriteModel.versionTitle, favoriteModel.versionAuthor));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playing_favorite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the screen; onDestroy then unbinds, and the service started in onCreate is
        // not stopped here.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add_bookmark) {
            try {
                FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);
                // The bookmark stores the service's current position, the same value the seek bar
                // shows and setCurrentPosition accepts.
                BookmarkModel bookmarkModel = new BookmarkModel(favoriteModel.versionTitle, favoriteModel.versionAuthor,
                        favoriteModel.versionCode, favoriteModel.bookCode, favoriteModel.bookTitle,
                        favoriteModel.chapterIndex, abInterface.getCurrentPosition());
                // New bookmarks go first and are not checked for duplicates, so bookmarking the
                // same spot twice gives two entries.
                ShareVariables.bookmarks.add(0, bookmarkModel);
                ShareVariables.saveBookmarks(this);

                ToastCompat.makeText(this, getString(R.string.added_bookmark), Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Every item, handled or not, also goes through the base class, and its result is what
        // gets returned.
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region override methods
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            selectedFavoriteIndex = position;
            FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);
            // The header is updated before playFavorite so it names the new chapter while the
            // service loads it.
            textTitle.setText(String.format(Locale.getDefault(), "%s %d", favoriteModel.bookTitle, favoriteModel.chapterIndex));
            textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favoriteModel.versionTitle,  favoriteModel.versionAuthor));

            abInterface.playFavorite(position);

            // Example label: version code X, book code Y and chapter 3 give "X-Y.3".
            String label = favoriteModel.versionCode + "-" + favoriteModel.bookCode + "." + favoriteModel.chapterIndex;
            MyApplication.getInstance().trackEvent("Chapter", "Play Favorite", label);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonPlay) {
            try {
                // Play or pause
                if (abInterface.isPlaying()) {
                    abInterface.pause();
                } else if (abInterface.isPrepared()) {
                    abInterface.play();
                } else {
                    FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);
                    textTitle.setText(String.format(Locale.getDefault(), "%s %d", favoriteModel.bookTitle, favoriteModel.chapterIndex));
                    textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favoriteModel.versionTitle, favoriteModel.versionAuthor));
                    abInterface.playFavorite(selectedFavoriteIndex);

                    String label = favoriteModel.versionCode + "-" + favoriteModel.bookCode + "." + favoriteModel.chapterIndex;
                    MyApplication.getInstance().trackEvent("Chapter", "Play Favorite", label);
                }
            } catch (Exception e) {
                // Concatenating onto an empty string logs "null" when the exception has no
                // message.
                Log.e(getString(R.string.app_name), "" + e.getMessage());
            }
        } else if (v.getId() == R.id.buttonPrev) {
            try {
                // Play previous chapter
                abInterface.skipBack();
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "" + e.getMessage());
            }
        } else if (v.getId() == R.id.buttonNext) {
            try {
                // Play next chapter
                abInterface.skipForward();
            } catch (Exception e) {
                Log.e(getString(R.string.app_name), "" + e.getMessage());
            }
        } else if (v.getId() == R.id.buttonOffTimer) {
            // Set stop playing timer
            setOffTimer();
        } else if (v.getId() == R.id.buttonMode) {
            // Select playing mode
            showPlayingModeDialog();
        }
    }
    //endregion

    //region custom methods
    private void showPlayingModeDialog() {
        // Mode 4 is not offered when playing favorites
        if (playMode == 4) {
            // Clamping to 3 keeps the preselected index, playMode - 1, inside the shorter favorite
            // mode array; playMode itself is changed as well.
            playMode = 3;
        }

        // Seeded with the current mode so pressing OK without tapping a row keeps it.
        selectedPlayingMode = playMode;

        // Ask user which playing mode to use
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select playing mode");
        // Rows are 0-based and modes 1-based: tapping the second row, index 1, selects mode 2.
        builder.setSingleChoiceItems(R.array.playing_favorite_modes, playMode - 1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.v("TAG", "Selected playing mode: " + which);
                selectedPlayingMode = which + 1;
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    playMode = selectedPlayingMode;
                    // The service is told first; if that call throws, the preference is not
                    // written either.
                    abInterface.setPlayMode(playMode);
                    Log.v("TAG", "Playing mode: " + playMode);

                    // Save play MODE into preferences
                    SharedPreferences shpref = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = shpref.edit();
                    editor.putInt("PLAY_MODE", playMode);
                    editor.apply();
                } catch (Exception e) {
                    Log.e(getString(R.string.app_name), "" + e.getMessage());
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setOffTimer() {
        final Intent intentAlarm = new Intent(this, StopAlarmReceiver.class);

        // Check if an alarm was set
        if (PendingIntent.getBroadcast(this, 1, intentAlarm, PendingIntent.FLAG_NO_CREATE) != null) {
            Log.v("TAG", "Alarm is already set.");

            // Update opens the duration picker again, Cancel leaves the timer untouched, and
            // Remove cancels it.
            new AlertDialog.Builder(this)
                    .setTitle("Set stop timer")
                    .setMessage("A stop timer was already set. Do you want to remove or update it?")
                    .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue with update
                            selectTimeToStopPlaying();
                        }
                    })
                    .setNeutralButton("Cancel", null)
                    .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                                if (alarmManager != null) {
                                    // Request code 1 and the same receiver intent match the ones
                                    // used when the timer was set; cancelling the PendingIntent as
                                    // well as the alarm makes the next FLAG_NO_CREATE check find
                                    // nothing.
                                    PendingIntent intent = PendingIntent.getBroadcast(PlayingFavoriteActivity.this,1, intentAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
                                    alarmManager.cancel(intent);
                                    intent.cancel();
                                    ToastCompat.makeText(PlayingFavoriteActivity.this, "Stop timer has been removed.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .show();
        } else {
            Log.v("TAG", "Alarm is not set.");
            // With no timer pending, the duration picker opens straight away.
            selectTimeToStopPlaying();
        }
    }

    private void selectTimeToStopPlaying() {
        AlertDialog.Builder stopBuilder = new AlertDialog.Builder(this);
        stopBuilder.setTitle("Select a duration to stop playing");
        stopBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Rows come from stop_duration_strings; the tapped index is used in both that array and
        // stop_duration_minutes, which pair up by position.
        stopBuilder.setItems(R.array.stop_duration_strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                try {
                    String[] stopDurations = getResources().getStringArray(R.array.stop_duration_strings);
                    // The delay is minutes × 60 × 1000 ms added to the current time: 30 minutes
                    // puts the alarm 1,800,000 ms ahead.
                    int[] stopDurationMinutes = getResources().getIntArray(R.array.stop_duration_minutes);

                    // Set stop timer
                    long timeInMillis = (new GregorianCalendar()).getTimeInMillis() + stopDurationMinutes[index] * 60 * 1000;
                    Intent intent = new Intent(PlayingFavoriteActivity.this, StopAlarmReceiver.class);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (alarmManager != null) {
                        // RTC_WAKEUP fires at that wall-clock time even while the device sleeps;
                        // FLAG_UPDATE_CURRENT with the same request code reuses the PendingIntent,
                        // so a new duration replaces an earlier timer.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, PendingIntent.getBroadcast(PlayingFavoriteActivity.this,1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        ToastCompat.makeText(PlayingFavoriteActivity.this, "Audio player will be stopped in " + stopDurations[index], Toast.LENGTH_SHORT).show();

                        // Tracking events
                        MyApplication.getInstance().trackEvent("Chapter", "Set stop alarm", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        stopBuilder.show();
    }
    //endregion

    //region MEDIA CALLBACK
    Handler timerHandler = new Handler();
    /**
     * Progress loop run on timerHandler: each pass reads duration and position from the service,
     * both in milliseconds like the seek bar, and posts itself again one second later.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!isSeekBarTouching) {
                    int duration = abInterface.getDuration();
                    int current = abInterface.getCurrentPosition();

                    // The max is reset only when the reported duration differs, as happens once a
                    // new chapter reports its length.
                    if (seekBar.getMax() != duration) {
                        seekBar.setMax(duration);
                    }

                    seekBar.setProgress(current);
                    // current/60000 gives whole minutes and (current/1000) % 60 the seconds:
                    // 754000 ms shows 12:34. Minutes do not wrap at an hour, so 3900000 ms shows
                    // 65:00.
                    textPlaying.setText(String.format(Locale.getDefault(), "%02d:%02d", current/60000, (current/1000) % 60));
                    textDuration.setText(String.format(Locale.getDefault(), "%02d:%02d", duration/60000, (duration/1000) % 60));
                }

                // Rescheduling happens inside the try. If anything above throws, the loop stops
                // until the next playing event posts it again.
                timerHandler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the audio service, get its interface from the binder
            abInterface = ABInterface.Stub.asInterface(service);
            try {
                // Binding starts playback from the favorite index read from the intent extras in
                // onCreate. A favorites list that is empty throws here, and the catch below
                // swallows it.
                FavoriteModel favoriteModel = ShareVariables.favorites.get(selectedFavoriteIndex);
                textTitle.setText(String.format(Locale.getDefault(), "%s %d", favoriteModel.bookTitle, favoriteModel.chapterIndex));
                textVersion.setText(String.format(Locale.getDefault(), "%s - %s", favoriteModel.versionTitle, favoriteModel.versionAuthor));
                abInterface.playFavorite(selectedFavoriteIndex);
                String label = favoriteModel.versionCode + "-" + favoriteModel.bookCode + "." + favoriteModel.chapterIndex;
                MyApplication.getInstance().trackEvent("Chapter", "Play Favorite", label);

                // Read after playback is requested so the mode dialog preselects the service's
                // mode; if anything earlier in this block throws, playMode keeps its previous
                // value.
                playMode = abInterface.getPlayMode();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes later calls throw and be caught rather than reach a
            // dead binder.
            abInterface = null;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnectionDownload = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to the download service, get its interface from the binder
            downloadInterface = DownloadInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Cleared on disconnect in the same way as the audio interface.
            downloadInterface = null;
        }
    };
    //endregion
}
