/*
 * Binds each BookListItem's title, author and cover into rows of the given layout, and keeps the
 * selection mode that the click listeners read. The items live in the drag adapter's mItemList.
 * Clicks and long presses go to the two listeners, and each change of mode redraws every row and
 * is reported to the long-click listener.
 */
package com.valrovo.books;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

// Shows the books in the given item layout; in selection mode the selected ones are marked.
final class BookListAdapter extends DragItemAdapter<BookListItem, BookListAdapter.Holder> {
    /**
     * ARGB colour painted behind selected rows; unselected rows get 0, which is transparent.
     */
    private static final int SELECTED_COLOR = 0x663F51B5;
    private final int layoutId;
    private final Context context;
    private final SpanCalculator spanCalculator;
    private boolean selectionMode;
    private AdapterItemClickListener clickListener;
    private AdapterItemLongClickListener longClickListener;

    BookListAdapter(ArrayList<BookListItem> items, int layoutId, Context context, int type, SpanCalculator spanCalculator) {
        this.layoutId = layoutId;
        this.context = context;
        this.spanCalculator = spanCalculator;
        setItemList(items);
    }

    void setOnItemClickListener(AdapterItemClickListener listener) {
        clickListener = listener;
    }

    void setOnItemLongClickListener(AdapterItemLongClickListener listener) {
        longClickListener = listener;
    }

    boolean isSelectionMode() {
        return selectionMode;
    }

    // Leaving selection mode clears the selection.
    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Flags are cleared before the redraw below, so no row keeps its tint after the mode ends.
        if (!selectionMode) {
            for (BookListItem item : mItemList) item.selected = false;
        }
        notifyDataSetChanged();
        // Reported last, after the rows were redrawn; the listener then refreshes the fragment.
        if (longClickListener != null) longClickListener.onSelectionModeChanged(selectionMode);
    }

    @Override
    public long getUniqueItemId(int position) {
        // The drag list follows rows by this id, so it should differ between the books of one
        // list.
        return mItemList.get(position).book.id;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        // Only the grid layout sizes its cover from the screen width. At 1080 px and 3 columns
        // this gives 1080 / 3 * 3 / 2 = 540 px.
        if (layoutId == R.layout.item_book_list_grid_mode) {
            view.findViewById(R.id.cover).getLayoutParams().height =
                    spanCalculator.coverHeight(context.getResources().getDisplayMetrics().widthPixels);
        }
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        BookListItem item = mItemList.get(position);
        holder.title.setText(item.book.title);
        holder.author.setText(item.book.author);
        // A layout without a cover view gives null from findViewById, so the cover is skipped.
        if (holder.cover != null) {
            // The cover is decoded from disk on every bind. A null path, or a file that fails to
            // decode, shows the library icon instead.
            Bitmap cover = item.book.getPicPath() == null ? null : BitmapFactory.decodeFile(item.book.getPicPath());
            if (cover != null) holder.cover.setImageBitmap(cover);
            else holder.cover.setImageResource(R.drawable.ic_local_library_black_24dp);
        }
        // Set on every bind so a recycled view never keeps another row's tint.
        holder.itemView.setBackgroundColor(item.selected ? SELECTED_COLOR : 0);
    }

    final class Holder extends DragItemAdapter.ViewHolder {
        final TextView title;
        final TextView author;
        final ImageView cover;

        Holder(View view) {
            super(view, R.id.book_item, true);
            title = view.findViewById(R.id.title);
            author = view.findViewById(R.id.author);
            cover = view.findViewById(R.id.cover);
        }

        @Override
        public void onItemClicked(View view) {
            if (clickListener != null) clickListener.onItemClick(mItemList.get(getAdapterPosition()));
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return longClickListener != null && longClickListener.onItemLongClick(mItemList.get(getAdapterPosition()));
        }
    }
}
