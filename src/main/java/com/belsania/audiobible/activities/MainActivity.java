/*
 * Runs the app's home screen: it lists the books of the selected Bible version, lets the user
 * search the list and open a book, and reaches the other screens through a navigation drawer.
 * onCreate loads the version catalogue from a bundled JSON asset, restores or picks the current
 * version into ShareVariables and the books list, starts a background load of the saved lists, and
 * binds to ABService, whose ABInterface proxy drives the now-playing button. Banner ads show
 * unless HAS_REMOVE_ADS is set, and the billing callbacks set that flag when a "remove_ad"
 * purchase is found. EventBus events for version changes and finished downloads update the shared
 * state and the list between the register call in onCreate and the unregister call in onDestroy.
 */
package com.belsania.audiobible.activities;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import com.android.billingclient.api.SkuDetailsParams;
import com.belsania.audiobible.ABInterface;
import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.adapters.BookAdapter;
import com.belsania.audiobible.events.ChangeVersionEvent;
import com.belsania.audiobible.events.DownloadCompleteEvent;
import com.belsania.audiobible.models.BookModel;
import com.belsania.audiobible.models.DownloadModel;
import com.belsania.audiobible.models.VersionModel;
import com.belsania.audiobible.receivers.RemoteControlReceiver;
import com.belsania.audiobible.services.ABService;
import com.github.fernandodev.easyratingdialog.library.EasyRatingDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own drawer-item listener and book-list click listener, so both kinds of choice
 * arrive in methods of this class.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener {
    /**
     * Three request codes let onRequestPermissionsResult tell which of the three possible
     * permission requests a result answers, and so which help toasts apply.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 113;
    private static final int REQUEST_PHONE_PERMISSION = 114;
    private static final int REQUEST_BOTH_PERMISSIONS = 112;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    TextView textVersion, textAuthor;
    ListView listViewBooks;
    FloatingActionButton fab;
    /**
     * Backing list handed to the adapter, so it is cleared and refilled in place and never
     * replaced; each refill is followed by notifyDataSetChanged.
     */
    ArrayList<BookModel> books;
    BookAdapter adapter;
    /**
     * Remote proxy to ABService; null until mConnection's onServiceConnected runs and again after
     * a disconnect, so the button handler and onResume check it before use.
     */
    ABInterface abInterface;
    EasyRatingDialog easyRatingDialog;
    /**
     * Assigned only in the ad-showing branch of onCreate, so it stays null when HAS_REMOVE_ADS was
     * already set at start.
     */
    AdView mAdView;
    private final EventBus bus = EventBus.getDefault();
    private AudioManager mAudioManager;
    private ComponentName mRemoteControlResponder;
    /**
     * Built only in the ad-showing branch, so it is null for users who had already removed ads;
     * its other user, the remove-ad drawer item, is hidden in that case.
     */
    private BillingClient mBillingClient;
    /**
     * Purchase parameters for the remove_ad product; null until the SKU details arrive and reset
     * to null when the query returns none, in which case the drawer item does nothing.
     */
    private BillingFlowParams mBillingFlowParams;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*Firebase Remote Config*/
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The defaults from the XML resource apply until fetched values are activated.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.default_values);
        long cacheExpiration = 7200; // 2 hours in seconds.
        // cacheExpiration is the amount of time fetched data is cached.
        // In this case, 2 hours.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        Log.v("TAG", "Fetch Succeeded");
                        // Fetched values must be activated before they are returned.
                        mFirebaseRemoteConfig.fetchAndActivate();
                    } else {
                        Log.v("TAG", "Fetch Failed");
                    }
                });

        fab = findViewById(R.id.fabNowPlaying);
        // Three outcomes: while the service plays, open the matching player screen with the live
        // position read from the service; otherwise, if a resume point was saved, open
        // PlayingActivity to continue from it; otherwise nothing happens.
        fab.setOnClickListener(view -> {
            try {
                if (abInterface != null && abInterface.isPlaying()) {
                    // Favorites playback has its own screen and is addressed by favorite index
                    // instead of version, book and chapter.
                    if (!abInterface.isPlayingFavorite()) {
                        Intent intent = new Intent(MainActivity.this, PlayingActivity.class);
                        intent.putExtra("NOW_PLAYING", true);
                        intent.putExtra("VERSION_CODE", abInterface.getVersionCode());
                        intent.putExtra("BOOK_CODE", abInterface.getBookCode());
                        intent.putExtra("CHAPTER_INDEX", abInterface.getChapterIndex());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.this, PlayingFavoriteActivity.class);
                        intent.putExtra("NOW_PLAYING", true);
                        intent.putExtra("FAVORITE_INDEX", abInterface.getFavoriteIndex());
                        startActivity(intent);
                    }
                } else {
                    SharedPreferences pref = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
                    // CURRENT_POSITION in the AUDIO_BIBLE preferences marks a saved resume point;
                    // the other CURRENT_ keys are read with empty or zero defaults if they are
                    // absent.
                    if (pref.contains("CURRENT_POSITION")) {
                        Intent intent = new Intent(MainActivity.this, PlayingActivity.class);
                        intent.putExtra("SHOULD_PLAY", true);
                        intent.putExtra("HAS_BOOKMARK", true);
                        intent.putExtra("PLAYED_SECONDS", pref.getInt("CURRENT_POSITION", 0));
                        intent.putExtra("VERSION_CODE", pref.getString("CURRENT_VERSION_CODE", ""));
                        intent.putExtra("BOOK_CODE", pref.getString("CURRENT_BOOK_CODE", ""));
                        intent.putExtra("CHAPTER_INDEX", pref.getInt("CURRENT_CHAPTER", 0));
                        startActivity(intent);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Both the drawer and the navigation view are null-checked, and the drawer toggle is only
        // wired when the drawer exists.
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }
        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
            try {
                View headerView = navigationView.getHeaderView(0);
                TextView textAppVersion = headerView.findViewById(R.id.textAppVersion);
                String versionName = "1.9.6";
                int versionCode = 49;
                textAppVersion.setText(String.format(Locale.getDefault(), "%s.%d", versionName, versionCode));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        textVersion = findViewById(R.id.textVersion);
        textAuthor = findViewById(R.id.textAuthor);
        listViewBooks = findViewById(R.id.listViewBooks);

        books = new ArrayList<>();
        adapter = new BookAdapter(this, books);
        listViewBooks.setAdapter(adapter);
        listViewBooks.setOnItemClickListener(this);

        // readDatabase runs on the main thread so the book list is filled during onCreate;
        // LoadData then fills the other shared lists off the main thread and refreshes the list
        // when done.
        readDatabase(this);
        new LoadData().execute();

        Intent intent = new Intent(this, ABService.class);
        // BIND_AUTO_CREATE starts the service if needed; this call does not set abInterface, which
        // only happens later in mConnection's callback.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        bus.register(this);

        /*Easy Rating*/
        easyRatingDialog = new EasyRatingDialog(this);
        /*Permission*/
        boolean permissionGranted = (
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean phonePermissionGranted = (
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        // The four grant combinations map to one request each: storage only, phone only, both when
        // both are missing, and none when both are granted.
        if (!permissionGranted && phonePermissionGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION);
        } else if (permissionGranted && !phonePermissionGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_PHONE_PERMISSION);
        } else if (!permissionGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE
                    },
                    REQUEST_BOTH_PERMISSIONS);
        }
        /*Media Button*/
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Component of the media-button receiver; it is registered on every resume and
        // unregistered in onDestroy.
        mRemoteControlResponder = new ComponentName(getPackageName(),
                RemoteControlReceiver.class.getName());
        /*Google Ads*/
        MobileAds.initialize(this);
        /*Check if user paid to remove ads*/
        SharedPreferences pref = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
        // A recorded ad-removal purchase skips the banner and the whole billing setup, and only
        // hides the drawer's remove-ad item.
        if (pref.getBoolean("HAS_REMOVE_ADS", false)) {
            if (navigationView != null) {
                MenuItem removeAdItem = navigationView.getMenu().findItem(R.id.nav_remove_ad);
                removeAdItem.setVisible(false);
            }
        } else {
            try {
                mAdView = findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // Code to be executed when an ad request fails.
                        Log.v("TAG", "onAdFailedToLoad: " + adError.getMessage());
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.v("TAG", "onAdLoaded");
                        // The preference is read again because a purchase may have been recorded
                        // while the ad was loading; the banner is only made visible if none was.
                        SharedPreferences pref1 = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
                        if (!pref1.getBoolean("HAS_REMOVE_ADS", false)) {
                            mAdView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
            /*Billing Library*/
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener((billingResult, purchases) -> {
                        try {
                            // A cancelled or failed flow, or a null purchase list, changes
                            // nothing.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                                for (Purchase purchase : purchases) {
                                    //check if he bought remove_ad
                                    if (purchase.getSkus().contains("remove_ad")
                                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        acknowledgeIfNeeded(purchase);
                                        SharedPreferences pref1 = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
                                        SharedPreferences.Editor editor1 = pref1.edit();
                                        editor1.putBoolean("HAS_REMOVE_ADS", true);
                                        editor1.apply();
                                        //hide ads
                                        mAdView.setVisibility(View.GONE);
                                        //remove menu
                                        NavigationView navigationView1 = findViewById(R.id.nav_view);
                                        if (navigationView1 != null) {
                                            MenuItem removeAdItem = navigationView1.getMenu().findItem(R.id.nav_remove_ad);
                                            removeAdItem.setVisible(false);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }).enablePendingPurchases()
                    .build();
            // Queries can only run after setup reports OK, so both the owned-purchase check and
            // the product lookup start from this callback; onBillingServiceDisconnected does
            // nothing, and the drawer handler checks isReady before starting a purchase.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        // Query owned purchases
                        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (purchasesResult, purchaseList) -> {
                            try {
                                // Process the result.
                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && purchaseList != null) {
                                    // Collected as a flag so that several matching records, say
                                    // two, still save the preference and hide the ads only once,
                                    // after the loop.
                                    int bRemoveAds = 0;
                                    for (Purchase record : purchaseList) {
                                        if (record.getSkus().contains("remove_ad")
                                                && record.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                            acknowledgeIfNeeded(record);
                                            bRemoveAds = 1;
                                        }
                                    }
                                    if (bRemoveAds == 1) {
                                        SharedPreferences pref1 = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
                                        SharedPreferences.Editor editor1 = pref1.edit();
                                        editor1.putBoolean("HAS_REMOVE_ADS", true);
                                        editor1.apply();
                                        //hide ads
                                        mAdView.setVisibility(View.GONE);
                                        //remove menu
                                        NavigationView navigationView1 = findViewById(R.id.nav_view);
                                        if (navigationView1 != null) {
                                            MenuItem removeAdItem = navigationView1.getMenu().findItem(R.id.nav_remove_ad);
                                            removeAdItem.setVisible(false);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        // Query details
                        List<String> skuList = new ArrayList<>();
                        skuList.add("remove_ad");
                        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                                .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();
                        // Only the first returned detail is kept, which with the one-id list above
                        // is the remove_ad product.
                        mBillingClient.querySkuDetailsAsync(params, (detailsResult, skuDetailsList) -> {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                mBillingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();
                            } else {
                                mBillingFlowParams = null;
                            }
                        });
                    }
                }
            });
        }
        //Open Google Play
        try {
            // A launch intent with action "open_store" opens the app's store page; the block below
            // does the same for "open_google_play", and "open_playing_page" is handled once the
            // service connects.
            if (getIntent() != null && getIntent().getExtras() != null) {
                Bundle extras = getIntent().getExtras();
                if (extras.containsKey("action")) {
                    if (extras.getString("action", "").equals("open_store")) {
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("market://details?id=com.belsania.audiobible"));
                        startActivity(intent1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Open Google Play
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            // An absent action key reads as the empty string, so it only logs "No action".
            String action = extras.getString("action", "");
            if (action.equals("open_google_play")) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(Uri.parse("market://details?id=com.belsania.audiobible"));
                startActivity(intent2);
            } else {
                Log.v("TAG", "No action");
            }
        } else {
            Log.v("TAG", "No extras");
        }
    }

    /**
     * Play Billing refunds in-app purchases that stay unacknowledged, so every owned remove_ad
     * purchase found by either callback passes through here; already acknowledged ones are skipped
     * and the acknowledgement result is not checked.
     */
    private void acknowledgeIfNeeded(Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(ackParams, ackResult -> {
            });
        }
    }

    @Subscribe
    public void onEvent(DownloadCompleteEvent event) {
        String fullCode = event.getBookCode();
        Log.v("TAG", "Download complete " + fullCode);
        String versionCode = fullCode.substring(0, fullCode.lastIndexOf("-"));
        String bookCode = fullCode.substring(fullCode.lastIndexOf("-") + 1);
        // When no entry matches, the loop leaves index equal to the list size, and the check below
        // then ignores the event.
        int index = 0;
        for (; index < ShareVariables.downloadings.size(); index++) {
            DownloadModel model = ShareVariables.downloadings.get(index);
            if (model.versionCode.equals(versionCode) && model.bookCode.equals(bookCode)) {
                break;
            }
        }
        if (index < ShareVariables.downloadings.size()) {
            // The finished entry moves to the front of downloadeds, so the newest completed
            // download comes first, and then the list is refreshed.
            ShareVariables.downloadeds.add(0, ShareVariables.downloadings.get(index));
            ShareVariables.downloadings.remove(index);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A denial only shows a long help toast and nothing is requested again; an empty result
        // array, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION:
                try {
                    if (grantResults.length == 0
                            || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        ToastCompat.makeText(MainActivity.this, getString(R.string.storage_permission_help), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_PHONE_PERMISSION:
                try {
                    if (grantResults.length == 0
                            || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        ToastCompat.makeText(MainActivity.this, getString(R.string.phone_permission_help), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_BOTH_PERMISSIONS:
                try {
                    // The results come in the order asked, storage first, then phone; each denial
                    // shows its own help, storage's first.
                    if (grantResults.length == 0
                            || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // Because of the else-if, a result with both permissions denied shows only
                        // the storage help, never both toasts.
                        ToastCompat.makeText(MainActivity.this, getString(R.string.storage_permission_help), Toast.LENGTH_LONG).show();
                    } else if (grantResults.length < 2
                            || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                        ToastCompat.makeText(MainActivity.this, getString(R.string.phone_permission_help), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating dialog is told of every start here and gets a chance to show on every resume.
        easyRatingDialog.onStart();
    }

    @Override
    public void onResume() {
        // The button shows when the service is playing or a resume point is saved, and is hidden
        // otherwise; the preference check runs last so it can override a hidden state. Example:
        // service bound but idle and CURRENT_POSITION saved gives VISIBLE.
        super.onResume();
        try {
            if (abInterface != null) {
                if (abInterface.isPlaying())
                    fab.setVisibility(View.VISIBLE);
                else
                    fab.setVisibility(View.GONE);
            } else {
                fab.setVisibility(View.GONE);
            }
            SharedPreferences pref = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
            if (pref.contains("CURRENT_POSITION"))
                fab.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        easyRatingDialog.showIfNeeded();
        // Registering again on each resume claims the media buttons after another app may have
        // taken them; the one unregister call is in onDestroy.
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
    }

    @Override
    public void onDestroy() {
        // Releases what onCreate and onResume set up: the service binding, the bus subscription,
        // the media-button receiver and, if it was created, the banner.
        unbindService(mConnection);
        bus.unregister(this);
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
        // The banner exists only while ads are shown
        if (mAdView != null) mAdView.destroy();
        super.onDestroy();
    }

    /**
     * The binding completes asynchronously, so onResume may run first with abInterface still null;
     * this callback therefore repeats its button logic, honours an "open_playing_page" launch
     * action and pushes the saved play and speed modes into the service.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            abInterface = ABInterface.Stub.asInterface(iBinder);
            try {
                if (abInterface.isPlaying()) {
                    fab.setVisibility(View.VISIBLE);
                    try {
                        if (getIntent() != null && getIntent().getExtras() != null) {
                            Bundle extras = getIntent().getExtras();
                            if (extras.containsKey("action")) {
                                String action = extras.getString("action", "");
                                // The playing page opens only when the service is actually
                                // playing; otherwise this launch action has no effect.
                                if (action.equals("open_playing_page")) {
                                    boolean isPlayingFavorite = abInterface.isPlayingFavorite();
                                    if (!isPlayingFavorite) {
                                        Intent intent = new Intent(MainActivity.this, PlayingActivity.class);
                                        intent.putExtra("NOW_PLAYING", true);
                                        intent.putExtra("VERSION_CODE", abInterface.getVersionCode());
                                        intent.putExtra("BOOK_CODE", abInterface.getBookCode());
                                        intent.putExtra("CHAPTER_INDEX", abInterface.getChapterIndex());
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(MainActivity.this, PlayingFavoriteActivity.class);
                                        intent.putExtra("NOW_PLAYING", true);
                                        intent.putExtra("FAVORITE_INDEX", abInterface.getFavoriteIndex());
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    fab.setVisibility(View.GONE);
                }
                SharedPreferences pref = getSharedPreferences("AUDIO_BIBLE", MODE_PRIVATE);
                if (pref.contains("CURRENT_POSITION"))
                    fab.setVisibility(View.VISIBLE);
                // Modes are pushed into the service on every connection; when nothing was saved,
                // the defaults 1 and 3 are used.
                int playMode = pref.getInt("PLAY_MODE", 1);
                abInterface.setPlayMode(playMode);
                int speedMode = pref.getInt("SPEED_MODE", 3);
                abInterface.setSpeedMode(speedMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the button handler and onResume treat the service as absent until it
            // reconnects.
            abInterface = null;
        }
    };

    @Subscribe
    public void onEvent(ChangeVersionEvent event) {
        try {
            String newVersionCode = event.getVersion().code;
            if (!newVersionCode.equals(ShareVariables.versionCode)) {
                JSONObject jVersion = event.getVersion().jVersion;
                ShareVariables.jsonVersion = jVersion.toString();
                ShareVariables.versionCode = jVersion.getString("code");
                ShareVariables.versionTitle = jVersion.getString("title");
                ShareVariables.versionAuthor = jVersion.getString("author");
                textVersion.setText(jVersion.getString("title"));
                textAuthor.setText(jVersion.getString("author"));
                JSONArray jBooks = jVersion.getJSONArray("books");
                JSONArray jBookCodes = jVersion.getJSONArray("book_codes");
                JSONArray jBookNumChapters = jVersion.getJSONArray("book_num_chapters");
                books.clear();
                // books, book_codes and book_num_chapters are parallel arrays read at the same
                // index, and books sets the count; a shorter companion array throws JSONException,
                // which the catch logs, leaving the list partly rebuilt.
                for (int i = 0; i < jBooks.length(); i++) {
                    books.add(new BookModel(jBookCodes.getString(i),
                            jBooks.getString(i),
                            jBookNumChapters.getInt(i)));
                }
                adapter.notifyDataSetChanged();
                // filter("") clears any search applied to the old list, and the selection call
                // scrolls back to the top.
                adapter.filter("");
                listViewBooks.setSelectionAfterHeaderView();
                /*put selected version*/
                SharedPreferences pref = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("SELECTED_VERSION", ShareVariables.jsonVersion);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readDatabase(Context context) {
        try {
            //Read database
            InputStream is = context.getAssets().open("database.json");
            StringBuilder jString = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // Lines are joined without their newlines, which JSON parsing does not need.
            while ((line = reader.readLine()) != null) {
                jString.append(line);
            }
            reader.close();
            SharedPreferences pref = getSharedPreferences("AB_PREFERENCES", MODE_PRIVATE);
            // Whether a version was saved decides the path: on the first start the default
            // catalogue entry fills the list and is saved; on later starts the saved JSON is
            // restored instead.
            boolean hasSelectedVersion = pref.contains("SELECTED_VERSION");

            // Cleared first so a repeated call does not duplicate the catalogue.
            ShareVariables.versions.clear();
            JSONArray jData = new JSONArray(jString.toString());
            for (int i = 0; i < jData.length(); i++) {
                JSONObject jObj = jData.getJSONObject(i);
                ShareVariables.versions.add(new VersionModel(jObj));
                String code = jObj.getString("code");
                // Only the entry with code "esv-mclean" serves as the default; if the catalogue
                // lacks it, the books list is not filled here.
                if (code.equals("esv-mclean")) {
                    if (!hasSelectedVersion) {
                        ShareVariables.jsonVersion = jObj.toString();
                        ShareVariables.versionCode = code;
                        ShareVariables.versionTitle = jObj.getString("title");
                        ShareVariables.versionAuthor = jObj.getString("author");
                        textVersion.setText(jObj.getString("title"));
                        textAuthor.setText(jObj.getString("author"));
                        JSONArray jBooks = jObj.getJSONArray("books");
                        JSONArray jBookCodes = jObj.getJSONArray("book_codes");
                        JSONArray jBookNumChapters = jObj.getJSONArray("book_num_chapters");
                        books.clear();
                        for (int j = 0; j < jBooks.length(); j++) {
                            books.add(new BookModel(jBookCodes.getString(j),
                                    jBooks.getString(j),
                                    jBookNumChapters.getInt(j)));
                        }
                        adapter.notifyDataSetChanged();
                        adapter.filter("");
                    }
                }
            }
            if (!hasSelectedVersion) {
                /*put selected version*/
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("SELECTED_VERSION", ShareVariables.jsonVersion);
                editor.apply();
            } else {
                // The saved value is a full version object, so restoring it does not depend on the
                // catalogue still holding that version.
                String versionString = pref.getString("SELECTED_VERSION", "");
                JSONObject jVersion = new JSONObject(versionString);
                ShareVariables.jsonVersion = versionString;
                ShareVariables.versionCode = jVersion.getString("code");
                ShareVariables.versionTitle = jVersion.getString("title");
                ShareVariables.versionAuthor = jVersion.getString("author");

                // map the old stored version code to the current one
                if (ShareVariables.versionCode.equals("nasb-mcconachi"))
                    ShareVariables.versionCode = "nasb-mcconachie";

                // Only versionCode is remapped; jsonVersion keeps the stored text with the old
                // code.
                textVersion.setText(jVersion.getString("title"));
                textAuthor.setText(jVersion.getString("author"));
                JSONArray jBooks = jVersion.getJSONArray("books");
                JSONArray jBookCodes = jVersion.getJSONArray("book_codes");
                JSONArray jBookNumChapters = jVersion.getJSONArray("book_num_chapters");
                books.clear();
                for (int i = 0; i < jBooks.length(); i++) {
                    books.add(new BookModel(jBookCodes.getString(i),
                            jBooks.getString(i),
                            jBookNumChapters.getInt(i)));
                }
                adapter.notifyDataSetChanged();
                adapter.filter("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Back closes an open drawer first; only a press with the drawer closed leaves the
        // activity.
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Each change to the query filters the list as the user types; returning false from submit
        // leaves the SearchView's own handling in place.
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.hint_book_title));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.filter(s); // Filter
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each drawer item opens its screen, except remove-ad, which starts a purchase, and share
        // and rate, which hand off to other apps; the drawer closes after any choice and true
        // marks the item as handled.
        if (id == R.id.nav_version) {
            Intent intent = new Intent(this, VersionActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_favorite) {
            Intent intent = new Intent(this, FavoriteActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_bookmark) {
            Intent intent = new Intent(this, BookmarkActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_history) {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_remind) {
            Intent intent = new Intent(this, ScheduleActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_download) {
            Intent intent = new Intent(this, DownloadActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_remove_ad) {
            // The purchase starts only when the client is connected and product details have
            // loaded; otherwise the tap does nothing.
            if (mBillingClient.isReady() && mBillingFlowParams != null) {
                // start purchase
                mBillingClient.launchBillingFlow(this, mBillingFlowParams);
            }
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, "\nLet me recommend you this application\n\n"
                    + "https://play.google.com/store/apps/details?id=com.belsania.audiobible \n\n");
            startActivity(Intent.createChooser(intent, getString(R.string.chooser_please_select)));
            // Share and rate choices are also recorded through MyApplication's trackEvent.
            MyApplication.getInstance().trackEvent("App", "Share", "");
        } else if (id == R.id.nav_rate) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.belsania.audiobible"));
            startActivity(intent);
            MyApplication.getInstance().trackEvent("App", "Rate", "");
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The item comes from the adapter rather than from books, because the adapter's filter
            // decides what each position shows.
            BookModel book = (BookModel) adapter.getItem(position);
            ShareVariables.selectedBookCode = book.code;
            ShareVariables.selectedBookTitle = book.title;
            ShareVariables.selectedBookNumChapters = book.numChapters;
            // Unlike the now-playing path, this intent carries no extras; the chosen book is left
            // in the ShareVariables fields set above.
            Intent intent = new Intent(MainActivity.this, PlayingActivity.class);
            startActivity(intent);
            // The label joins version and book codes with a hyphen: version "x" and book "gen"
            // give "x-gen", the same form the download handler splits.
            String eventLabel = ShareVariables.versionCode + "-" + book.code;
            MyApplication.getInstance().trackEvent("Book", "Select", eventLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads saved bookmarks, favorites, histories, schedules and downloads into ShareVariables off
     * the main thread; an exception stops the chain at that load and yields false, so the list is
     * refreshed only after every load succeeded.
     */
    private class LoadData extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ShareVariables.loadBookmarks(MainActivity.this);
                ShareVariables.loadFavorites(MainActivity.this);
                ShareVariables.loadHistories(MainActivity.this);
                ShareVariables.loadSchedules(MainActivity.this);
                ShareVariables.loadDownloads(MainActivity.this);

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success)
                adapter.notifyDataSetChanged();
        }

    }
}
