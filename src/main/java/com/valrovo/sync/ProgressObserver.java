package com.valrovo.sync;

import rx.Subscriber;

// The callback of syncNow's last job: the indicator stops and the status view is cleared.
class ProgressObserver extends Subscriber<String> {

    final SyncManager manager;

    ProgressObserver(SyncManager manager) {
        this.manager = manager;
    }

    /**
     * The stop and the text change are both posted, so they happen in order on the handler's
     * thread.
     */
    static void done(SyncManager manager, String status) {
        SyncRunner.stop(manager.syncRunner);
        manager.handler.post(() -> {
            if (manager.statusView != null) {
                manager.statusView.setText(status);
            }
        });
    }

    @Override
    public void onNext(String table) {
    }

    @Override
    public void onError(Throwable e) {
        // A failure ends the sync just as success does; the error itself is not shown.
        done(manager, "");
    }

    @Override
    public void onCompleted() {
        done(manager, "");
    }
}
