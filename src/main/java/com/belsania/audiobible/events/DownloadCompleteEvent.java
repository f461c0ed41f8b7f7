/*
 * Wraps one book code string, set at construction and read back through its getter.
 */
package com.belsania.audiobible.events;

public class DownloadCompleteEvent
{
    private String mBookCode;

    public DownloadCompleteEvent(String code)
    {
        mBookCode = code;
    }

    public String getBookCode()
    {
        return mBookCode;
    }
}
