/*
 * Lists rule entries in a drag-reorderable settings list; each row has a label, an on/off toggle
 * and a move handle. setEditMode switches every row between showing the toggle and showing the
 * handle, and the change appears as rows are rebound. All toggles share one listener, and each
 * carries its row position as tag so the listener can find the entry.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ellazo.util.RuleEntry;
import com.ellazo.view.DragListAdapter;
import com.sms.telecomniue.R;

import java.util.List;

public class CodecAdapter extends DragListAdapter<RuleEntry> {
    LayoutInflater inflater = null;
    boolean editMode = false;
    CompoundButton.OnCheckedChangeListener checkListener = null;

    public CodecAdapter(Context ctx, List<RuleEntry> data, CompoundButton.OnCheckedChangeListener listener) {
        super(ctx, data);
        inflater = LayoutInflater.from(this.adapterContext);
        checkListener = listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public long getItemId(int position) {
        // The id is the entry's getCount value, not its position.
        return getItem(position).getCount();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.activity_main_setting_fragment_codec_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.activity_main_fragment_setting_codec_itemname);
            holder.toggleView = (ToggleButton) view.findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle);
            holder.moverView = (ImageView) view.findViewById(R.id.activity_main_fragment_setting_codec_itemmover);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        RuleEntry rule = items.get(position);
        // The background is reset to white on every bind, so a recycled row does not keep the gray
        // of an earlier entry.
        view.setBackgroundResource(R.color.ellazo_color_white);
        // Hidden entries get a lock icon. A hidden entry that is not forced is also grayed out and
        // its toggle disabled. A forced one stays white and can be toggled.
        if (rule.isHidden()) {
            Drawable black_lock = adapterContext.getResources().getDrawable(R.drawable.set_important);
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, black_lock, null);
            if (!rule.isForced()) {
                view.setBackgroundResource(R.color.ellazo_color_unavalable_gray);
            }
        } else {
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        if (this.editMode) {
            holder.moverView.setVisibility(View.VISIBLE);
            holder.toggleView.setVisibility(View.GONE);
        } else {
            holder.toggleView.setVisibility(View.VISIBLE);
            holder.moverView.setVisibility(View.GONE);
        }

        holder.nameView.setText(rule.getLabel());
        // The tag is the position in items, so it changes when the list is reordered.
        holder.toggleView.setTag(position);
        holder.toggleView.setChecked(rule.isActive());
        holder.toggleView.setOnCheckedChangeListener(checkListener);

        if (rule.isHidden() && !rule.isForced()) {
            holder.toggleView.setEnabled(false);
        } else {
            holder.toggleView.setEnabled(true);
        }

        return view;
    }

    /**
     * Row views cached in each row's tag for reuse.
     */
    class ViewHolder {
        TextView nameView;
        ToggleButton  toggleView;
        ImageView moverView;
    }

}
