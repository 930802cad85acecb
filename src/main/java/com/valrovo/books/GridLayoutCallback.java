package com.valrovo.books;

// Gives a new column count of the grid to the fragment's covers, which are sized by it.
final class GridLayoutCallback {
    private final BookListDragableFragment fragment;
    private final BookListDragableFragment.GridAutoFitLayoutManager layoutManager;

    GridLayoutCallback(BookListDragableFragment fragment, BookListDragableFragment.GridAutoFitLayoutManager layoutManager) {
        this.fragment = fragment;
        this.layoutManager = layoutManager;
    }

    /**
     * The layout manager calls this when the column count changes.
     */
    void onColumnCountChanged() {
        // coverHeight reads this when views are made, so it must be set before they are rebuilt.
        fragment.spanCalculator.spanCount = layoutManager.getColumnCount();
        // Called while the list lays out, so the views are built again afterwards.
        fragment.handler.post(fragment.adapter::notifyDataSetChanged);
    }
}
