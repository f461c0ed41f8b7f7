/*
 * Pairs a chapter index with a favorite flag; both are public and can change after construction.
 */
package com.belsania.audiobible.models;

public class ChapterModel
{
    public int chapterIndex;

    public boolean isFavorite;

    public ChapterModel(int index, boolean bFavorite)
    {
        chapterIndex = index;

        isFavorite = bFavorite;
    }
}
