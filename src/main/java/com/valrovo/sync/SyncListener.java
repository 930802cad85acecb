package com.valrovo.sync;

/**
 * Calls come on the manager's handler, posted through ProgressUpdate.
 */
public interface SyncListener {

    // The title of the table being synced and its progress, such as "20/57" (empty when none).
    void onProgress(String title, String progress);
}
