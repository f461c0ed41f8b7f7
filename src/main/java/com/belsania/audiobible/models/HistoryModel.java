/*
 * Serializable record of a played chapter, with its version and book details and the time it was
 * last played.
 */
package com.belsania.audiobible.models;

import java.io.Serializable;

public class HistoryModel implements Serializable
{
    public String versionTitle;
    public String versionAuthor;
    public String versionCode;
    public String bookCode;
    public String bookTitle;
    public int chapterIndex;
    /**
     * Kept as a String in whatever form the caller gives; the constructor neither parses nor
     * checks it.
     */
    public String lastPlayingTime;

    public HistoryModel(String vTitle, String vAuthor, String vCode, String bCode, String bTitle,
            int chapterNum, String time)
    {
        this.versionTitle = vTitle;
        this.versionAuthor = vAuthor;
        this.versionCode = vCode;
        this.bookCode = bCode;
        this.bookTitle = bTitle;
        this.chapterIndex = chapterNum;
        this.lastPlayingTime = time;
    }
}
