package com.valrovo.sync;

import android.content.Context;

// A row being deleted is marked like a changed one; once it is gone the next push sends its deletion.
final class StartPushTask extends StartSyncTask {

    /**
     * This behaves exactly like StartSyncTask; only the class differs.
     */
    StartPushTask(Context context, int tableType, int id) {
        super(context, tableType, id);
    }
}
