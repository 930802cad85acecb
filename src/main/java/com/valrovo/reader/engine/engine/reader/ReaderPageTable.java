/*
 * Creates the page table and deletes a book's page rows through the default library database.
 */
package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.storage.LibraryDatabase;

// The cached page starts of each book, keyed by the book's number.
public final class ReaderPageTable {

    public static final String TABLE_NAME = "reader_pages";

    public static void createTable(SQLiteDatabase db) {
        // Without IF NOT EXISTS this throws when the table already exists, so call it only on a
        // new database.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (book_number INTEGER, page INTEGER, block_number INTEGER, start_index INTEGER)");
    }

    public static void deleteBook(int bookNumber) {
        // Rows match by book number, not by id.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(TABLE_NAME, "book_number = ?", new String[]{String.valueOf(bookNumber)});
    }
}
