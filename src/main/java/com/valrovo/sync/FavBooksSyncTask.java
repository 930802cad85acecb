/*
 * Syncs favourite-book rows (type 2); both columns travel as book server ids.
 */
package com.valrovo.sync;

public final class FavBooksSyncTask extends SyncTable {

    public FavBooksSyncTask() {
        super(2, "book_id=3,fav_book=3", -1);
    }
}
