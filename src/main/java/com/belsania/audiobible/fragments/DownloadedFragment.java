/*
 * Shows the shared downloaded list in a ListView, drawing rows through a DownloadAdapter, with an
 * empty view standing in when there are no items. The host is cast to DownloadActivity, so any
 * other host activity fails. Each resume reports a screen view.
 */
package com.belsania.audiobible.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belsania.audiobible.MyApplication;
import com.belsania.audiobible.R;
import com.belsania.audiobible.activities.DownloadActivity;
import com.belsania.audiobible.activities.ShareVariables;
import com.belsania.audiobible.adapters.DownloadAdapter;

public class DownloadedFragment extends Fragment
{
    DownloadActivity activity;

    ListView listViewDownloaded;

    public DownloadAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.content_downloaded, container, false);

        activity = (DownloadActivity) getActivity();

        listViewDownloaded = v.findViewById(R.id.listViewDownloaded);

        // The true flag sets this adapter apart from the downloading tab's, which passes false
        // over ShareVariables.downloadings.
        adapter = new DownloadAdapter(activity, ShareVariables.downloadeds, true);
        listViewDownloaded.setAdapter(adapter);

        // The layout's android.R.id.empty view is shown in place of the list while the adapter
        // reports no items.
        View emptyView = v.findViewById(android.R.id.empty);
        listViewDownloaded.setEmptyView(emptyView);

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MyApplication.getInstance().trackScreenView("Downloaded Fragment");
    }
}
