/*
 * Backs a two-level expandable list of call records. Each group is one key of the supplied map,
 * and its children are the records stored under that key. The group at a position is found by
 * turning the map's key set into an array and indexing it, so group order is the map's iteration
 * order. getChild, getChildrenCount and getGroupView all use that same lookup. getChildView reuses
 * row views through a holder kept in the view's tag, then bindChildView fills in the media icon,
 * direction, start time and duration.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.manager.CallRecord;
import com.ellazo.util.ServiceType;
import com.ellazo.view.ContactViewHolderHolder.CallDetailViewHolder;
import com.sms.telecomniue.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class CallDetailAdapter extends BaseExpandableListAdapter {
    Context context;
    LayoutInflater inflater;
    HashMap<String, List<CallRecord>> groups;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Formats a record's start time as hour and minute only, e.g. a start at 14:05:37 shows as
     * "14:05".
     */
    SimpleDateFormat shortTimeFormat = new SimpleDateFormat("HH:mm");
    int groupLimit = Integer.MAX_VALUE;

    /**
     * Keeps the caller's map reference as is, so later changes to that map are read on the next
     * adapter call once the list is refreshed.
     */
    public CallDetailAdapter(Context context, HashMap<String, List<CallRecord>> groups) {
        this.groups = groups;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    private void bindChildView(CallDetailViewHolder holder, CallRecord child) {
        long callTime = child.getStartTime();
        String startTime = shortTimeFormat.format(Long.valueOf(callTime));
        // The duration is a Calendar formatted with a 24-hour pattern, e.g. a calendar whose time
        // fields are 0:02:35 gives "00:02:35".
        String duration = "" + android.text.format.DateFormat.format("HH:mm:ss", child.getDurationCalendar());

        boolean isCallOut = child.isCallOut();
        boolean isConnect = child.isConnected();
        ServiceType mediaType = child.getMediaType();
        child.getDisplayName();

        // Audio gets the audio icon, and Video and AudioVideo share the video icon. Any other
        // value sets no image, so a reused row keeps whatever icon it showed before.
        switch (mediaType) {
            case Audio:
                holder.callTypeImage.setImageResource(R.drawable.recent_call_list_style_audio_ico);
                break;
            case Video:
            case AudioVideo:
                holder.callTypeImage.setImageResource(R.drawable.recent_call_list_style_video_ico);
                break;
        }

        if (isCallOut) {
            holder.inOutText.setText(R.string.callout);
        } else {
            holder.inOutText.setText(R.string.callin);
        }

        holder.startTimeText.setText(startTime);

        // Both halves of this condition reduce to isConnect, so any connected call shows its
        // duration whatever its direction, and every unconnected call shows the unconnect text.
        if (isCallOut && isConnect || !isCallOut && isConnect) {
            holder.connectTimeText.setText(duration);
        } else {
            holder.connectTimeText.setText(R.string.unconnect);
        }

        // Only an incoming call that was never connected is shown in red. Both branches set a
        // colour so that a recycled row never keeps the colour of its previous record.
        if (!isCallOut && !isConnect) {
            holder.connectTimeText.setTextColor(context.getResources().getColor(R.color.ellazo_color_red));
        } else {
            holder.connectTimeText.setTextColor(context.getResources().getColor(R.color.ellazo_color_darkgray));
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes straight into the group's list, so a childPosition outside that list throws.
        return ((List) getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is only the position within its group, so the first child of every group has id
        // 0. This is consistent with hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {

        CallDetailViewHolder holder = null;
        // A new row is inflated and its views looked up once. Later calls with a recycled row read
        // the holder back from the tag instead of searching again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_detail_call_lvitem, null);
            holder = new CallDetailViewHolder();

            holder.startTimeText = (TextView) convertView.findViewById(R.id.contact_details_listview_call_starttime);
            holder.callTypeImage = (ImageView) convertView.findViewById(R.id.contact_details_listview_call_type);
            holder.connectTimeText = (TextView) convertView.findViewById(R.id.contact_details_listview_call_connecttime);
            holder.inOutText = (TextView) convertView.findViewById(R.id.contact_details_listview_call_inout);

            convertView.setTag(holder);
        } else {
            holder = (CallDetailViewHolder) convertView.getTag();
        }

        bindChildView(holder, (CallRecord) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The key set is converted to an array on every call. For a HashMap, that order can change
        // after entries are added, so positions are only meaningful for the map's current
        // contents.
        String keydate = (String) groups.keySet().toArray()[groupPosition];
        return groups.get(keydate);
    }

    @Override
    public int getGroupCount() {
        return groups.keySet().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every group reports the same id, 1.
        return 1;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored and a new view is inflated each time. The layout's root must be a
        // TextView, or the cast throws.
        TextView view = (TextView) inflater.inflate(R.layout.history_detail_call_lvitem_group, null);
        String keydate = (String) groups.keySet().toArray()[groupPosition];
        view.setText(keydate);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
