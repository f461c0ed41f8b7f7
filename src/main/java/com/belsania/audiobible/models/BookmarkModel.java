/*
 * Serializable record of a playback position: version title, author and code, book code and title,
 * chapter index, and seconds played, all public fields filled by the constructor.
 */
package com.belsania.audiobible.models;

import java.io.Serializable;

public class BookmarkModel implements Serializable
{
    public String versionTitle;
    public String versionAuthor;
    public String versionCode;
    public String bookCode;
    public String bookTitle;
    public int chapterIndex;
    /**
     * Whole seconds only; the constructor stores sec unchecked.
     */
    public int playedSeconds;

    public BookmarkModel(String vTitle, String vAuthor, String vCode, String bCode, String bTitle,
            int chapterNum, int sec)
    {
        this.versionTitle = vTitle;
        this.versionAuthor = vAuthor;
        this.versionCode = vCode;
        this.bookCode = bCode;
        this.bookTitle = bTitle;
        this.chapterIndex = chapterNum;
        this.playedSeconds = sec;
    }

}
