/*
 * Plays chapter audio through one MediaPlayer inside an Android service, controlled both by bound
 * clients through the binder stub and by started-service intents sent from the notification
 * buttons. playSong chooses a source: a loose file on internal or SD storage, an entry extracted
 * from a zip, or a network URL. It then prepares asynchronously, and its listeners start playback,
 * refresh the notification and, on completion, call playNextSong to pick the next chapter or
 * favorite. The version, book, chapter, favorite index, saved position and prepared flag are
 * shared by every path. Status changes are published on the default EventBus, and pause and stop
 * save the current place to SharedPreferences.
 */
package com.belsania.audiobible.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.belsania.audiobible.ABInterface;
import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.MainActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.events.MPEvent;
import com.belsania.audiobible.events.MPNextEvent;
import com.belsania.audiobible.events.MPNextFavoriteEvent;
import com.belsania.audiobible.events.MPPrevEvent;
import com.belsania.audiobible.events.MPPrevFavoriteEvent;
import com.belsania.audiobible.models.FavoriteModel;
import com.belsania.audiobible.models.VersionModel;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a single MediaPlayer for the whole life of the service; each chapter change resets and
 * reuses it, and onDestroy releases it.
 */
public class ABService extends Service {

    private static final String S3_AUDIO_URL = "https://audio-cdn.example/";
    /**
     * Final and reused: playSong calls reset before every new data source, so the same player
     * object serves every chapter.
     */
    private final MediaPlayer mp = new MediaPlayer();
    /**
     * Playback position in milliseconds, written by pause, stop, setCurrentPosition and the
     * stopforeground action, and read by play() and the play action, which seek to it before
     * starting.
     */
    private int currentPosition = 0;
    /**
     * isPrepared stays false from the start of playSong until onPrepared; isForegroundStarted is
     * set after buildNotification's startForeground and cleared by stopforeground;
     * mIsPlayingFavorite chooses favorite-list navigation over book navigation.
     */
    private boolean isPrepared, isForegroundStarted = false, mIsPlayingFavorite = false;
    /**
     * mJsonVersion is JSON text of one version; the code reads its title, books, book_codes and
     * book_num_chapters keys.
     */
    private String mVersionCode, mJsonVersion, mBookCode, mBookTitle;
    /**
     * mCurrentChapter is 1-based: prevSong stops at 1 and wrapping goes back to 1. mFavoriteIndex
     * is a 0-based index into ShareVariables.favorites.
     */
    private int mCurrentChapter, mFavoriteIndex;
    private final EventBus bus = EventBus.getDefault();
    /**
     * Null until buildNotification first runs; later chapter and play/pause changes edit its
     * RemoteViews in place and post it again under the same id.
     */
    private Notification status;
    /**
     * Chapter length in milliseconds, cached in onPrepared; it keeps the previous chapter's value
     * while a new one loads.
     */
    private int duration;
    /**
     * Read only when a chapter completes; in playNextSong, mode 1 advances within the book and
     * stops after the last chapter.
     */
    private int mPlayMode = 1;
    /**
     * Speed mode 3 maps to 1.0x in both speed switches.
     */
    private int mSpeedMode = 3;

