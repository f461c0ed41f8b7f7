/*
 * Carries one integer player status, usually one of the constants below, set at construction and
 * read back by getStatus.
 */
package com.belsania.audiobible.events;

public class MPEvent
{
    /**
     * The two failure statuses, -1 and 100, sit outside the 1 to 6 run used by the ordinary
     * states.
     */
    public static final int MP_STATUS_EXCEPTION = -1;
    public static final int MP_STATUS_ERROR = 100;
    public static final int MP_STATUS_LOADING = 1;
    public static final int MP_STATUS_PREPARED = 2;
    public static final int MP_STATUS_PLAYING = 3;
    public static final int MP_STATUS_PAUSED = 4;
    public static final int MP_STATUS_STOPPED = 5;
    public static final int MP_STATUS_COMPLETE = 6;

    private int mStatus;

    /**
     * Any int is accepted; nothing checks it against these constants.
     */
    public MPEvent(int status)
    {
        mStatus = status;
    }

    public int getStatus()
    {
        return mStatus;
    }
}
