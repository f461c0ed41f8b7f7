/*
 * Holds a book's code, title and chapter count; the constructor takes code first, then name and
 * chapters.
 */
package com.belsania.audiobible.models;

public class BookModel
{
    public String title;
    public String code;
    public int numChapters;

    public BookModel(String code, String name, int chapters)
    {
        this.code = code;
        this.title = name;
        numChapters = chapters;
    }
}
