package com.valrovo.books;

import com.woxthebox.draglistview.DragListView;

// Books are dragged only in selection mode: outside it a long press selects.
final class DragListCallback implements DragListView.DragListCallback {
    private final BookListDragableFragment fragment;

    DragListCallback(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean canDragItemAtPosition(int dragPosition) {
        // Outside selection mode no drag starts, so a long press selects instead.
        return fragment.adapter.isSelectionMode();
    }

    @Override
    public boolean canDropItemAtPosition(int dropPosition) {
        // Any position accepts a drop.
        return true;
    }
}
