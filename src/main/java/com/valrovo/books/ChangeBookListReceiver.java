/*
 * Any intent it receives makes the fragment load its books again, whatever the intent's action;
 * the intent's content is never read.
 */
package com.valrovo.books;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Loads the fragment's list again when the books change.
final class ChangeBookListReceiver extends BroadcastReceiver {
    private final BookListDragableFragment fragment;

    ChangeBookListReceiver(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        fragment.loadBooks();
    }
}
