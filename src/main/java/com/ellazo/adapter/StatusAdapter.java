/*
 * Shows a list of statuses from a map whose Integer key is both the row id and the drawable
 * resource of the row's icon, and whose value is the row's label. Each getView inflates a new row
 * without reusing convertView. The check box is shown, ticked, only on rows the ListView reports
 * as checked, and the highlighted flag picks one background color for every row.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sms.telecomniue.R;

import java.util.HashMap;

public class StatusAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final HashMap<Integer, String> items;
    boolean highlighted;

    public StatusAdapter(Context context, HashMap<Integer, String> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Both getItem and getItemId copy the key set into an array on each call. Position N
        // therefore means the Nth key in the HashMap's iteration order, which stays fixed only
        // while the map is not modified.
        return this.items.get(this.items.keySet().toArray()[position]);
    }


    @Override
    public long getItemId(int position) {
        return this.items.keySet().toArray(new Integer[this.items.size()])[position];
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = this.inflater.inflate(R.layout.view_status_item, null);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.status_icon);
        TextView textView = (TextView) convertView.findViewById(R.id.status_description);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.status_checkbox);
        ListView listView = (ListView) parent;
        if (listView.isItemChecked(position)) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        int key = (int) getItemId(position);
        String value = this.items.get(key);
        imageView.setImageResource(key);
        textView.setText(value);
        // highlighted is read at bind time, so a change made through setHighlighted shows only
        // once the rows are bound again.
        convertView.setBackgroundResource(highlighted ?
                R.color.ellazo_color_white : R.color.ellazo_color_lightgray);
        return convertView;
    }
}
