/*
 * Shows the downloading and downloaded books as two tabs of a ViewPager and holds a binding to
 * DownloadService for cancelling. onCreate builds the pager, binds the service and registers with
 * the EventBus, and onDestroy undoes the last two. The binder reaches downloadInterface only once
 * onServiceConnected runs, so cancelDownload does nothing before that or after a disconnect. Each
 * DownloadCompleteEvent from the bus runs onEvent, which refreshes whichever tab adapters exist.
 */
package com.belsania.audiobible.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belsania.audiobible.DownloadInterface;
import com.belsania.audiobible.R;
import com.belsania.audiobible.events.DownloadCompleteEvent;
import com.belsania.audiobible.fragments.DownloadedFragment;
import com.belsania.audiobible.fragments.DownloadingFragment;
import com.belsania.audiobible.services.DownloadService;
import com.google.android.material.tabs.TabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Screen with two tabs, the books downloading and the books downloaded; it asks DownloadService to
 * cancel the downloads removed from the first tab.
 */
public class DownloadActivity extends AppCompatActivity {

    /**
     * The default bus, on which DownloadService posts DownloadCompleteEvent from the main thread.
     */
    private final EventBus bus = EventBus.getDefault();

    /**
     * Built once with the activity and handed back by the pager for every request, so onEvent
     * reaches the same fragments the tabs show; onEvent null-checks their adapter fields.
     */
    DownloadingFragment downloadingFragment = new DownloadingFragment();
    DownloadedFragment downloadedFragment = new DownloadedFragment();

    /**
     * Null until the service connects, and null again after a disconnect.
     */
    DownloadInterface downloadInterface;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in this process, so this yields its own stub rather than a proxy.
            downloadInterface = DownloadInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadInterface = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Download");
        }

        ViewPager viewPager = findViewById(R.id.viewPager);
        // Only the visible tab is moved to resumed, and the other stays at started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the downloading tab, and 1 is the downloaded one.
                return position == 0 ? downloadingFragment : downloadedFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Downloading" : "Downloaded";
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // Binding is asynchronous: BIND_AUTO_CREATE starts the service if needed, and
        // downloadInterface stays null until the callback runs.
        bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        // Undoes the bind and register from onCreate; without the unregister, the bus would keep
        // delivering events to this destroyed activity.
        unbindService(mConnection);
        bus.unregister(this);
        super.onDestroy();
    }

    /**
     * A finished book has moved from the downloading list to the downloaded one, so both tabs are
     * redrawn.
     */
    @Subscribe
    public void onEvent(DownloadCompleteEvent event) {
        if (downloadingFragment.adapter != null) downloadingFragment.adapter.notifyDataSetChanged();
        if (downloadedFragment.adapter != null) downloadedFragment.adapter.notifyDataSetChanged();
    }

    public void cancelDownload(String versionCode, String bookCode) {
        try {
            // A cancel made before the service has connected is dropped, and any exception from
            // the call is only printed.
            if (downloadInterface != null) {
                downloadInterface.cancelDownload(versionCode, bookCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
