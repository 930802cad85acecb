/*
 * When started, the thread runs SyncJob.sync for a fresh NoteCategorySyncTask, so the push and
 * pull happen off the caller's thread and report to the given subscriber.
 */
package com.valrovo.sync;

import rx.Subscriber;

// Syncs the note categories (type 5) on its own thread.
final class FetchCountSubscriber extends Thread {

    private final SyncManager manager;
    private final Subscriber<String> subscriber;

    FetchCountSubscriber(SyncManager manager, Subscriber<String> subscriber) {
        this.manager = manager;
        this.subscriber = subscriber;
    }

    @Override
    public void run() {
        SyncJob.sync(manager, new NoteCategorySyncTask(), subscriber);
    }
}
