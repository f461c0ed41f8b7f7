/*
 * Holds one favorite index, given at construction and returned unchanged, with no bounds check.
 */
package com.belsania.audiobible.events;

public class MPNextFavoriteEvent
{
    private int mFavoriteIndex;

    public MPNextFavoriteEvent(int favoriteIndex)
    {
        mFavoriteIndex = favoriteIndex;
    }

    public int getFavoriteIndex()
    {
        return mFavoriteIndex;
    }
}
