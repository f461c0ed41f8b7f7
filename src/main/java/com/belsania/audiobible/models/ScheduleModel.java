/*
 * Serializable record naming a version, book and chapter together with a long time value.
 */
package com.belsania.audiobible.models;

import java.io.Serializable;

public class ScheduleModel implements Serializable
{
    public String versionTitle;
    public String versionAuthor;
    public String versionCode;
    public String bookCode;
    public String bookTitle;
    public int chapterIndex;
    /**
     * A long, unlike HistoryModel's string time; its unit and epoch are left to the code that sets
     * it.
     */
    public long time;

    public ScheduleModel(String vTitle, String vAuthor, String vCode, String bCode, String bTitle,
            int chapterNum, long time)
    {
        this.versionTitle = vTitle;
        this.versionAuthor = vAuthor;
        this.versionCode = vCode;
        this.bookCode = bCode;
        this.bookTitle = bTitle;
        this.chapterIndex = chapterNum;
        this.time = time;
    }
}
