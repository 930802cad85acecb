/*
 * Built with a table type and a local row id, it sets modified to 1 on that row's versions entry.
 * If there is no entry, it inserts one with version 0 and no server id. queryModified then sends
 * that row with a negated local id.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.storage.LibraryDatabase;

// Marks a changed row modified in versions, so the next push sends it.
public class StartSyncTask implements Runnable {

    private final Context context;
    private final int tableType;
    private final int id;

    StartSyncTask(Context context, int tableType, int id) {
        this.context = context;
        this.tableType = tableType;
        this.id = id;
    }

    @Override
    public void run() {
        SQLiteDatabase db = LibraryDatabase.getInstance(context).getDatabase();
        ContentValues v = new ContentValues();
        v.put("modified", 1);
        // update returns the number of rows it changed; zero means this row has never had a
        // versions entry.
        if (db.update("versions", v, "table_type = ? and id = ?", new String[]{String.valueOf(tableType), String.valueOf(id)}) == 0) {
            v.put("table_type", tableType);
            v.put("id", id);
            v.put("version", 0);
            db.insert("versions", null, v);
        }
    }
}
