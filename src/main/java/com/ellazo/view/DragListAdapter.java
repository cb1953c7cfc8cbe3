/*
 * A BaseAdapter over a list that the caller supplies and keeps. Subclasses draw rows through
 * getItemView, and swapItems reorders that same list in place, so the caller sees the new order
 * without copying anything back.
 */
package com.ellazo.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter of a DragListView: shows the caller's own list and moves its items while a row is
 * dragged, so the caller reads the new order from its list.
 */
public abstract class DragListAdapter<T> extends BaseAdapter {
    protected final Context adapterContext;
    /**
     * This is the caller's list itself, not a copy, and it must allow add and remove for swapItems
     * to work.
     */
    protected final List<T> items;

    public DragListAdapter(Context context, List<T> items) {
        this.adapterContext = context;
        this.items = items;
    }

    public abstract View getItemView(int position, View convertView, ViewGroup parent);

    /**
     * Moves the item at from to to (the drag follows the finger one row at a time, where this is
     * a swap of the two rows) and redraws the list.
     */
    public void swapItems(int from, int to) {
        // Remove, then insert: with [a, b, c, d], moving from 0 to 2 gives [b, c, a, d]. For
        // neighbouring rows this is the same as a swap.
        items.add(to, items.remove(from));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(position, convertView, parent);
    }
}
