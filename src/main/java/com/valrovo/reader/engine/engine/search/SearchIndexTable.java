package com.valrovo.reader.engine.engine.search;

import com.valrovo.reader.engine.storage.LibraryDatabase;

// The full-text search index of each book, keyed by the book's number.
public final class SearchIndexTable {

    public static final String TABLE_NAME = "search_index";
    /**
     * No IF NOT EXISTS: this throws if the table already exists.
     */
    public static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (book_number INTEGER, block_number INTEGER, word TEXT)";

    public static void deleteBook(int bookNumber) {
        // Removes all indexed words of the book by its number.
        LibraryDatabase.getDefaultInstance().getDatabase().delete(TABLE_NAME, "book_number = ?", new String[]{String.valueOf(bookNumber)});
    }
}
