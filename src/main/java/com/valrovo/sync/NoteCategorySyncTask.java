/*
 * Syncs note categories (type 5); parent_id points at another category's server id.
 */
package com.valrovo.sync;

public final class NoteCategorySyncTask extends SyncTable {

    public NoteCategorySyncTask() {
        super(5, "parent_id=5,name,date,last_selected_date,_order", -1);
    }
}
