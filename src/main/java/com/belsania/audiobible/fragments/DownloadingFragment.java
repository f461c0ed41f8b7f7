/*
 * Shows the in-progress download list and a status strip with a cancel button. While its view
 * exists it binds to DownloadService and listens on the default EventBus: a start event records
 * that download as current and reveals the strip, and the cancel button sends its version and book
 * codes through the bound interface, then hides the strip. Binding and registration begin in
 * onCreateView and end in onDestroyView.
 */
package com.belsania.audiobible.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsania.audiobible.DownloadInterface;
import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.DownloadActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.adapters.DownloadAdapter;
import com.belsania.audiobible.events.DownloadStartEvent;
import com.belsania.audiobible.models.DownloadModel;
import com.belsania.audiobible.services.DownloadService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadingFragment extends Fragment implements View.OnClickListener
{
    /**
     * The default bus, so start events posted to EventBus.getDefault() anywhere reach this
     * fragment.
     */
    private EventBus bus = EventBus.getDefault();

    DownloadActivity activity;

    ListView listViewDownloading;

    View viewDownloadStatus;
    TextView textDownloadStatus;
    ProgressBar progressBar;

    public DownloadAdapter adapter;

    /**
     * Set by the latest start event and cleared once a cancel call returns; null means there is
     * nothing to cancel.
     */
    DownloadModel currentDownload;

    /**
     * Null until onServiceConnected runs, since binding completes later, and null again after an
     * unexpected disconnect; cancelDownload checks it.
     */
    DownloadInterface downloadInterface;
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            downloadInterface = DownloadInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            downloadInterface = null;
        }
    };

    public DownloadingFragment()
    {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.content_downloading, container, false);

        viewDownloadStatus = v.findViewById(R.id.viewDownloadStatus);
        textDownloadStatus = v.findViewById(R.id.textDownloadStatus);
        progressBar = v.findViewById(R.id.progressBar);

        // The strip starts hidden and is shown only when a start event arrives.
        viewDownloadStatus.setVisibility(View.GONE);

        activity = (DownloadActivity) getActivity();

        listViewDownloading = v.findViewById(R.id.listViewDownloading);

        adapter = new DownloadAdapter(activity, ShareVariables.downloadings, false);
        listViewDownloading.setAdapter(adapter);

        View emptyView = v.findViewById(android.R.id.empty);
        listViewDownloading.setEmptyView(emptyView);

        v.findViewById(R.id.buttonCancelDownload).setOnClickListener(this);

        // Registration happens here, before the views are used by onEvent, and is undone in
        // onDestroyView, since the view may be made again; registering twice would make EventBus
        // throw.
        bus.register(this);

        Intent intent = new Intent(activity, DownloadService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback then fills
        // downloadInterface.
        activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Unbinding uses the same activity that bound, so the connection does not leak when the
        // fragment's view is destroyed.
        activity.unbindService(mConnection);
        bus.unregister(this);

        super.onDestroyView();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.buttonCancelDownload)
        {
            cancelDownload();
        }
    }

    /**
     * Cancels the download under way, the one the last start event named.
     */
    private void cancelDownload()
    {
        try
        {
            // If either is null the tap does nothing: before the service connects, or before any
            // start event has arrived.
            if (downloadInterface != null && currentDownload != null)
            {
                downloadInterface.cancelDownload(currentDownload.versionCode, currentDownload.bookCode);
                // Cleared only after the remote call returns, so an exception leaves the current
                // download and the visible strip as they were.
                currentDownload = null;
                adapter.notifyDataSetChanged();
                viewDownloadStatus.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
            // Any exception, including a RemoteException from the service call, is only printed,
            // and the cancel button can be pressed again.
            e.printStackTrace();
        }
    }

    /**
     * With no thread mode given, EventBus calls this on the posting thread, and the view calls
     * here need that thread to be the main one.
     */
    @Subscribe
    public void onEvent(DownloadStartEvent event)
    {
        currentDownload = event.getDownload();
        adapter.notifyDataSetChanged();
        viewDownloadStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Downloading Fragment");
    }
}
