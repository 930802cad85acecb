package com.valrovo.reader.engine.engine.reader;

// The table of references between books, dropped since database version 83.
public final class ReferenceTable {

    /**
     * Only the table's name is defined here.
     */
    public static final String TABLE_NAME = "book_references";
}
