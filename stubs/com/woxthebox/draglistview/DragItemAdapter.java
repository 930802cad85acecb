// Stand-in for DragItemAdapter of the drag-list library: a RecyclerView adapter over a list of items that a
// DragListView can reorder; its view holders start a drag on a long press of their handle.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected List<T> mItemList;
    DragListView dragListView;

    public abstract long getUniqueItemId(int position);

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.dragListView = dragListView;
    }

    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return mItemList;
    }

    public void changeItemPosition(int fromPosition, int toPosition) {
        mItemList.add(toPosition, mItemList.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {
        DragListView dragListView;

        public ViewHolder(View itemView, int handleResId, boolean dragOnLongPress) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            itemView.setOnClickListener(this::onItemClicked);
            // With dragOnLongPress false no drag starts here, unlike the drag-list library, which
            // starts one as soon as the handle is touched.
            handle.setOnLongClickListener(v -> dragOnLongPress && dragListView != null && dragListView.startDrag(this)
                    || handle == itemView && onItemLongClicked(v));
        }

        public void onItemClicked(View view) {
        }

        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
