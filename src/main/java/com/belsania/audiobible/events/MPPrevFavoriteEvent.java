/*
 * Holds one favorite index, fixed at construction and read back through getFavoriteIndex without
 * checks.
 */
package com.belsania.audiobible.events;

public class MPPrevFavoriteEvent
{
    private int mFavoriteIndex;

    public MPPrevFavoriteEvent(int favoriteIndex)
    {
        mFavoriteIndex = favoriteIndex;
    }

    public int getFavoriteIndex()
    {
        return mFavoriteIndex;
    }
}
