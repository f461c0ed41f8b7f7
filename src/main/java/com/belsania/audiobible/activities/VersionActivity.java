/*
 * Lists the loaded versions. When one is tapped, it posts a ChangeVersionEvent for other screens
 * to act on, closes, and logs the choice. Unless the preference HAS_REMOVE_ADS is set, an
 * interstitial ad is requested in onCreate and shown after a choice if it has finished loading by
 * then.
 */
package com.belsania.audiobible.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.adapters.VersionAdapter;
import com.belsania.audiobible.events.ChangeVersionEvent;
import com.belsania.audiobible.models.VersionModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.greenrobot.eventbus.EventBus;

public class VersionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private final EventBus bus = EventBus.getDefault();
    /**
     * Set asynchronously by the load callback; it stays null until an ad arrives and is reset to
     * null if loading fails.
     */
    private InterstitialAd mInterstitialAd;

    ListView listViewVersions;
    VersionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Select version");
        }

        listViewVersions = findViewById(R.id.listViewVersions);
        // The adapter shows ShareVariables.versions in its own order, so the row index in
        // onItemClick points into that same list.
        adapter = new VersionAdapter(this, ShareVariables.versions);
        listViewVersions.setAdapter(adapter);
        listViewVersions.setOnItemClickListener(this);

        // Preload an interstitial ad unless ads were removed
        SharedPreferences preferences = getSharedPreferences(ShareVariables.SHARED_PREFERENCES, MODE_PRIVATE);
        // A missing preference counts as false, so ads are loaded unless the flag was explicitly
        // stored as true.
        if(!preferences.getBoolean("HAS_REMOVE_ADS", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000000", adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        try {
            VersionModel versionModel = ShareVariables.versions.get(i);
            // The chosen version goes out only through the event; this screen keeps nothing, so
            // any screen that needs the change must subscribe to ChangeVersionEvent.
            bus.post(new ChangeVersionEvent(versionModel));
            finish();
            MyApplication.getInstance().trackEvent("Version", "Select", versionModel.code);

            // Show the preloaded interstitial ad unless ads were removed
            SharedPreferences preferences = getSharedPreferences(ShareVariables.SHARED_PREFERENCES, MODE_PRIVATE);
            // The flag is read again when a row is tapped, and the ad is shown only if loading has
            // already finished. Otherwise the choice goes through with no ad.
            if(!preferences.getBoolean("HAS_REMOVE_ADS", false)) {
                if (mInterstitialAd != null) {
                    mInterstitialAd.show(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // There is no return here, so the item still reaches the superclass handler.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
