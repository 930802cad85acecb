package com.valrovo.sync;

import rx.Subscriber;

// The callback of the jobs before the last one of syncNow: nothing to show between them.
final class ResultCallback extends Subscriber<String> {

    private final SyncManager manager;

    ResultCallback(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNext(String table) {
    }

    @Override
    public void onError(Throwable e) {
        // Only a failure ends the sync here; a success leaves the indicator running for the later
        // jobs.
        ProgressObserver.done(manager, "");
    }

    @Override
    public void onCompleted() {
    }
}
