// Stand-in for material-dialogs' obfuscated dialog builder: over android.app.AlertDialog.Builder.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;

public final class p {
    public interface ItemCallback {
        void onSelection(int which, CharSequence text);
    }

    private final AlertDialog.Builder builder;
    private ItemCallback callback;

    public p(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    public p b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    public p a(String[] items) {
        builder.setItems(items, (dialog, which) -> callback.onSelection(which, items[which]));
        return this;
    }

    public p a(ItemCallback callback) {
        this.callback = callback;
        return this;
    }

    public AlertDialog f() {
        return builder.show();
    }
}
