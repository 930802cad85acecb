package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.engine.storage.LibraryDatabase;

final class DeletionRecorder {

    // The server gave ids for a row that has no versions row yet. A row already deleted here stays
    // modified, so its deletion is pushed next time.
    static void record(int tableType, int localId, int serverId, int version) {
        SQLiteDatabase db = LibraryDatabase.getDefaultInstance().getDatabase();
        // This checks whether the local row still exists.
        Cursor c = db.rawQuery("select 1 from " + SyncTable.TABLES[tableType] + " where _id = ?", new String[]{String.valueOf(localId)});
        ContentValues v = new ContentValues();
        v.put("table_type", tableType);
        v.put("id", localId);
        v.put("version", version);
        // A row still here is in step with that version. A gone one keeps modified 1 with its
        // server id, which queryModified sends as a deletion.
        v.put("modified", c.moveToFirst() ? 0 : 1);
        v.put("server_id", serverId);
        c.close();
        db.insert("versions", null, v);
    }
}
