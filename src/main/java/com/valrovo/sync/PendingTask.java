/*
 * Wraps the manager's syncNow in a Runnable so it can be posted or scheduled.
 */
package com.valrovo.sync;

final class PendingTask implements Runnable {

    private final SyncManager manager;

    PendingTask(SyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.syncNow();
    }
}