    /**
     * Bound clients act through these methods, which read and change the same fields that the
     * intent actions in onStartCommand use.
     */
    private final ABInterface.Stub mBinder = new ABInterface.Stub() {
        @Override
        public void playFavorite(int index) {
            try {
                // The flag is set before the range check, so an index at or past the list size
                // still switches skip and completion handling to favorites while playback does not
                // change.
                mIsPlayingFavorite = true;
                if (ShareVariables.favorites == null) {
                    ShareVariables.loadFavorites(getApplicationContext());
                }
                // A negative index passes this check, and the get call throws; the catch below
                // logs it.
                if (index < ShareVariables.favorites.size()) {
                    mFavoriteIndex = index;
                    FavoriteModel data = ShareVariables.favorites.get(mFavoriteIndex);
                    ABService.this.mVersionCode = data.versionCode;
                    // mJsonVersion is loaded before playSong because the notification and
                    // playNextSong both parse it later.
                    ABService.this.mJsonVersion = ABService.this.readJsonVersion(data);
                    ABService.this.mBookCode = data.bookCode;
                    ABService.this.mBookTitle = data.bookTitle;
                    // The favorite's stored chapter becomes mCurrentChapter inside playSong.
                    playSong(data.chapterIndex, false);
                }
            } catch (Exception ex) {
                // Prefixing with an empty string turns a null exception message into the text
                // "null", so Log.e gets a non-null string.
                Log.e(ABService.this.getString(R.string.app_name), "" + ex.getMessage());
            }
        }

        @Override
        public void playChapter(int index) {
            try {
                // Plays within the version and book last set by setVersionData and setBookData or
                // by onStartCommand; clearing the flag makes skips and completion walk chapters of
                // that book.
                mIsPlayingFavorite = false;
                playSong(index, false);
            } catch (IndexOutOfBoundsException ex) {
                Log.e(ABService.this.getString(R.string.app_name), "" + ex.getMessage());
            }
        }

        @Override
        public void skipBack() {
            prevSong();
        }

        @Override
        public void skipForward() {
            nextSong();
        }

        @Override
        public void play() {
            try {
                // Resumes from the stored position: a pause at 42000 ms stores 42000, and this
                // call seeks back there before starting.
                mp.seekTo(ABService.this.currentPosition);
                mp.start();
                bus.post(new MPEvent(MPEvent.MP_STATUS_PLAYING));
                // If no notification exists yet, one is built, which also calls startForeground.
                if (status == null)
                    buildNotification();
                if (status != null) {
                    // The button shows the pause icon while playing; tapping it sends the play
                    // action, which toggles.
                    status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
                    status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);

                    // Posting under the foreground id replaces the existing notification rather
                    // than adding a second one.
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void pause() {
            try {
                // The position is read before pausing so that play() and the play action can
                // resume at the same point.
                currentPosition = mp.getCurrentPosition();
                mp.pause();
                bus.post(new MPEvent(MPEvent.MP_STATUS_PAUSED));
                if (status == null)
                    buildNotification();
                if (status != null) {
                    status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                    status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                    }
                }

                // save settings
                SharedPreferences.Editor editor = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE).edit();
                // These keys hold the last version, book, chapter and position; apply writes them
                // in the background without blocking this call.
                editor.putString("CURRENT_VERSION_CODE", mVersionCode);
                editor.putString("CURRENT_BOOK_CODE", mBookCode);
                editor.putInt("CURRENT_CHAPTER", mCurrentChapter);
                editor.putInt("CURRENT_POSITION", currentPosition);
                editor.apply();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void stop() {
            try {
                // The position is read before stop, while the player still reports it. Unlike
                // pause, this path leaves the notification as it is.
                currentPosition = mp.getCurrentPosition();
                mp.stop();
                bus.post(new MPEvent(MPEvent.MP_STATUS_STOPPED));

                // save settings
                SharedPreferences.Editor editor = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE).edit();
                editor.putString("CURRENT_VERSION_CODE", mVersionCode);
                editor.putString("CURRENT_BOOK_CODE", mBookCode);
                editor.putInt("CURRENT_CHAPTER", mCurrentChapter);
                editor.putInt("CURRENT_POSITION", currentPosition);
                editor.apply();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public boolean isPlayingFavorite() {
            return mIsPlayingFavorite;
        }

        @Override
        public boolean isPlaying() {
            // Comes straight from the player, so it reads false while a chapter is preparing and
            // after a pause.
            return mp.isPlaying();
        }

        @Override
        public boolean isPrepared() {
            // False from the start of playSong until that chapter's onPrepared runs.
            return isPrepared;
        }

        @Override
        public void setCurrentPosition(int pos) {
            // Stored as well as sought, so a later play() resumes from this point instead of an
            // older saved one.
            currentPosition = pos;
            mp.seekTo(pos);
        }

        @Override
        public int getCurrentPosition() {
            // Live position from the player, which can differ from the stored currentPosition
            // while playing.
            return mp.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            // Cached value from onPrepared, not queried from the player.
            return duration;
        }

        @Override
        public void setVersionData(String versionCode, String jsonVersion) {
            // Only stores the values; nothing plays until playChapter or another call reaches
            // playSong.
            mVersionCode = versionCode;
            mJsonVersion = jsonVersion;
        }

        @Override
        public void setBookData(String bookCode, String bookTitle) {
            mBookCode = bookCode;
            mBookTitle = bookTitle;
        }

        @Override
        public String getBookTitle() {
            return mBookTitle;
        }

        @Override
        public int getFavoriteIndex() {
            return mFavoriteIndex;
        }

        @Override
        public int getCurrentChapter() {
            return mCurrentChapter;
        }

        @Override
        public String getJsonVersion() {
            return mJsonVersion;
        }

        @Override
        public String getBookCode() {
            return mBookCode;
        }

        @Override
        public String getVersionCode() {
            return mVersionCode;
        }

        @Override
        public int getChapterIndex() {
            // Returns the same field as getCurrentChapter.
            return mCurrentChapter;
        }

        @Override
        public void showNotification() {
            // Rebuilds the notification from scratch, replacing status and calling startForeground
            // again.
            buildNotification();
        }

        @Override
        public void setPlayMode(int playMode) {
            // Takes effect at the next chapter completion; manual skips ignore it.
            mPlayMode = playMode;
        }

        @Override
        public int getPlayMode() {
            return mPlayMode;
        }

        @Override
        public void setSpeedMode(int speedMode) {
            // The mode is always stored, but it reaches the player here only when a chapter is
            // prepared and the platform is API 23 or higher; otherwise onPrepared applies it. For
            // example, mode 4 gives 1.25x. A value outside 1 to 5 keeps 1.0x.
            mSpeedMode = speedMode;

            if (isPrepared) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    float speed = 1.0f;
                    switch (mSpeedMode) {
                        case 1:
                            speed = 0.5f;
                            break;

                        case 2:
                            speed = 0.75f;
                            break;

                        case 3:
                            speed = 1.0f;
                            break;

                        case 4:
                            speed = 1.25f;
                            break;

                        case 5:
                            speed = 1.5f;
                            break;
                    }

                    mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed));
                }
            }
        }

