/*
 * Shows prefix rules in a drag-reorderable list, one row per rule with its name, a move handle and
 * a delete icon. Rows are recycled through a CallRuleHolder kept in the view tag. The delete icon
 * carries the rule id as its tag, so the shared delete listener can tell which rule to remove.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.util.PrefixRule;
import com.ellazo.view.ContactViewHolderHolder.CallRuleHolder;
import com.ellazo.view.DragListAdapter;
import com.sms.telecomniue.R;

import java.util.HashMap;
import java.util.List;

public class CallRuleAdapter extends DragListAdapter<PrefixRule> {

    HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();
    int maxRules = 16;
    private final Context context;
    private final LayoutInflater inflater;
    private View.OnClickListener deleteListener = null;

    public CallRuleAdapter(Context context, List<PrefixRule> callRules, View.OnClickListener deleteListener) {
        super(context, callRules);
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.deleteListener = deleteListener;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        CallRuleHolder holder;
        View view;
        // The delete listener is attached once, when a row is inflated. Recycled rows keep it, and
        // only their tag and text change.
        if (convertView == null) {
            view = inflater.inflate(R.layout.view_callrule_item, null);
            holder = new CallRuleHolder();
            view.setTag(holder);
            holder.deleteView = (ImageView) view.findViewById(R.id.callrule_item_del);
            holder.moverView = (ImageView) view.findViewById(R.id.callrule_item_mover);
            holder.nameView = (TextView) view.findViewById(R.id.callrule_item_name);
            holder.deleteView.setOnClickListener(deleteListener);
        } else {
            view = convertView;
            holder = (CallRuleHolder) view.getTag();
        }
        PrefixRule rule = items.get(position);
        holder.deleteView.setTag(rule.getId());
        holder.nameView.setText(rule.getRuleName());

        return view;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the rule itself, not from the position, so an id stays with its rule after
        // the rule is dragged to a new place.
        return getItem(position).getId();
    }

}
