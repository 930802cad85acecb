/*
 * SyncJob.sync is the shared body for the thread, Runnable and Observable callers: it reports
 * progress as 0/0, pushes, then pulls. A push that throws ends the run with onError, and the pull
 * is skipped.
 */
package com.valrovo.sync;

import rx.Subscriber;

// Pushes then pulls one table, then tells the subscriber: onNext with the table name, and onCompleted.
final class SyncJob implements Runnable {

    private final SyncManager manager;
    private final Subscriber<String> subscriber;
    private final SyncTable table;

    SyncJob(SyncManager manager, Subscriber<String> subscriber, SyncTable table, SyncListener listener) {
        this.manager = manager;
        this.subscriber = subscriber;
        this.table = table;
    }

    static void sync(SyncManager manager, SyncTable table, Subscriber<? super String> subscriber) {
        subscriber.onStart();
        SyncManager.updateProgress(manager, "0/0", table);
        try {
            SyncManager.pushTable(manager, table);
        } catch (Exception e) {
            subscriber.onError(e);
            return;
        }
        SyncManager.pullTable(manager, table);
        // The name reported is the database table name from TABLES, for example books for type 3.
        subscriber.onNext(SyncTable.TABLES[table.getTableType()]);
        subscriber.onCompleted();
    }

    @Override
    public void run() {
        sync(manager, table, subscriber);
    }
}