        @Override
        public int getSpeedMode() {
            return mSpeedMode;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance, so all clients share one player state.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and above a notification needs a channel. The id must match the one
            // buildNotification passes to the builder; low importance with no lights, vibration,
            // badge or sound keeps it quiet.
            if (mNotificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("ab-channel-01", "Audio Bible Notification Channel",
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                notificationChannel.setShowBadge(false);
                notificationChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // After release the player cannot be used again, so this instance of the service must not
        // play further.
        mp.stop();
        mp.release();
    }

    /**
     * chapter becomes mCurrentChapter. isRemote only changes the network base URL, from the
     * remote-config host to the fixed fallback base; local sources are still checked first.
     */
    private void playSong(int chapter, boolean isRemote) {
        try {
            // stop current
            if (mp.isPlaying()) {
                // Stopped only if it is playing; the reset below returns the player to idle in any
                // state.
                mp.stop();
            }
            // Cleared at once so the completion listener and setSpeedMode ignore the player while
            // the new source loads.
            isPrepared = false;

            // set new chapter
            mCurrentChapter = chapter;

            // create path
            @SuppressLint("DefaultLocale")
            String file = String.format(Locale.getDefault(), "%s-%s.%d.mp3", mVersionCode, mBookCode, mCurrentChapter);
            // With version code v1, book code b1 and chapter 3, the names are v1-b1.3.mp3 and
            // v1-b1.zip.
            @SuppressLint("DefaultLocale")
            String zip = String.format(Locale.getDefault(), "%s-%s.zip", mVersionCode, mBookCode);

            // The first two candidates sit in an audiobibles folder at the root of primary
            // external storage.
            String path = Environment.getExternalStorageDirectory() + "/audiobibles/" + file;
            String zipPath = Environment.getExternalStorageDirectory() + "/audiobibles/" + zip;
            String sdPath = path;
            String sdZipPath = zipPath;
            // second storage location (SD card), if any
            File[] storageLocations = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);
            // Entry 1, when present and non-null, is the app's directory on a second volume; a
            // volume that is not mounted gives null.
            if (storageLocations.length > 1 && storageLocations[1] != null) {
                // The app-specific directory sits four levels below the volume root
                // (Android/data/package/files), so four getParentFile calls reach that root.
                sdPath = storageLocations[1].getParentFile().getParentFile().getParentFile().getParentFile().toString() + "/audiobibles/" + file;
                sdZipPath = storageLocations[1].getParentFile().getParentFile().getParentFile().getParentFile().toString() + "/audiobibles/" + zip;
            }

            String url;
            // The base is followed by the version folder and the file name, for example base +
            // "v1/v1-b1.3.mp3".
            if (isRemote) {
                url = String.format(Locale.getDefault(), "%s%s/%s-%s.%d.mp3", S3_AUDIO_URL, mVersionCode, mVersionCode, mBookCode, mCurrentChapter);
            } else {
                // get audio host path
                String audioHost = FirebaseRemoteConfig.getInstance().getString("audio_host");
                // The host is read from Firebase Remote Config on each call, so it follows
                // whatever values were last activated.
                url = String.format(Locale.getDefault(), "%s%s/%s-%s.%d.mp3", audioHost, mVersionCode, mVersionCode, mBookCode, mCurrentChapter);
            }

            // broadcast event
            bus.post(new MPEvent(MPEvent.MP_STATUS_LOADING));

            // set audio stream
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // reset returns the player to the idle state, which setDataSource requires whether the
            // last chapter completed, stopped or failed.
            mp.reset();

            // Sources are tried in this order: loose file on primary storage, loose file on SD,
            // zip on primary, zip on SD, then the network URL. The first one that exists wins.
            if (new File(path).exists()) {
                Log.v("TAG", "Play local file");

                mp.setDataSource(path);
            } else if (new File(sdPath).exists()) {
                Log.v("TAG", "Play sd file");

                mp.setDataSource(sdPath);
            } else if (new File(zipPath).exists()) {
                Log.v("TAG", "Play zip file");

                // The chapter entry is looked up by the same file name, at the root of the
                // archive.
                ZipFile zipFile = new ZipFile(zipPath);
                ZipEntry zipEntry = zipFile.getEntry(file);  // chapter entry

                InputStream inputStream = zipFile.getInputStream(zipEntry);

                // The chapter is copied out whole before preparing, because the player is given a
                // descriptor of a plain file rather than a stream inside the archive.
                File tempFile = File.createTempFile("_AUDIO_", ".wav");
                FileOutputStream out = new FileOutputStream(tempFile);

                // Copies in 1 KB chunks until read returns -1 at the end of the entry.
                byte[] buffer = new byte[1024];
                int len = inputStream.read(buffer);
                while (len != -1) {
                    out.write(buffer, 0, len);
                    len = inputStream.read(buffer);

                    // Thread.interrupted clears the interrupt flag; the thrown exception abandons
                    // the copy and reaches the outer catch, so no source is set and nothing plays.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                }

                inputStream.close();
                out.close();
                zipFile.close();

                // Any failure here is printed, and the method still goes on to set the listeners
                // and call prepareAsync.
                try {
                    if (tempFile.exists()) {
                        FileInputStream fis = new FileInputStream(tempFile);

                        // The player keeps its own copy of the descriptor, so the stream is
                        // closed and the temp copy deleted once it has it.
                        mp.setDataSource(fis.getFD());
                        fis.close();
                        tempFile.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (new File(sdZipPath).exists()) {
                Log.v("TAG", "Play sd zip file");

                // Same extraction as the primary zip, reading the archive from the second volume
                // instead.
                ZipFile zipFile = new ZipFile(sdZipPath);
                ZipEntry zipEntry = zipFile.getEntry(file);  // chapter entry

                InputStream inputStream = zipFile.getInputStream(zipEntry);

                File tempFile = File.createTempFile("_AUDIO_", ".wav");
                FileOutputStream out = new FileOutputStream(tempFile);

                byte[] buffer = new byte[1024];
                int len = inputStream.read(buffer);
                while (len != -1) {
                    out.write(buffer, 0, len);
                    len = inputStream.read(buffer);

                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }

                }

                inputStream.close();
                out.close();
                zipFile.close();

                try {
                    if (tempFile.exists()) {
                        FileInputStream fis = new FileInputStream(tempFile);

                        mp.setDataSource(fis.getFD());
                        fis.close();
                        tempFile.delete();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Only reached when no local file or archive exists; the player streams from the
                // network during prepareAsync.
                mp.setDataSource(url);
                Log.v("TAG", "URL: " + url);
            }
            // Listeners are set again on every call and replace those of the previous chapter,
            // before preparing starts. They capture the isRemote value of this call.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // Runs once the source is ready, for the first attempt or for a retry from
                    // onError.
                    Log.v("TAG", "Prepared");

                    try {
                        // set speed mode
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Same mapping as setSpeedMode, applied on each prepare so a speed
                            // chosen earlier also holds for the next chapter.
                            float speed = 1.0f;
                            switch (mSpeedMode) {
                                case 1:
                                    speed = 0.5f;
                                    break;

                                case 2:
                                    speed = 0.75f;
                                    break;

                                case 3:
                                    speed = 1.0f;
                                    break;

                                case 4:
                                    speed = 1.25f;
                                    break;

                                case 5:
                                    speed = 1.5f;
                                    break;
                            }

                            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
                        }

                        // Cached before isPrepared is set, so clients that see the PREPARED event
                        // read this chapter's length.
                        duration = mediaPlayer.getDuration();
                        // Set before the PREPARED event so that listeners calling isPrepared() get
                        // true.
                        isPrepared = true;
                        bus.post(new MPEvent(MPEvent.MP_STATUS_PREPARED));

                        // Each prepared chapter starts by itself; there is no prepared-but-paused
                        // state.
                        mediaPlayer.start();
                        bus.post(new MPEvent(MPEvent.MP_STATUS_PLAYING));
                        // The first prepared chapter builds the notification and goes foreground.
                        // Later chapters update the text and play icon of the existing views.
                        if (status == null) {
                            buildNotification();
                        } else {
                            // The notification title comes from the version JSON; if it is null or
                            // has no title, parsing throws, and the catch leaves the notification
                            // unchanged.
                            String name = new JSONObject(mJsonVersion).getString("title");
                            status.contentView.setTextViewText(R.id.status_bar_track_name, name);
                            status.bigContentView.setTextViewText(R.id.status_bar_track_name, name);
                            // Reads as the book title and chapter number, for example "Book 3".
                            status.contentView.setTextViewText(R.id.status_bar_artist_name, String.format(Locale.getDefault(), "%s %d", mBookTitle, mCurrentChapter));
                            status.bigContentView.setTextViewText(R.id.status_bar_artist_name, String.format(Locale.getDefault(), "%s %d", mBookTitle, mCurrentChapter));
                            // The chapter plays now, even after a pause
                            status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
                            status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
                            // The notification is re-posted with the same id once foreground,
                            // so the existing one is replaced rather than a second one added.
                            if (isForegroundStarted) {
                                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                if (mNotificationManager != null) {
                                    mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                }
                            } else {
                                startForeground(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Returning false makes the player also call its completion listener. The isPrepared
            // check there keeps a load failure from skipping to the next chapter.
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    // retry once from the fallback host, then report the error
                    if (!isRemote) {
                        // The retried call gets isRemote true, so a second error for that chapter
                        // posts ERROR instead of retrying again. playSong clears isPrepared before
                        // this listener returns.
                        playSong(mCurrentChapter, true);
                    } else {
                        bus.post(new MPEvent(MPEvent.MP_STATUS_ERROR));
                    }

                    return false;
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Completion only advances after a real prepare, not after an error that
                    // happens while loading.
                    if (isPrepared) {
                        bus.post(new MPEvent(MPEvent.MP_STATUS_COMPLETE));
                        playNextSong();
                    }
                }
            });
            // Returns at once; onPrepared or onError follows later on the player's callback
            // thread.
            mp.prepareAsync();
        } catch (Exception ex) {
            // Any failure while choosing or setting the source ends here; the player stays idle
            // with isPrepared false, and no ERROR event is posted.
            ex.printStackTrace();
        }
    }

    /**
     * Called from the completion listener. It chooses the next item from the play mode and whether
     * a favorite is playing.
     */
    private void playNextSong() {
        try {
            //check if play favorite
            if (!mIsPlayingFavorite) {
                // load JSON
                JSONObject version = new JSONObject(mJsonVersion);
                // books, book_codes and book_num_chapters are parallel arrays: one index gives a
                // book's title, code and chapter count.
                JSONArray books = version.getJSONArray("books");
                JSONArray bookCodes = version.getJSONArray("book_codes");
                JSONArray bookChapter = version.getJSONArray("book_num_chapters");
                Log.v("TAG", "Play Mode: "+mPlayMode);

                //get number of chapter on this book
                int index = -1;
                // Linear search for the current book; the first matching code wins.
                for (int i = 0; i < bookCodes.length(); i++) {
                    if (bookCodes.getString(i).equals(mBookCode)) {
                        index = i;
                        break;
                    }
                }

                // If the book code is not in this version, playback just ends after the current
                // chapter.
                if (index == -1) {
                    return;
                }

                // Chapters run from 1 to numChapter.
                int numChapter = bookChapter.getInt(index);

                // With 50 chapters and chapter 50 done: mode 1 stops, mode 2 replays 50, mode 3
                // goes back to 1, and any other mode moves to chapter 1 of the next book, or stops
                // after the last book.
                switch (mPlayMode) {
                    case 1:
                        if (mCurrentChapter < numChapter) {
                            mCurrentChapter += 1;
                            // playSong returns before preparation finishes, so the event announces
                            // the chapter that is loading, not one already playing.
                            playSong(mCurrentChapter, false);
                            bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                        }
                        break;

                    case 2:
                        playSong(mCurrentChapter, false);
                        bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                        break;

                    case 3:
                        if (mCurrentChapter < numChapter) {
                            mCurrentChapter += 1;
                        } else {
                            mCurrentChapter = 1;
                        }

                        playSong(mCurrentChapter, false);
                        bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                        break;

                    default:
                        if (mCurrentChapter < numChapter) {
                            mCurrentChapter += 1;
                            playSong(mCurrentChapter, false);
                            bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                        } else if (index < bookCodes.length() - 1) {
                            // The book fields change before playSong so the file name and URL are
                            // built from the next book's code.
                            mCurrentChapter = 1;
                            index += 1;
                            mBookTitle = books.getString(index);
                            mBookCode = bookCodes.getString(index);
                            numChapter = bookChapter.getInt(index);

                            playSong(mCurrentChapter, false);
                            bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                        }
                        break;
                }

            } else {
                // Reloaded only when the list is empty; playFavorite is where a null list is
                // handled.
                if (ShareVariables.favorites.size() == 0) {
                    ShareVariables.loadFavorites(getApplicationContext());
                }

                // With 3 favorites and index 2 done: mode 1 stops, mode 2 replays the current
                // chapter, and any other mode wraps back to index 0.
                int numberItems = ShareVariables.favorites.size();

                switch (mPlayMode) {
                    case 1:
                        if (mFavoriteIndex < numberItems - 1) {
                            mFavoriteIndex += 1;
                            FavoriteModel data = ShareVariables.favorites.get(mFavoriteIndex);
                            mVersionCode = data.versionCode;
                            mJsonVersion = readJsonVersion(data);
                            mBookCode = data.bookCode;
                            mBookTitle = data.bookTitle;
                            playSong(data.chapterIndex, false);
                            bus.post(new MPNextFavoriteEvent(mFavoriteIndex));
                        }

                        break;

                    case 2:
                        // Replays with the fields already loaded, so the favorite is not read
                        // again.
                        playSong(mCurrentChapter, false);
                        bus.post(new MPNextFavoriteEvent(mFavoriteIndex));
                        break;

                    default:
                        if (mFavoriteIndex < numberItems - 1) {
                            mFavoriteIndex += 1;
                        } else {
                            mFavoriteIndex = 0;
                        }
                        // Loads the favorite's version, book and JSON before playSong so its paths
                        // and notification text refer to that favorite.
                        FavoriteModel data = ShareVariables.favorites.get(mFavoriteIndex);
                        mVersionCode = data.versionCode;
                        mJsonVersion = readJsonVersion(data);
                        mBookCode = data.bookCode;
                        mBookTitle = data.bookTitle;
                        playSong(data.chapterIndex, false);
                        bus.post(new MPNextFavoriteEvent(mFavoriteIndex));
                        break;
                }


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A manual skip that ignores the play mode: it stays within the book, stops after the last
     * chapter, and does not wrap the favorites list.
     */
    private void nextSong() {
        try {
            //check if play favorite
            if (!mIsPlayingFavorite) {
                // load JSON
                JSONObject version = new JSONObject(mJsonVersion);
                JSONArray bookCodes = version.getJSONArray("book_codes");
                JSONArray bookChapter = version.getJSONArray("book_num_chapters");

                //get number of chapter on this book
                int index = -1;
                for (int i = 0; i < bookCodes.length(); i++) {
                    if (bookCodes.getString(i).equals(mBookCode)) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    return;
                }

                int numChapter = bookChapter.getInt(index);

                // At the last chapter nothing happens and no event is posted.
                if (mCurrentChapter < numChapter) {
                    mCurrentChapter += 1;
                    playSong(mCurrentChapter, false);
                    bus.post(new MPNextEvent(mBookTitle, mBookCode, mCurrentChapter, numChapter));
                }
            } else {
                if (ShareVariables.favorites.size() == 0) {
                    ShareVariables.loadFavorites(getApplicationContext());
                }
                int numberItems = ShareVariables.favorites.size();

                if (mFavoriteIndex < numberItems - 1) {
                    mFavoriteIndex += 1;
                    FavoriteModel data = ShareVariables.favorites.get(mFavoriteIndex);
                    mVersionCode = data.versionCode;
                    mJsonVersion = readJsonVersion(data);
                    mBookCode = data.bookCode;
                    mBookTitle = data.bookTitle;
                    playSong(data.chapterIndex, false);
                    bus.post(new MPNextFavoriteEvent(mFavoriteIndex));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Moves back one chapter or one favorite; at chapter 1 or favorite 0 nothing changes.
     */
    private void prevSong() {
        try {
            if (!mIsPlayingFavorite) {
                // Previous chapters stay within the current book; there is no step back to the
                // previous book.
                if (mCurrentChapter > 1) {
                    mCurrentChapter -= 1;
                    playSong(mCurrentChapter, false);
                    bus.post(new MPPrevEvent(mBookTitle, mBookCode, mCurrentChapter));
                }
            } else {
                if (ShareVariables.favorites.size() == 0) {
                    ShareVariables.loadFavorites(getApplicationContext());
                }

                // The size is checked again because loading can still leave the list empty.
                if (ShareVariables.favorites.size() > 0 && mFavoriteIndex > 0) {
                    mFavoriteIndex -= 1;
                    FavoriteModel data = ShareVariables.favorites.get(mFavoriteIndex);
                    mVersionCode = data.versionCode;
                    mJsonVersion = readJsonVersion(data);
                    mBookCode = data.bookCode;
                    mBookTitle = data.bookTitle;
                    playSong(data.chapterIndex, false);
                    bus.post(new MPPrevFavoriteEvent(mFavoriteIndex));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Read JSON of the favorite's version, loading database.json from assets if needed
     */
    private String readJsonVersion(FavoriteModel data) {
        try {
            // Stays null when no version code matches, and the callers store that null in
            // mJsonVersion.
            String jVersion = null;

            // init version object
            if (ShareVariables.versions.size() == 0) {
                // ShareVariables.versions is a shared cache, filled from the bundled asset only
                // while it is empty.
                InputStream is = getApplicationContext().getAssets().open("database.json");
                StringBuilder buf = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String str;
                // readLine drops line breaks. The joined text still parses, since JSON needs no
                // breaks between tokens and allows none inside strings.
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();

                // The asset holds a top-level array with one object per version, each wrapped in a
                // VersionModel.
                JSONArray versions = new JSONArray(buf.toString());
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject eachVersion = versions.getJSONObject(i);
                    ShareVariables.versions.add(new VersionModel(eachVersion));
                }
            }

            for (int i = 0; i < ShareVariables.versions.size(); i++) {
                VersionModel versionModel = ShareVariables.versions.get(i);

                // Matched by version code; the first match wins, and its JSON is returned as text.
                if (versionModel.code.equals(data.versionCode)) {
                    jVersion = versionModel.jVersion.toString();
                    break;
                }
            }

            return jVersion;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an exception in the block, falls through to the base class result at
        // the end.
        if (intent != null) {
            try {
                // Any extras trigger a new chapter. Missing string keys give null fields, which
                // make later path building and JSON parsing fail inside their own try blocks.
                if (intent.getExtras() != null) {
                    mVersionCode = intent.getExtras().getString("VERSION_CODE");
                    mJsonVersion = intent.getExtras().getString("JSON_VERSION");
                    mBookCode = intent.getExtras().getString("BOOK_CODE");
                    mBookTitle = intent.getExtras().getString("BOOK_TITLE");


                    // Starts at chapter 1 when no chapter is given.
                    if (intent.getExtras().containsKey("CHAPTER_INDEX")) {
                        mCurrentChapter = intent.getExtras().getInt("CHAPTER_INDEX");
                    } else {
                        mCurrentChapter = 1;
                    }


                    // play new chapter
                    playSong(mCurrentChapter, false);
                }

                // An intent that carries only extras has done its job once playback has started.
                if (intent.getAction() == null) {
                    return START_NOT_STICKY;
                }

                String action = intent.getAction();
                // Except startforeground, each action string matches an intent that
                // buildNotification attaches to a notification button.
                switch (action) {
                    case "com.belsania.audiobible.action.startforeground":
                        buildNotification();
                        break;

                    case "com.belsania.audiobible.action.play":
                        // Toggles play and pause. Unlike the binder's play and pause, it saves no
                        // preferences and does not build a missing notification.
                        if (mp.isPlaying()) {
                            currentPosition = mp.getCurrentPosition();
                            mp.pause();
                            bus.post(new MPEvent(MPEvent.MP_STATUS_PAUSED));
                            if (status != null) {
                                status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                                status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                                // If the service is not in the foreground yet, it enters it with
                                // this notification; otherwise the notification is posted again.
                                if (isForegroundStarted) {
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (mNotificationManager != null) {
                                        mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                    }
                                } else {
                                    startForeground(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                }
                            }
                        } else {
                            // Resumes from the stored position, like the binder's play().
                            mp.seekTo(currentPosition);
                            mp.start();
                            bus.post(new MPEvent(MPEvent.MP_STATUS_PLAYING));
                            if (status != null) {
                                status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
                                status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
                                if (isForegroundStarted) {
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (mNotificationManager != null) {
                                        mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                    }
                                } else {
                                    startForeground(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                }
                            }
                        }
                        break;

                    // Only acts when playing, so a second pause is ignored.
                    case "com.belsania.audiobible.action.pause":
                        if (mp.isPlaying()) {
                            currentPosition = mp.getCurrentPosition();
                            mp.pause();
                            bus.post(new MPEvent(MPEvent.MP_STATUS_PAUSED));
                            if (status != null) {
                                status.contentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                                status.bigContentView.setImageViewResource(R.id.status_bar_play, R.drawable.mp_play);
                                if (isForegroundStarted) {
                                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (mNotificationManager != null) {
                                        mNotificationManager.notify(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                    }
                                } else {
                                    startForeground(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
                                }
                            }
                        }
                        break;

                    case "com.belsania.audiobible.action.stopforeground":
                        // The position and place are saved before stop, while the player still
                        // reports the position.
                        currentPosition = mp.getCurrentPosition();
                        // save settings
                        SharedPreferences.Editor editor = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE).edit();
                        editor.putString("CURRENT_VERSION_CODE", mVersionCode);
                        editor.putString("CURRENT_BOOK_CODE", mBookCode);
                        editor.putInt("CURRENT_CHAPTER", mCurrentChapter);
                        editor.putInt("CURRENT_POSITION", currentPosition);
                        editor.apply();

                        // After stop the player needs a new source and prepare; the next playSong
                        // provides both through reset.
                        mp.stop();
                        bus.post(new MPEvent(MPEvent.MP_STATUS_STOPPED));
                        // true removes the notification as the service leaves the foreground.
                        stopForeground(true);
                        stopSelf();
                        // status is kept, so the next onPrepared updates the old views and calls
                        // startForeground because this flag is false.
                        isForegroundStarted = false;
                        break;

                    case "com.belsania.audiobible.action.next":
                        // Notification next and prev buttons use the same manual skip logic as the
                        // binder methods.
                        nextSong();
                        break;

                    case "com.belsania.audiobible.action.prev":
                        prevSong();
                        break;
                }
                // Not sticky: if the system kills the service, it is not recreated with a null
                // intent.
                return START_NOT_STICKY;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The base Service returns its default start mode here.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Build notification
     */
    private void buildNotification() {
        try {
            // create view background
            RemoteViews status_bar = new RemoteViews(getPackageName(), R.layout.status_bar);
            // A collapsed and an expanded layout, given the same click intents and text so both
            // look the same.
            RemoteViews status_bar_expanded = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);
            status_bar.setViewVisibility(R.id.status_bar_icon, View.VISIBLE);
            status_bar.setViewVisibility(R.id.status_bar_album_art, View.GONE);
            status_bar_expanded.setImageViewBitmap(R.id.status_bar_album_art, ShareVariables.getDefaultAlbumArt(this));

            // Tapping the notification body opens MainActivity with an extra that asks for the
            // playing page; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching
            // PendingIntent.
            Intent notification = new Intent(this, MainActivity.class);
            notification.putExtra("action", "open_playing_page");
            notification.setAction("com.belsania.audiobible.action.main");
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notification, PendingIntent.FLAG_UPDATE_CURRENT);

            // create intents
            Intent previousIntent = new Intent(this, ABService.class);
            previousIntent.setAction("com.belsania.audiobible.action.prev");
            // All four service intents share request code 100 but stay separate PendingIntents,
            // because their actions differ and actions are part of intent equality.
            PendingIntent mPrevPendingIntent = PendingIntent.getService(this, 100, previousIntent, 0);

            Intent playIntent = new Intent(this, ABService.class);
            playIntent.setAction("com.belsania.audiobible.action.play");
            PendingIntent mPlayPendingIntent = PendingIntent.getService(this, 100, playIntent, 0);

            Intent nextIntent = new Intent(this, ABService.class);
            nextIntent.setAction("com.belsania.audiobible.action.next");
            PendingIntent mNextPendingIntent = PendingIntent.getService(this, 100, nextIntent, 0);

            Intent exitIntent = new Intent(this, ABService.class);
            exitIntent.setAction("com.belsania.audiobible.action.stopforeground");
            PendingIntent mExitPendingIntent = PendingIntent.getService(this, 100, exitIntent, 0);

            // add play actions
            status_bar.setOnClickPendingIntent(R.id.status_bar_play, mPlayPendingIntent);
            status_bar_expanded.setOnClickPendingIntent(R.id.status_bar_play, mPlayPendingIntent);
            status_bar.setOnClickPendingIntent(R.id.status_bar_next, mNextPendingIntent);
            status_bar_expanded.setOnClickPendingIntent(R.id.status_bar_next, mNextPendingIntent);
            status_bar.setOnClickPendingIntent(R.id.status_bar_prev, mPrevPendingIntent);
            status_bar_expanded.setOnClickPendingIntent(R.id.status_bar_prev, mPrevPendingIntent);
            status_bar.setOnClickPendingIntent(R.id.status_bar_collapse, mExitPendingIntent);
            status_bar_expanded.setOnClickPendingIntent(R.id.status_bar_collapse, mExitPendingIntent);

            // set view data
            status_bar.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);
            // Built with the pause icon because it is normally built while playing; pause() sets
            // the play icon right after building one.
            status_bar_expanded.setImageViewResource(R.id.status_bar_play, R.drawable.mp_pause);

            // If mJsonVersion is null or lacks a title, this throws, and the catch skips the rest,
            // leaving status and the foreground state as they were.
            String name = new JSONObject(mJsonVersion).getString("title");
            status_bar.setTextViewText(R.id.status_bar_track_name, name);
            status_bar_expanded.setTextViewText(R.id.status_bar_track_name, name);
            status_bar.setTextViewText(R.id.status_bar_artist_name, String.format(Locale.getDefault(), "%s %d", mBookTitle, mCurrentChapter));
            status_bar_expanded.setTextViewText(R.id.status_bar_artist_name, String.format(Locale.getDefault(), "%s %d", mBookTitle, mCurrentChapter));

            // build status
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id matches the one created in onCreate; older platforms have no
                // channels.
                status = new Notification.Builder(this, "ab-channel-01").build();
            } else {
                status = new Notification.Builder(this).build();
            }

            // The custom layouts are set directly on the built notification, replacing the
            // builder's default views.
            status.contentView = status_bar;
            status.bigContentView = status_bar_expanded;
            // An ongoing event cannot be swiped away; closing goes through the collapse button and
            // the stopforeground action.
            status.flags = Notification.FLAG_ONGOING_EVENT;
            status.icon = R.mipmap.ic_launcher;
            status.contentIntent = pendingIntent;

            // set foreground
            startForeground(ShareVariables.NOTIFICATION_ID.FOREGROUND_SERVICE, status);
            // The flag is set only after startForeground has succeeded, so later updates use
            // notify instead of startForeground.
            isForegroundStarted = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
