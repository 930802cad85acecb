package com.valrovo.sync;

// Shows a title and its progress on the status view and tells the listener; runs on the manager's handler.
final class ProgressUpdate implements Runnable {

    private final SyncManager manager;
    private final String title;
    private final String progress;

    ProgressUpdate(SyncManager manager, String title, String progress) {
        this.manager = manager;
        this.title = title;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (manager.statusView != null) {
            // An empty progress shows the title alone, e.g. "Notes"; otherwise "Notes 20/57".
            manager.statusView.setText(progress.isEmpty() ? title : title + " " + progress);
        }
        if (manager.listener != null) {
            // The listener gets title and progress as separate values.
            manager.listener.onProgress(title, progress);
        }
    }
}
