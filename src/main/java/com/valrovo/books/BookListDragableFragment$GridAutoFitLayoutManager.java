package com.valrovo.books;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

// A grid with as many columns of at least columnWidth as the list's width holds (at first, the screen's width).
public final class BookListDragableFragment$GridAutoFitLayoutManager extends GridLayoutManager {
    private final int columnWidth;
    private GridLayoutCallback callback;

    public BookListDragableFragment$GridAutoFitLayoutManager(Context context, int columnWidth) {
        super(context, Math.max(1, context.getResources().getDisplayMetrics().widthPixels / columnWidth));
        this.columnWidth = columnWidth;
    }

    public int getColumnCount() {
        return getSpanCount();
    }

    public void setLayoutCallback(GridLayoutCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = Math.max(1, getWidth() / columnWidth);
        if (getWidth() > 0 && count != getSpanCount()) {
            setSpanCount(count);
            if (callback != null) callback.onColumnCountChanged();
        }
        super.onLayoutChildren(recycler, state);
    }
}
