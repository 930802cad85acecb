// Stand-in for material-dialogs' MaterialDialog and its Builder (not served with the support library that it
// needs): the builder shows an android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class MaterialDialog {
    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public static class Builder {
        private final AlertDialog.Builder builder;
        private final MaterialDialog dialog = new MaterialDialog();
        private ListCallback callback;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder content(CharSequence content) {
            builder.setMessage(content);
            return this;
        }

        public Builder items(CharSequence... items) {
            // The callback gets a null itemView, where material-dialogs passes the selected row's
            // view.
            builder.setItems(items, (shown, which) -> callback.onSelection(dialog, null, which, items[which]));
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.callback = callback;
            return this;
        }

        public MaterialDialog show() {
            builder.show();
            return dialog;
        }
    }
}
