/*
 * Keeps an expandable list's groups open. When autoExpand is set, setAdapter expands each group
 * and makes this view its own group-click listener, which consumes every click, and collapseGroup
 * refuses to collapse. setAutoExpandAdapter stores the flag before calling setAdapter because
 * setAdapter reads it.
 */
package com.ellazo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AllExpandListView extends ExpandableListView implements ExpandableListView.OnGroupClickListener {

    /**
     * Defaults to true, so a plain setAdapter call also expands and locks the groups.
     */
    boolean autoExpand = true;

    public AllExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 展开所有
     *
     * @param adapter
     */
    public void expandAllGroups(ExpandableListAdapter adapter) {
        for (int groupPosition = 0; groupPosition < adapter.getGroupCount(); groupPosition++) {
            expandGroup(groupPosition);
        }
    }

    /**
     * 默认展开
     *
     * @param adapter
     * @param autoExpand true 不能将其折叠,false 可以折叠
     */
    public void setAutoExpandAdapter(ExpandableListAdapter adapter, boolean autoExpand) {
        this.autoExpand = autoExpand;
        setAdapter(adapter);
    }

    @Override
    public boolean collapseGroup(int groupPosition) {
        // Short-circuits so super is not called while autoExpand is true; the false result reports
        // that nothing collapsed.
        return !autoExpand && super.collapseGroup(groupPosition);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true marks the click as handled, so the list never toggles the group itself.
        return true;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (autoExpand && adapter != null) {
            expandAllGroups(adapter);
            super.setOnGroupClickListener(this);
        }
    }
}
