/*
 * Creates the block table and deletes a book's rows from it through the default library database.
 */
package com.valrovo.reader.engine.engine.reader;

import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.storage.LibraryDatabase;

// The cached text blocks of each book, keyed by the book's id.
public final class ReaderBlockTable {

    public static final String TABLE_NAME = "reader_blocks";

    public static void createTable(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated call harmless.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (book_id INTEGER, block_number INTEGER, data BLOB)");
    }

    public static void deleteBook(long bookId) {
        // Rows match by book id, not by book number.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(TABLE_NAME, "book_id = ?", new String[]{String.valueOf(bookId)});
    }
}
