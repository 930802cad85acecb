// Stand-in for the support library's RecyclerView: a small list that shows all of its adapter's items
// (no recycling, no scrolling), one per row, or in rows of spanCount columns under a GridLayoutManager.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layout;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recycler = this;
        rebuild();
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        layout.recycler = this;
        requestLayout();
    }

    /**
     * The size is ignored, unlike the support library, which keeps that many off-screen views
     * ready for reuse.
     */
    public void setItemViewCacheSize(int size) {
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // View type 0 is asked for every time, where the support library passes
            // getItemViewType(position).
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
            addView(holder.itemView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int span = 1;
        if (layout != null) {
            // Null recycler and state are passed here; the support library always hands real ones
            // to onLayoutChildren.
            layout.onLayoutChildren(null, null);
            if (layout instanceof GridLayoutManager) span = ((GridLayoutManager) layout).getSpanCount();
        }
        int width = (r - l) / span, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().height));
            if (i % span == 0) {
                y += rowHeight;
                rowHeight = 0;
            }
            int x = i % span * width;
            child.layout(x, y, x + width, y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recycler;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recycler != null) recycler.rebuild();
        }

        /**
         * Every row is rebuilt, where the support library reports a move of the single item.
         */
        public final void notifyItemMoved(int fromPosition, int toPosition) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recycler;

        public int getWidth() {
            return recycler == null ? 0 : recycler.getWidth();
        }

        public void onLayoutChildren(Recycler recycler, State state) {
        }
    }

    public static final class Recycler {
    }

    public static final class State {
    }
}
