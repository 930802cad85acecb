package com.valrovo.sync;

// The note categories (type 5) step of syncAll.
final class SyncAllSubscribe extends TableSubscribe {

    SyncAllSubscribe(SyncManager manager) {
        // This is a TableSubscribe whose table is fixed to the labels.
        super(manager, new NoteCategorySyncTask());
    }
}
