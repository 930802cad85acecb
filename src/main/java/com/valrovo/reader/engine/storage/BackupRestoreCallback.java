/*
 * Restores the library database from the backup file picked in a list dialog. The outcome is
 * reported in a long toast posted through the handler.
 */
package com.valrovo.reader.engine.storage;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.IOException;

final class BackupRestoreCallback implements MaterialDialog.ListCallback {

    private final String[] files;
    private final Activity activity;
    private final String path;
    private final Handler handler;

    BackupRestoreCallback(String[] files, Activity activity, String path, Handler handler) {
        this.files = files;
        this.activity = activity;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
        int message;
        try {
            // which indexes files, so the dialog's items must be in the same order as the files
            // array.
            LibraryDatabase.restoreDatabase(new File(path, files[which]));
            message = R.string.backup_restored;
        } catch (IOException e) {
            e.printStackTrace();
            message = R.string.backup_restore_failed;
        }
        final int result = message;
        // Posting through the handler shows the toast on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
            }
        });
    }
}
