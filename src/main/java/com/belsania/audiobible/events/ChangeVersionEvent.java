/*
 * Carries the version model chosen in a version change, held unchanged for subscribers to read
 * back.
 */
package com.belsania.audiobible.events;

import com.belsania.audiobible.models.VersionModel;

public class ChangeVersionEvent
{
    private VersionModel mVersion;

    public ChangeVersionEvent(VersionModel version)
    {
        mVersion = version;
    }

    public VersionModel getVersion()
    {
        return mVersion;
    }
}
