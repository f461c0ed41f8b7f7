/*
 * Serializable record of a favorite chapter: version title, author and code, book code and title,
 * and chapter index, each copied from the constructor arguments. It has the same fields as
 * BookmarkModel except playedSeconds.
 */
package com.belsania.audiobible.models;

import java.io.Serializable;

public class FavoriteModel implements Serializable
{
    public String versionTitle;
    public String versionAuthor;
    public String versionCode;
    public String bookCode;
    public String bookTitle;
    public int chapterIndex;

    public FavoriteModel(String vTitle, String vAuthor, String vCode, String bCode, String bTitle,
            int chapterNum)
    {
        this.versionTitle = vTitle;
        this.versionAuthor = vAuthor;
        this.versionCode = vCode;
        this.bookCode = bCode;
        this.bookTitle = bTitle;
        this.chapterIndex = chapterNum;
    }
}
