/*
 * Syncs recent searches (type 4): plain columns, no references, no global id.
 */
package com.valrovo.sync;

public final class LastSearchSyncTask extends SyncTable {

    public LastSearchSyncTask() {
        super(4, "time,scope,query", -1);
    }
}
