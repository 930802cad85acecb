package com.valrovo.sync;

// The callback of a single table's sync: its title shows while it runs, and the status clears at the end.
final class StatusUpdateTask extends ProgressObserver {

    private final String title;

    StatusUpdateTask(SyncManager manager, String title) {
        super(manager);
        this.title = title;
    }

    @Override
    public void onStart() {
        // onStart may be called off the handler's thread, so the view is touched only through this
        // post.
        manager.handler.post(() -> {
            if (manager.statusView != null) {
                manager.statusView.setText(title);
            }
        });
    }
}
