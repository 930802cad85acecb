/*
 * Copies the pressed row's title, author and cover into the floating view when a drag begins.
 */
package com.valrovo.books;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Ghaemiyeh.zakhmhayedel5562.R;
import com.woxthebox.draglistview.DragItem;

// The view that follows a dragged book: a copy of the book's item, in the same layout.
final class CustomDragItemFactory extends DragItem {

    CustomDragItemFactory(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public void onBindDragView(View clickedView, View dragView) {
        // Both layouts must hold title and author text views; if either is missing, this line
        // throws.
        for (int id : new int[]{R.id.title, R.id.author}) {
            ((TextView) dragView.findViewById(id)).setText(((TextView) clickedView.findViewById(id)).getText());
        }
        ImageView cover = dragView.findViewById(R.id.cover);
        // Only layouts that have a cover view get a cover. The pressed row's drawable object is
        // reused, not decoded again.
        if (cover != null) cover.setImageDrawable(((ImageView) clickedView.findViewById(R.id.cover)).getDrawable());
        // A light grey background sets the floating copy apart.
        dragView.setBackgroundColor(Color.LTGRAY);
    }
}
