/*
 * Bundles a book's title and code with a chapter index and that book's chapter count, all fixed at
 * construction since there are no setters.
 */
package com.belsania.audiobible.events;

public class MPNextEvent
{
    private String mBookTitle;
    private String mBookCode;
    private int mChapterIndex;
    private int mNumChapters;

    /**
     * The numChapter parameter fills mNumChapters, and nothing checks that the index lies within
     * that count.
     */
    public MPNextEvent(String bookTitle, String bookCode, int chapterIndex, int numChapter)
    {
        mBookTitle = bookTitle;
        mBookCode = bookCode;
        mChapterIndex = chapterIndex;
        mNumChapters = numChapter;
    }

    public String getBookTitle()
    {
        return mBookTitle;
    }

    public String getBookCode()
    {
        return mBookCode;
    }

    public int getChapterIndex()
    {
        return mChapterIndex;
    }

    public int getNumChapters()
    {
        return mNumChapters;
    }
}
