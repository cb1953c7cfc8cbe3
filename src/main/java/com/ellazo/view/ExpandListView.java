/*
 * A ListView whose measuring can be switched, through bindAdapter, between normal scrolling height
 * and the height of all rows.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that, when expanded, takes the height of all its rows (a list inside a scrolling
 * page).
 */
public class ExpandListView extends ListView {
    private boolean expanded;

    public ExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAdapter(ListAdapter adapter, boolean expand) {
        // The flag is set before setAdapter, so the layout the new adapter triggers already
        // measures in the chosen mode.
        expanded = expand;
        setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an AT_MOST height, ListView's own measuring adds up the heights of all its rows up
        // to the limit, so the view becomes as tall as its content.
        if (expanded) {
            // The largest size a measure spec holds, so every row is measured.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
