package com.valrovo.books;

import android.view.View;

import com.valrovo.reader.MyApplication;
import com.valrovo.reader.engine.storage.Book;
import com.valrovo.reader.engine.storage.LibraryDatabase;

import java.util.ArrayList;

// Reads the fragment's books (all, or the favourites for type 1) in their user order, and shows them on the main thread.
final class BookLoadThread extends Thread {
    private final BookListDragableFragment fragment;

    BookLoadThread(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Runs off the main thread, so the database read does not block the UI.
        LibraryDatabase db = LibraryDatabase.getInstance(MyApplication.appContext);
        Book[] books = fragment.type == 1 ? db.getFavoriteBooks("user_order") : db.getBooksSorted("user_order");
        ArrayList<BookListItem> items = new ArrayList<>();
        // A null result shows as an empty list.
        if (books != null) {
            for (Book book : books) items.add(new BookListItem(book));
        }
        // The adapter and progress bar are touched only on the handler's thread, which must be the
        // main one.
        fragment.handler.post(() -> {
            fragment.adapter.setItemList(items);
            fragment.progressBar.setVisibility(View.GONE);
        });
    }
}
