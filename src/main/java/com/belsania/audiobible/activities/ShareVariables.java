/*
 * Holds the app's shared state in static fields, and reads and writes it. Favorites, bookmarks,
 * histories and schedules are each saved to their own JSON file in the cache directory and read
 * back with Gson. Loading replaces the list object, so a load must run before a screen builds an
 * adapter on that list. Downloaded book zips are found by scanning up to three storage folders and
 * matching their file names against the loaded versions. Downloads in progress are rebuilt from
 * container names in the same way. Every disk and JSON failure is printed and then dropped.
 */
package com.belsania.audiobible.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belsania.audiobible.R;
import com.belsania.audiobible.models.BookmarkModel;
import com.belsania.audiobible.models.DownloadModel;
import com.belsania.audiobible.models.FavoriteModel;
import com.belsania.audiobible.models.HistoryModel;
import com.belsania.audiobible.models.ScheduleModel;
import com.belsania.audiobible.models.VersionModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;

public class ShareVariables {

    public static String versionCode;
    public static String versionAuthor;
    public static String versionTitle;
    public static String selectedBookTitle;
    public static String selectedBookCode;
    public static int selectedBookNumChapters;
    public static String jsonVersion;

    // Shared Preferences
    public static final String SHARED_PREFERENCES  = "AB_PREFERENCES";

    /**
     * Holds the loaded versions. The download scans below match container names against each
     * version's code and its jVersion JSON, so they find nothing while this list is empty.
     */
    public static ArrayList<VersionModel> versions = new ArrayList<>();

    public static ArrayList<FavoriteModel> favorites = new ArrayList<>();
    public static ArrayList<BookmarkModel> bookmarks = new ArrayList<>();
    public static ArrayList<HistoryModel> histories = new ArrayList<>();
    public static ArrayList<ScheduleModel> schedules = new ArrayList<>();

    /**
     * Both lists are cleared and refilled on each scan or update, not added to.
     */
    public static ArrayList<DownloadModel> downloadings = new ArrayList<>();
    public static ArrayList<DownloadModel> downloadeds = new ArrayList<>();

    /**
     * These strings are intent actions, so every sender and receiver of these actions must use the
     * same constants.
     */
    public interface ACTION {
        public static String MAIN_ACTION = "com.belsania.audiobible.action.main";
        public static String PREV_ACTION = "com.belsania.audiobible.action.prev";
        public static String PLAY_ACTION = "com.belsania.audiobible.action.play";
        public static String PAUSE_ACTION = "com.belsania.audiobible.action.pause";
        public static String NEXT_ACTION = "com.belsania.audiobible.action.next";
        public static String STARTFOREGROUND_ACTION = "com.belsania.audiobible.action.startforeground";
        public static String STOPFOREGROUND_ACTION = "com.belsania.audiobible.action.stopforeground";
    }

    public interface NOTIFICATION_ID {
        /**
         * The two ids differ, so the foreground and download notifications are posted separately
         * and neither replaces the other.
         */
        public static int FOREGROUND_SERVICE = 101;
        public static int DOWNLOAD_SERVICE = 102;
    }

