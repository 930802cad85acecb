/*
 * An Observable source that runs one table's push and pull through SyncJob.sync, on whichever
 * thread subscribes, and reports to that subscriber.
 */
package com.valrovo.sync;

import rx.Observable;
import rx.Subscriber;

class TableSubscribe implements Observable.OnSubscribe<String> {

    private final SyncManager manager;
    private final SyncTable table;

    TableSubscribe(SyncManager manager, SyncTable table) {
        this.manager = manager;
        this.table = table;
    }

    @Override
    public void call(Subscriber<? super String> subscriber) {
        SyncJob.sync(manager, table, subscriber);
    }
}
