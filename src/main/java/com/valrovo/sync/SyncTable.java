/*
 * A subclass supplies only a type index into TABLES, its column list and a global id column; this
 * class builds the push query and applies pulled rows. The versions table links each local _id to
 * its server id and version for each table type. Its modified flag marks rows waiting for a push.
 * Pulled references are mapped back to local ids through the same table.
 */
package com.valrovo.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One synced table. Rows travel as [scope id, operation, version, modified, _id, columns...];
 * a column written "name=T" refers to a row of table type T and travels as that row's server id.
 */
public abstract class SyncTable {

    /**
     * The index into this array is the table type stored in versions.table_type and used in
     * references, so the order must not change.
     */
    static final String[] TABLES = {"highlight", "notes", "fav_books", "books", "last_search", "labels", "notes_labels"};

    private final int type;
    private final String table;
    private final String[] cols;
    private final int[] refs;
    private final int globalIdColumn;

    SyncTable(int type, String cols, int globalIdColumn) {
        this.type = type;
        this.table = TABLES[type];
        this.cols = cols.split(",");
        this.refs = new int[this.cols.length];
        // Each entry is split at '=': "label_id=5" gives column label_id with ref 5, while "date"
        // gives ref -1.
        for (int i = 0; i < this.cols.length; i++) {
            String[] c = this.cols[i].split("=");
            this.cols[i] = c[0];
            refs[i] = c.length > 1 ? Integer.parseInt(c[1]) : -1;
        }
        this.globalIdColumn = globalIdColumn;
    }

    public int getTableType() {
        return type;
    }

    public int getGlobalIdColumn() {
        return globalIdColumn;
    }

    // New rows (no versions row), changed rows and deleted rows (versions.modified = 1). A row whose
    // reference has no server id yet waits for a later push.
    public Cursor queryModified(SQLiteDatabase db) {
        StringBuilder sel = new StringBuilder(), ok = new StringBuilder(), gone = new StringBuilder();
        for (int i = 0; i < cols.length; i++) {
            // sid is a subquery for the server id of the referenced row, taken from the referenced
            // type's versions entries.
            String c = "t." + cols[i], sid = "(select server_id from versions where table_type = " + refs[i] + " and id = " + c + ")";
            // Reference columns are sent as the referenced row's server id when it has one, and as
            // the local value otherwise.
            sel.append(", ").append(refs[i] < 0 ? c : "coalesce(" + sid + ", " + c + ")");
            gone.append(", null");
            if (refs[i] >= 0) {
                // Null, zero or negative references need no mapping. Any other reference must
                // already have a server id, or the row is held back from this push.
                ok.append(" and (").append(c).append(" is null or ").append(c).append(" <= 0 or ").append(sid).append(" is not null)");
            }
        }
        String t = String.valueOf(type);
        // The first branch sends live rows that are new or modified as operation 1. When there is
        // no server id, the negated local id is sent instead, so _id 7 goes as -7. The second
        // branch sends rows gone locally but known to the server as operation 2, with null
        // columns.
        return db.rawQuery("select coalesce(v.server_id, -t._id), 1, coalesce(v.version, 0), 1, t._id" + sel + " from " + table
                + " t left join versions v on v.table_type = ? and v.id = t._id where (v.id is null or v.modified = 1)" + ok
                + " union all select v.server_id, 2, v.version, 1, v.id" + gone + " from versions v where v.table_type = ? and v.modified = 1"
                + " and v.server_id is not null and not exists (select 1 from " + table + " where _id = v.id)", new String[]{t, t});
    }

    /**
     * Returns the local id of the row of this type with the given server id, or -1 when none is
     * recorded.
     */
    private long localId(SQLiteDatabase db, int type, String serverId) {
        Cursor c = db.rawQuery("select id from versions where table_type = ? and server_id = ?", new String[]{String.valueOf(type), serverId});
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    // params: the local _id on the device that pushed the row, then the columns.
    public Object apply(JSONArray params, SQLiteDatabase db, int serverId, int version, int modified, String deviceId) throws JSONException {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < cols.length; i++) {
            String v = params.isNull(i + 1) ? null : params.get(i + 1).toString();
            // If a referenced row is not known locally yet, apply returns its server id and writes
            // nothing.
            if (refs[i] >= 0 && v != null && Long.parseLong(v) > 0) {
                long id = localId(db, refs[i], v);
                if (id < 0) {
                    return v;
                }
                v = String.valueOf(id);
            }
            cv.put(cols[i], v);
        }
        long id = localId(db, type, String.valueOf(serverId));
        // A row already known by its server id is updated in place, and its versions entry is left
        // as it is.
        if (id >= 0) {
            db.update(table, cv, "_id = ?", new String[]{String.valueOf(id)});
            return null;
        }
        // The pushing device's local id is negated before the deletion check; when recordDeletion
        // reports true, nothing is inserted.
        if (SyncManager.recordDeletion(-Integer.parseInt(params.get(0).toString()), deviceId, serverId, type, version, table)) {
            return null;
        }
        id = db.insert(table, null, cv);
        ContentValues v = new ContentValues();
        v.put("version", version);
        v.put("modified", 0);
        v.put("server_id", serverId);
        // The versions entry is updated if one already exists for the new _id, and inserted
        // otherwise. modified 0 keeps the pulled row out of the next push.
        if (db.update("versions", v, "table_type = ? and id = ?", new String[]{String.valueOf(type), String.valueOf(id)}) == 0) {
            v.put("table_type", type);
            v.put("id", id);
            db.insert("versions", null, v);
        }
        return null;
    }

    public void deleteRows(SQLiteDatabase db, JSONArray serverIds) throws JSONException {
        for (int i = 0; i < serverIds.length(); i++) {
            String[] args = {String.valueOf(type), String.valueOf(serverIds.getInt(i))};
            // Rows are deleted through their versions mapping before that mapping is removed,
            // because the first statement needs it.
            db.execSQL("delete from " + table + " where _id in (select id from versions where table_type = ? and server_id = ?)", args);
            db.execSQL("delete from versions where table_type = ? and server_id = ?", args);
        }
    }
}