    public static Bitmap getDefaultAlbumArt(Context context) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // Decodes the launcher icon. A failed decode, or any Error or Exception thrown here
            // (such as running out of memory), leaves bm as null, and callers must handle that.
            bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher, options);
        } catch (Error ee) {
        } catch (Exception e) {
        }
        return bm;
    }

    public static void saveFavorites(Context context) {
        try {
            Gson gson = new Gson();
            // Writes the whole list as one JSON array. FileWriter truncates the file first, so
            // each save replaces the previous contents.
            String jsonList = gson.toJson(ShareVariables.favorites);

            try (FileWriter writer = new FileWriter(new File(context.getCacheDir(),"favorites.txt"))) {
                writer.write(jsonList);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadFavorites(Context context) {
        try {
            File file = new File(context.getCacheDir(), "favorites.txt");
            // A missing file leaves the list as it is. Files in the cache directory can be removed
            // by the system, and then the list is kept in the same way.
            if(!file.exists()) return;

            byte[] bytes;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                // available() gives the number of bytes left in the open file, so the buffer is
                // sized to hold the whole file before it is turned into a string.
                bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
            }

            String content = new String(bytes);

            Gson gson = new Gson();
            Type type = new TypeToken<List<FavoriteModel>>(){}.getType();
            // This replaces the list object rather than filling it, so adapters still holding the
            // old list do not see the loaded data. Gson returns null for an empty file, and then
            // the list keeps what it holds, as when there is no file.
            ArrayList<FavoriteModel> loaded = gson.fromJson(content, type);
            if (loaded != null) ShareVariables.favorites = loaded;
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveBookmarks(Context context) {
        try {
            Gson gson = new Gson();
            // Same format as favorites, written to its own file.
            String jsonList = gson.toJson(ShareVariables.bookmarks);

            try (FileWriter writer = new FileWriter(new File(context.getCacheDir(),"bookmarks.txt"))) {
                writer.write(jsonList);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadBookmarks(Context context) {
        try {
            File file = new File(context.getCacheDir(), "bookmarks.txt");
            // A missing file leaves bookmarks unchanged.
            if(!file.exists()) return;

            byte[] bytes;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
            }

            String content = new String(bytes);

            Gson gson = new Gson();
            Type type = new TypeToken<List<BookmarkModel>>(){}.getType();
            // Same as for favorites: the list object is replaced, and kept if the file is empty.
            ArrayList<BookmarkModel> loaded = gson.fromJson(content, type);
            if (loaded != null) ShareVariables.bookmarks = loaded;
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveHistories(Context context) {
        try {
            Gson gson = new Gson();
            // Same format as favorites, written to its own file.
            String jsonList = gson.toJson(ShareVariables.histories);

            try (FileWriter writer = new FileWriter(new File(context.getCacheDir(),"histories.txt"))) {
                writer.write(jsonList);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadHistories(Context context) {
        try {
            File file = new File(context.getCacheDir(), "histories.txt");
            // A missing file leaves histories unchanged.
            if(!file.exists()) return;

            byte[] bytes;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
            }

            String content = new String(bytes);

            Gson gson = new Gson();
            Type type = new TypeToken<List<HistoryModel>>(){}.getType();
            // Same as for favorites: the list object is replaced, and kept if the file is empty.
            ArrayList<HistoryModel> loaded = gson.fromJson(content, type);
            if (loaded != null) ShareVariables.histories = loaded;
        }  catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveSchedules(Context context) {
        try {
            Gson gson = new Gson();
            // ScheduleActivity saves right after clearing this list, so the file is kept in step
            // with removals made there.
            String jsonList = gson.toJson(ShareVariables.schedules);

            try (FileWriter writer = new FileWriter(new File(context.getCacheDir(),"schedules.txt"))) {
                writer.write(jsonList);
                writer.flush();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadSchedules(Context context) {
        try {
            File file = new File(context.getCacheDir(), "schedules.txt");
            // With no file the method returns here, so the pruning below does not run.
            if(!file.exists()) return;

            byte[] bytes;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
            }

            String content = new String(bytes);

            Gson gson = new Gson();
            Type type = new TypeToken<List<ScheduleModel>>(){}.getType();
            // The ScheduleActivity adapter keeps the list it was given, so loading must happen
            // before that screen is created. An empty file keeps the list, as for favorites.
            ArrayList<ScheduleModel> loaded = gson.fromJson(content, type);
            if (loaded != null) ShareVariables.schedules = loaded;

            // Drop schedules whose time has already passed
            Long currentTime = new GregorianCalendar().getTimeInMillis();
            int i=0;
            while(i<ShareVariables.schedules.size()) {
                // The index moves on only when nothing is removed, because remove(i) shifts the
                // later items down into slot i. With times [5, 20, 8] and a current time of 10: 5
                // is removed (i stays 0), 20 is kept (i becomes 1), 8 is removed, which leaves
                // [20].
                if(ShareVariables.schedules.get(i).time<currentTime) {
                    ShareVariables.schedules.remove(i);
                } else {
                    i++;
                }
            }

        }  catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadDownloads(Context context) {
        // Rebuilds only downloadeds from the files on disk; downloadings is left unchanged.
        ShareVariables.scanDownloadedZipAudioBooks(context);
    }

    private static void scanDownloadedZipAudioBooks(Context context) {
        try {
            ShareVariables.downloadeds.clear();

            // These are parallel lists: index k of downLocals tells whether the container at index
            // k was found on local storage.
            List<String> downContainers = new ArrayList<String>();
            List<Boolean> downLocals = new ArrayList<Boolean>();
            String downPath;
            File directory;
            File[] files;

            // Each returned files directory is four levels below its storage root (files, package,
            // data, Android), so the four getParentFile calls reach the root, where an audiobibles
            // folder is read.
            File[] extStorages = ContextCompat.getExternalFilesDirs(context, null);
            // Each storage gets its own try, so a failure on one (such as a null parent) still
            // lets the others be scanned.
            try {
                if(extStorages.length>0 && extStorages[0] != null) {
                    downPath = extStorages[0].getParentFile().getParentFile().getParentFile().getParentFile().toString()+"/audiobibles";
                    directory = new File(downPath);
                    Log.v("TAG", "Path 1: "+directory.toString());
                    files = directory.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".zip");
                        }
                    });
                    if(files!=null) {
                        for (int i = 0; i < files.length; i++) {
                            // The container code is the file name up to its first dot, so
                            // "V1-B2.zip" gives "V1-B2".
                            String code = files[i].getName().split("\\.")[0];
                            // The first folder to list a code wins, so the same zip found on two
                            // storages is counted once and takes its locality flag from the
                            // earlier scan.
                            if(!downContainers.contains(code)) {
                                downContainers.add(code);
                                downLocals.add(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(extStorages.length>1 && extStorages[1] != null) {
                    downPath = extStorages[1].getParentFile().getParentFile().getParentFile().getParentFile().toString()+"/audiobibles";
                    directory = new File(downPath);
                    Log.v("TAG", "Path 2: "+directory.toString());
                    files = directory.listFiles(new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith(".zip");
                        }
                    });
                    if(files!=null) {
                        for (int i = 0; i < files.length; i++) {
                            String code = files[i].getName().split("\\.")[0];
                            if(!downContainers.contains(code)) {
                                downContainers.add(code);
                                // Only zips that are first found in the second storage are marked
                                // as not local.
                                downLocals.add(false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Primary external storage is scanned last; its zips are marked local, like those in
            // the first folder.
            downPath = Environment.getExternalStorageDirectory().toString()+"/audiobibles";
            directory = new File(downPath);
            files = directory.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".zip");
                }
            });
            if(files!=null) {
                for (int i = 0; i < files.length; i++) {
                    String code = files[i].getName().split("\\.")[0];
                    if(!downContainers.contains(code)) {
                        downContainers.add(code);
                        downLocals.add(true);
                    }
                }
            }

            for (int i=0;i<downContainers.size();i++) {
                String container = downContainers.get(i);
                Boolean isLocalStorage = downLocals.get(i);
                // The split is at the last hyphen, so version codes may contain hyphens but book
                // codes may not. A name with no hyphen is no book zip, and is passed over.
                if (!container.contains("-")) continue;
                String versionCode = container.substring(0, container.lastIndexOf("-"));
                // For example, "V1-B2" gives version "V1" and book "B2", and "A-B-C" gives version
                // "A-B" and book "C".
                String bookCode = container.substring(container.lastIndexOf("-") + 1);

                for (VersionModel model : ShareVariables.versions) {

                    if (versionCode.equals(model.code)) {

                        // The books and book_codes arrays are parallel: the name at index j
                        // belongs to the code at index j. A JSON error jumps to the outer catch
                        // and ends the scan, so downloadeds keeps only what was added before it.
                        JSONArray jNames = model.jVersion.getJSONArray("books");
                        JSONArray jCodes = model.jVersion.getJSONArray("book_codes");
                        for (int j = 0; j < jCodes.length(); j++) {
                            if (bookCode.equals(jCodes.getString(j))) {
                                DownloadModel item = new DownloadModel(model.title, versionCode, bookCode, jNames.getString(j));
                                item.isLocalStorage = isLocalStorage;
                                ShareVariables.downloadeds.add(item);
                            }
                        }

                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Containers use the same "version-book" form as the zip names. Each one must contain a
     * hyphen; otherwise substring throws, and the catch ends the update with only the earlier
     * entries added. isLocalStorage is not set on these items.
     */
    public static void updateDownloadingZipAudioBooks(List<String> containers) {
        try {
            ShareVariables.downloadings.clear();

            for (String container : containers) {
                String versionCode = container.substring(0, container.lastIndexOf("-"));
                String bookCode = container.substring(container.lastIndexOf("-") + 1);

                for (VersionModel model : ShareVariables.versions) {

                    if (versionCode.equals(model.code)) {

                        JSONArray jNames = model.jVersion.getJSONArray("books");
                        JSONArray jCodes = model.jVersion.getJSONArray("book_codes");
                        for (int i = 0; i < jCodes.length(); i++) {
                            if (bookCode.equals(jCodes.getString(i))) {
                                DownloadModel item = new DownloadModel(model.title, versionCode, bookCode, jNames.getString(i));
                                ShareVariables.downloadings.add(item);
                            }
                        }

                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True while a network is still connecting as well as once it is connected; false when
        // there is no active network.
        return (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
    }
}
