/*
 * Pairs a book with the selected flag that the adapter and the listeners share; a new item starts
 * unselected.
 */
package com.valrovo.books;

import com.valrovo.reader.engine.storage.Book;

final class BookListItem {
    final Book book;
    boolean selected;

    BookListItem(Book book) {
        this.book = book;
    }
}
