/*
 * Holds a book title, book code and chapter index fixed at construction; unlike MPNextEvent it
 * carries no chapter count.
 */
package com.belsania.audiobible.events;

public class MPPrevEvent
{

    private String mBookTitle;
    private String mBookCode;
    private int mChapterIndex;

    /**
     * The index is stored as given, with no range check.
     */
    public MPPrevEvent(String bookTitle, String bookCode, int chapterIndex) {
        mBookTitle = bookTitle;
        mBookCode = bookCode;
        mChapterIndex = chapterIndex;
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
}
