/*
 * Wraps one download model; DownloadingFragment receives it, records that download as current and
 * shows its status strip.
 */
package com.belsania.audiobible.events;

import com.belsania.audiobible.models.DownloadModel;

public class DownloadStartEvent
{
    private DownloadModel mDownload;

    public DownloadStartEvent(DownloadModel d)
    {
        mDownload = d;
    }

    public DownloadModel getDownload()
    {
        return mDownload;
    }
}
