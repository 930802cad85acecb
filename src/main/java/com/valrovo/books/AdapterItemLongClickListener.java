package com.valrovo.books;

// A long press selects the book and enters selection mode; the fragment's menu follows the mode.
final class AdapterItemLongClickListener {
    private final BookListDragableFragment fragment;

    AdapterItemLongClickListener(BookListDragableFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A long press always selects the book it is on; true marks the press as handled.
     */
    boolean onItemLongClick(BookListItem item) {
        item.selected = true;
        fragment.adapter.setSelectionMode(true);
        return true;
    }

    /**
     * The adapter calls this after every mode change. The mode is stored before refresh, so
     * refresh sees the new one.
     */
    void onSelectionModeChanged(boolean selectionMode) {
        fragment.pendingSelectionMode = selectionMode;
        fragment.refresh();
    }
}
