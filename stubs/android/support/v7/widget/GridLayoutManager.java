// Stand-in for the support library's GridLayoutManager: items in rows of spanCount equal columns (see RecyclerView).
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * This stub keeps any count, unlike the support library, which throws IllegalArgumentException
     * for a count below 1.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (recycler != null && !recycler.isInLayout()) recycler.requestLayout();
    }
}
