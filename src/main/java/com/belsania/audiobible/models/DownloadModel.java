/*
 * Serializable description of one book download within a version; DownloadingFragment cancels a
 * download by its versionCode and bookCode.
 */
package com.belsania.audiobible.models;

import java.io.Serializable;

public class DownloadModel implements Serializable
{
    public String versionTitle;
    public String versionCode;

    public String bookTitle;
    public String bookCode;
    public String uriString;

    public boolean isLocalStorage;

    public DownloadModel(String vTitle, String vcode, String bCode, String bTitle)
    {
        this.versionTitle = vTitle;
        this.versionCode = vcode;
        this.bookCode = bCode;
        this.bookTitle = bTitle;

        // The constructor takes neither value, so uriString starts empty and isLocalStorage starts
        // true.
        uriString = "";

        isLocalStorage = true;
    }
}
