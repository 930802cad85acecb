/*
 * Reads the selection mode from the fragment's adapter on each tap. A toggled flag shows only
 * after the adapter redraws, and opening a book sends its directory as a file URI to ACTION_VIEW.
 */
package com.valrovo.books;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

// A tap toggles the book in selection mode, and otherwise opens it.
final class AdapterItemClickListener {
    private final BookListDragableFragment fragment;

    AdapterItemClickListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    void onItemClick(BookListItem item) {
        if (fragment.adapter.isSelectionMode()) {
            item.selected = !item.selected;
            fragment.adapter.notifyDataSetChanged();
        } else {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(item.book.getDirPath()))));
        }
    }
}
