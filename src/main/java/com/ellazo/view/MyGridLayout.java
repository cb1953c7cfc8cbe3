/*
 * A ViewGroup that measures every child to one cell size and places each child by its index in a
 * grid of three columns.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out in rows of three equal cells, in child order (the dial pad keys 1..9,
 * *, 0, #).
 */
public class MyGridLayout extends ViewGroup {
    private static final int COLUMNS = 3;

    public MyGridLayout(Context context) {
        super(context);
    }

    public MyGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Rounds up: 12 children give 4 rows, and 10 give 4 with the last row partly empty.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops the remainder: a width of 1000 gives cells of 333 and leaves 1
        // pixel unused.
        int cellWidth = width / COLUMNS;
        int cellHeight = 0;
        // rows > 0 keeps the division below from running when there are no children.
        boolean exactHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY && rows > 0;
        if (exactHeight) {
            // An exact height is shared out evenly: 800 over 4 rows gives cells of 200.
            cellHeight = MeasureSpec.getSize(heightMeasureSpec) / rows;
        } else {
            // Otherwise each child is measured at the cell width with free height, and the tallest
            // child sets the height of every cell.
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
        }
        for (int i = 0; i < count; i++) {
            // This second pass fixes every child to the same cell size, which onLayout relies on.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, exactHeight ? MeasureSpec.getSize(heightMeasureSpec) : cellHeight * rows);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child has the cell size, so index 10 lands in column 1, row 3; with 300 by 200
            // cells that puts it at left 300, top 600.
            int left = (i % COLUMNS) * child.getMeasuredWidth();
            int top = (i / COLUMNS) * child.getMeasuredHeight();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
