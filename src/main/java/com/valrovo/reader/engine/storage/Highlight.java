/*
 * An immutable highlight row read from a cursor by column position. A static step relinks synced
 * highlights to the local books.
 */
package com.valrovo.reader.engine.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Highlight {

    private final long id;
    private final long bookId;
    private final int startIndex;
    private final int endIndex;
    private final int color;
    private final int blockNumber;
    private final String descriptionText;
    private final String descriptionTitle;
    private final String note;
    private final String pageInBook;
    private final long relatedId;
    private final String ref;

    // Reads a row selected as _id, book_id, start_index, end_index, color, block_number,
    // description_text, description_title, note, page_in_book, related_id, ref.
    public Highlight(Cursor c) {
        // Columns are read by index, so a query with a different column order fills the wrong
        // fields without any error.
        id = c.getLong(0);
        bookId = c.getLong(1);
        startIndex = c.getInt(2);
        endIndex = c.getInt(3);
        color = c.getInt(4);
        blockNumber = c.getInt(5);
        descriptionText = c.getString(6);
        descriptionTitle = c.getString(7);
        note = c.getString(8);
        pageInBook = c.getString(9);
        relatedId = c.getLong(10);
        ref = c.getString(11);
    }

    // Synced highlights carry the book's number; they are attached to the local book of that number.
    public static void onSynced(SQLiteDatabase db) {
        // The subquery gives each highlight the _id of the book with its book_number. The where
        // clause skips highlights whose number no local book has, so their book_id is not set to
        // NULL. For example, a highlight with number 12 gets book_id 5 when the book with number
        // 12 has _id 5.
        db.execSQL("update highlight set book_id = (select _id from books where books.book_number = highlight.book_number)"
                + " where book_number in (select book_number from books)");
    }

    public long getId() {
        return id;
    }

    public long getBookId() {
        return bookId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getColor() {
        return color;
    }

    public int getBlockNumber() {
        return blockNumber;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public String getDescriptionTitle() {
        return descriptionTitle;
    }

    public String getNote() {
        return note;
    }

    public String getPageInBook() {
        return pageInBook;
    }

    public long getRelatedId() {
        return relatedId;
    }

    public String getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "[Highlight] id: " + id + " book: " + bookId + " block: " + blockNumber + " " + startIndex + "-" + endIndex;
    }
}
