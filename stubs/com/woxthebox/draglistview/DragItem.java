// Stand-in for DragItem of the drag-list library: the view, inflated from layoutId, that follows the touch while an item is dragged.
package com.woxthebox.draglistview;

import android.content.Context;
import android.view.View;

public class DragItem {
    final View view;

    public DragItem(Context context, int layoutId) {
        view = View.inflate(context, layoutId, null);
    }

    public void onBindDragView(View clickedView, View dragView) {
    }
}
