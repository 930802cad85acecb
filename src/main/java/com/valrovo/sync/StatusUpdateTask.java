package com.valrovo.sync;

// The callback of a single table's sync: its title shows while it runs, and the status clears at the end.
final class StatusUpdateTask extends rx.j<String> {

    private final SyncManager manager;
    private final String title;

    StatusUpdateTask(SyncManager manager, String title) {
        this.manager = manager;
        this.title = title;
    }

    @Override
    public void onStart() {
        manager.handler.post(() -> {
            if (manager.statusView != null) {
                manager.statusView.setText(title);
            }
        });
    }

    @Override
    public void onNext(String table) {
    }

    @Override
    public void onError(Throwable e) {
        ProgressObserver.done(manager, "");
    }

    @Override
    public void onCompleted() {
        ProgressObserver.done(manager, "");
    }
}
