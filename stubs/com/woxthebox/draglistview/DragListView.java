// Stand-in for DragListView of the drag-list library: a RecyclerView whose items can be dragged to another place.
// A long press on an item's handle starts a drag (startDrag); the touch's moves carry the drag item view, and
// its release over another item's place moves the dragged item there in the adapter's list.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DragListView extends FrameLayout {
    private final RecyclerView recyclerView;
    private DragItemAdapter<?, ?> adapter;
    private DragItem dragItem;
    private DragListListener listener;
    private DragListCallback callback;
    private boolean canDragHorizontally = true;
    private DragItemAdapter.ViewHolder dragged;

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        recyclerView.setLayoutManager(layout);
    }

    /**
     * hasFixedItemSize is ignored here; the drag-list library passes it on to the RecyclerView's
     * setHasFixedSize.
     */
    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        this.adapter = adapter;
        adapter.dragListView = this;
        recyclerView.setAdapter(adapter);
    }

    public DragItemAdapter<?, ?> getAdapter() {
        return adapter;
    }

    public void setCustomDragItem(DragItem dragItem) {
        this.dragItem = dragItem;
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        this.canDragHorizontally = canDragHorizontally;
    }

    public void setDragListListener(DragListListener listener) {
        this.listener = listener;
    }

    public void setDragListCallback(DragListCallback callback) {
        this.callback = callback;
    }

    boolean startDrag(DragItemAdapter.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (dragged != null || callback != null && !callback.canDragItemAtPosition(position)) return false;
        dragged = holder;
        View item = holder.itemView;
        if (dragItem != null) {
            dragItem.onBindDragView(item, dragItem.view);
            addView(dragItem.view, new LayoutParams(item.getWidth(), item.getHeight()));
            dragItem.view.setTranslationX(item.getLeft());
            dragItem.view.setTranslationY(item.getTop());
        }
        item.setVisibility(INVISIBLE);
        if (listener != null) listener.onItemDragStarted(position);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragged != null && onTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragged == null) return super.onTouchEvent(event);
        View item = dragged.itemView;
        int from = dragged.getAdapterPosition();
        float x = canDragHorizontally ? event.getX() : (item.getLeft() + item.getRight()) / 2f, y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            if (dragItem != null) {
                dragItem.view.setTranslationX(x - item.getWidth() / 2f);
                dragItem.view.setTranslationY(y - item.getHeight() / 2f);
            }
            if (listener != null) listener.onItemDragging(from, x, y);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The drop place is chosen only on release; the drag-list library instead reorders the
            // list while the drag passes over items and scrolls near the edges.
            int to = from;
            for (int i = 0; action == MotionEvent.ACTION_UP && i < recyclerView.getChildCount(); i++) {
                View child = recyclerView.getChildAt(i);
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()
                        && (callback == null || callback.canDropItemAtPosition(i))) to = i;
            }
            dragged = null;
            if (dragItem != null) removeView(dragItem.view);
            item.setVisibility(VISIBLE);
            if (to != from) adapter.changeItemPosition(from, to);
            if (listener != null) listener.onItemDragEnded(from, to);
        }
        return true;
    }

    public interface DragListListener {
        void onItemDragStarted(int position);

        void onItemDragging(int itemPosition, float x, float y);

        void onItemDragEnded(int fromPosition, int toPosition);
    }

    public interface DragListCallback {
        boolean canDragItemAtPosition(int dragPosition);

        boolean canDropItemAtPosition(int dropPosition);
    }
}
