package com.valrovo.sync;

// Syncs the note categories (type 5) on its own thread.
final class FetchCountSubscriber extends Thread {

    private final SyncManager manager;
    private final rx.j<String> subscriber;

    FetchCountSubscriber(SyncManager manager, rx.j<String> subscriber) {
        this.manager = manager;
        this.subscriber = subscriber;
    }

    @Override
    public void run() {
        SyncJob.sync(manager, new NoteCategorySyncTask(), subscriber);
    }
}
