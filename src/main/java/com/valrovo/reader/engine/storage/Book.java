/*
 * A mutable record of one library book. The constructor sets the catalogue fields, setReaderInfo
 * sets the reader position fields later, and the file paths change only through setPaths. The
 * static hooks broadcast that the shown lists must load again.
 */
package com.valrovo.reader.engine.storage;

import com.valrovo.reader.gui.logic.LibraryListState;

public final class Book {

    public long id;
    public String title;
    public String author;
    public String year;
    /**
     * These are private, unlike most fields, so the paths are written only by the constructor and
     * setPaths.
     */
    private String dirPath;
    private String picPath;
    /**
     * A second key beside id: the page and search tables key on the book number, while the block
     * table keys on id.
     */
    public int bookNumber;
    public int subject;
    public int subject1;
    public int subject2;
    public String description;
    public int version;
    public int listVersion;
    public String fileName;
    public String lang;
    public int isFavorite;
    public int buildVersion;
    public int userOrder;
    /**
     * The reader fields stay 0 until setReaderInfo is called.
     */
    public int readerIsFirst;
    public int readerIsLast;
    public int readerPage;
    public int readerPos;
    public long lastReadTime;

    // The arguments follow the column order of LibraryDatabase's book queries.
    public Book(long id, String title, String author, String year, String dirPath, String picPath, int bookNumber,
                int subject, int subject1, int subject2, String description, int version, int listVersion,
                String fileName, String lang, int isFavorite, int buildVersion, int userOrder) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.year = year;
        this.dirPath = dirPath;
        this.picPath = picPath;
        this.bookNumber = bookNumber;
        this.subject = subject;
        this.subject1 = subject1;
        this.subject2 = subject2;
        this.description = description;
        this.version = version;
        this.listVersion = listVersion;
        this.fileName = fileName;
        this.lang = lang;
        this.isFavorite = isFavorite;
        this.buildVersion = buildVersion;
        this.userOrder = userOrder;
    }

    public void setReaderInfo(int isFirst, int isLast, int page, int pos, long lastReadTime) {
        readerIsFirst = isFirst;
        readerIsLast = isLast;
        readerPage = page;
        readerPos = pos;
        this.lastReadTime = lastReadTime;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPaths(String dirPath, String picPath) {
        // Both paths are set together; a null picPath makes the book list show its default icon.
        this.dirPath = dirPath;
        this.picPath = picPath;
    }

    // The shown book lists are built from the database, so dropping them makes them load again.
    public static void resetCache() {
        LibraryListState.invalidate();
    }

    /**
     * After a sync, only the shown lists need to load again, which resetCache does.
     */
    public static void onSynced() {
        resetCache();
    }

    @Override
    public String toString() {
        return "[Book] id: " + id + " number: " + bookNumber + " title: " + title;
    }
}
