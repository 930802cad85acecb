/*
 * Syncs notes (type 1); every column is plain, with no references or global id.
 */
package com.valrovo.sync;

public final class NotesSyncTask extends SyncTable {

    public NotesSyncTask() {
        super(1, "date,last_modified_date,title,body,_order,last_selected_date,title_normalized,body_normalized", -1);
    }
}
