/*
 * Copies the note row the cursor points at, by column name. A missing _id, title or body column
 * throws IllegalArgumentException.
 */
package com.valrovo.note;

import android.database.Cursor;

public final class NoteRecord {

    public final long id;
    public final String title;
    public final String body;

    public NoteRecord(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
    }
}
