/*
 * Syncs note–category links (type 6); label_id and note_id travel as server ids.
 */
package com.valrovo.sync;

public final class NoteCategoryOtherSyncTask extends SyncTable {

    public NoteCategoryOtherSyncTask() {
        super(6, "label_id=5,note_id=1,date", -1);
    }
}
