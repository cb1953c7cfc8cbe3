/*
 * An ExpandableListView with the same switchable all-rows measuring as ExpandListView, plus
 * optional opening of every group.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView that can take the height of all its rows (a list inside a scrolling
 * page) and open all its groups; bindAdapter opens them again each time, as the groups change
 * with the data.
 */
public class MeasureExpandListView extends ExpandableListView {
    private boolean expanded;

    public MeasureExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindAdapter(ExpandableListAdapter adapter, boolean expand, boolean expandAll) {
        expanded = expand;
        // setAdapter runs only for a different adapter, so binding the same adapter again does not
        // replace it.
        if (getExpandableListAdapter() != adapter) {
            setAdapter(adapter);
        }
        if (expandAll) {
            // The group count is read at each call, so groups that arrive with new data are opened
            // too; groups already open stay open.
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandGroup(i);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // This is the largest size a measure spec carries, and with AT_MOST the heights of all
            // rows are summed.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
