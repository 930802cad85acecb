/*
 * Ignores start and move events. A drop renumbers every book of the list in one database
 * transaction, then broadcasts the change.
 */
package com.valrovo.books;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.LibraryDatabase;
import com.woxthebox.draglistview.DragListView;

import java.util.List;

// A dropped book stores the list's new order in user_order, and the other list loads again.
final class DragListListener implements DragListView.DragListListener {
    private final BookListDragableFragment fragment;

    DragListListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragging(int itemPosition, float x, float y) {
    }

    @Override
    public void onItemDragEnded(int fromPosition, int toPosition) {
        // A drop back in the same place changes nothing, so no rows are written.
        if (fromPosition == toPosition) return;
        List<BookListItem> items = fragment.adapter.getItemList();
        SQLiteDatabase db = LibraryDatabase.getInstance(MyApplication.appContext).getDatabase();
        db.beginTransaction();
        try {
            // The adapter list is already in its new order. Moving C to the top of A, B, C stores
            // C=0, A=1, B=2.
            for (int i = 0; i < items.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("user_order", i);
                db.update("books", values, "_id = ?", new String[]{String.valueOf(items.get(i).book.id)});
                // Keeps the in-memory books in step with the stored order.
                items.get(i).book.userOrder = i;
            }
            db.setTransactionSuccessful();
        } finally {
            // If setTransactionSuccessful was not reached, the updates roll back, so a failure
            // leaves the old order whole.
            db.endTransaction();
        }
        MyApplication.appContext.sendBroadcast(new Intent(fragment.type == 0 ? "com.valrovo.action_change_book_list_fav"
                : "com.valrovo.action_change_book_list_all"));
    }
}
