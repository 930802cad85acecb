/*
 * Scans the adapter's items and deletes each selected book by its id and number. It then leaves
 * selection mode and broadcasts the change.
 */
package com.valrovo.books;

import android.content.DialogInterface;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.valrovo.reader.gui.logic.LibraryListState;

// Deletes the selected books once the user confirms, leaves selection mode, and has the lists load again.
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final BookListDragableFragment fragment;

    DeleteConfirmListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The which argument is ignored, so any button wired to this listener deletes the selected
        // books.
        LibraryDatabase db = LibraryDatabase.getInstance(MyApplication.appContext);
        for (BookListItem item : fragment.adapter.getItemList()) {
            Book book = item.book;
            if (item.selected) db.deleteBook(book.id, book.bookNumber, true);
        }
        // Must come after the loop, because leaving selection mode clears every selected flag.
        fragment.adapter.setSelectionMode(false);
        LibraryListState.invalidate();
    }
}
