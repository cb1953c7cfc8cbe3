/*
 * Shows a flat list of call entries, each pairing a call record with an optional contact, and
 * keeps a multi-select set keyed by the record id. getView reuses rows through a holder stored in
 * the tag. It passes the parent ListView to bindCallItem, which reads the list's choice mode to
 * decide whether checkboxes appear. Selection lives in checkedItemIds and is changed through
 * setItemChecked, selectAll and clearSelection. Only setItemChecked calls notifyDataSetChanged, so
 * after the other two the caller must refresh the list before the boxes update. getItemId returns
 * the record id, which is also the selection key.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.CallItem;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.Contact;
import com.ellazo.util.IntParser;
import com.ellazo.util.NumberFormatter;
import com.ellazo.util.ServiceType;
import com.ellazo.util.TimeFormatter;
import com.ellazo.view.ContactViewHolderHolder.CallHistoryViewHolder;
import com.ellazo.view.RoundedImageView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CallHistoryAdapter extends BaseAdapter {
    Context context;
    private List<CallItem> records;
    LayoutInflater inflater;
    View.OnClickListener moreClickListener;
    Drawable audioIcon;
    Drawable videoIcon;
    Drawable outIcon;
    Drawable inAnswerIcon;
    Drawable noAnswerIcon;

    /**
     * Keys are the checked record ids. Each stored value is true, because unchecking removes the
     * key rather than storing false.
     */
    HashMap<Integer, Boolean> checkedItemIds = new HashMap<>();

    public CallHistoryAdapter(Context context, List<CallItem> records, View.OnClickListener moreClickListener) {
        this.context = context;
        this.records = records;
        this.moreClickListener = moreClickListener;
        this.inflater = LayoutInflater.from(context);

        // Each icon is loaded once and given bounds from its intrinsic size. setCompoundDrawables
        // draws a drawable only within bounds that were already set on it.
        audioIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_audio_ico);
        audioIcon.setBounds(0, 0, this.audioIcon.getIntrinsicWidth(), this.audioIcon.getIntrinsicHeight());

        videoIcon = this.context.getResources().getDrawable(R.drawable.recent_call_style_video_ico);
        videoIcon.setBounds(0, 0, this.videoIcon.getIntrinsicWidth(), this.videoIcon.getIntrinsicHeight());

        inAnswerIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_answer_ico);
        inAnswerIcon.setBounds(0, 0, this.inAnswerIcon.getIntrinsicWidth(), this.inAnswerIcon.getIntrinsicHeight());

        outIcon = this.context.getResources().getDrawable(R.drawable.recent_call_outr_ico);
        outIcon.setBounds(0, 0, this.outIcon.getIntrinsicWidth(), this.outIcon.getIntrinsicHeight());

        noAnswerIcon = this.context.getResources().getDrawable(R.drawable.recent_call_in_noanswer_ico);
        noAnswerIcon.setBounds(0, 0, this.noAnswerIcon.getIntrinsicWidth(), this.noAnswerIcon.getIntrinsicHeight());
    }

    private void bindCallItem(CallHistoryViewHolder viewHolder, CallItem item, ListView list) {
        CallRecord call = item.getCall();
        // The shared listener is the same for every row. The item set as the button's tag is how
        // that listener tells which row was tapped.
        viewHolder.moreButton.setOnClickListener(moreClickListener);
        viewHolder.moreButton.setTag(item);


        long callTime = call.getStartTime();
        // Turns the start time in milliseconds into a relative label through TimeFormatter.
        String timeBadge = TimeFormatter.formatRelativeMedium(new Date(callTime), this.context);

        boolean isCallOut = call.isCallOut();
        boolean isConnect = call.isConnected();
        ServiceType callType = call.getMediaType();

        viewHolder.startTimeText.setText(timeBadge);

        Contact detail = item.getDetail();

        call.getContactType();

        String displayName = null;
        Bitmap pic = null;

        // Audio calls get the audio icon and both video types get the video icon, drawn to the
        // right of the name. Any other value leaves a recycled row's icon unchanged.
        switch (callType) {
            case Audio:
                viewHolder.nameText.setCompoundDrawables(null, null, audioIcon, null);
                break;
            case Video:
            case AudioVideo:
                viewHolder.nameText.setCompoundDrawables(null, null, videoIcon, null);
                break;
        }

        viewHolder.numberText.setText(NumberFormatter.formatNumber(call.getRemoteUri()));

        // The direction icon is set here and may be overridden below. The result has three cases:
        // outgoing gets the out icon, incoming and connected gets the answered icon, and incoming
        // but unconnected gets the no-answer icon.
        if (isCallOut) {
            viewHolder.numberText.setCompoundDrawables(outIcon, null, null, null);
        } else {
            viewHolder.numberText.setCompoundDrawables(inAnswerIcon, null, null, null);
        }

        // The name is black when the call connected and red when it did not, whatever the
        // direction.
        if (isConnect) {
            viewHolder.nameText.setTextColor(this.context.getResources().getColor(android.R.color.black));
        } else {
            viewHolder.nameText.setTextColor(this.context.getResources().getColor(R.color.ellazo_color_red));
        }

        if (!isCallOut && !isConnect) {
            viewHolder.numberText.setCompoundDrawables(noAnswerIcon, null, null, null);
        }

        // The contact's name is preferred. If there is no contact, or its name is empty, the call
        // record's own display name is used.
        if (detail != null) {
            displayName = detail.getDisplayName();
            pic = detail.getPhoto();
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = call.getDisplayName();
        }

        // A contact photo replaces the text avatar. Without one, the avatar shows text derived
        // from the chosen display name.
        if (pic != null) {
            viewHolder.avatarImage.setImageBitmap(pic);
            viewHolder.avatarImage.setVisibility(View.VISIBLE);
            viewHolder.avatarText.setVisibility(View.GONE);
        } else {
            viewHolder.avatarImage.setVisibility(View.GONE);
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            viewHolder.avatarText.setText(IntParser.getAvatarText(displayName));
        }

        // An index above 1 is appended to the name, e.g. index 3 shows "Name(3)". An index of 0 or
        // 1 shows the bare name.
        if (item.getIndex() > 1) {
            viewHolder.nameText.setText(displayName + "(" + item.getIndex() + ")");
        } else {
            viewHolder.nameText.setText(displayName);
        }

        // Checkboxes appear only in multiple-choice mode. The box is set both ways because a
        // recycled row may carry the checked state of another record.
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            if (isItemChecked(call.getRecordId())) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }

    }

    /**
     * Returns a new list of the checked ids in the map's iteration order, so changing it does not
     * affect the selection.
     */
    public ArrayList<Integer> getCheckedItemIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.addAll(checkedItemIds.keySet());
        return ids;
    }

    /**
     * Unchecking removes the id rather than storing false, which keeps the key set equal to the
     * selection. The refresh then redraws every visible checkbox.
     */
    public void setItemChecked(int itemId, boolean isChecked) {
        if (isChecked) {
            checkedItemIds.put(itemId, isChecked);
        } else {
            checkedItemIds.remove(itemId);
        }
        this.notifyDataSetChanged();
    }

    public boolean isItemChecked(int itemId) {
        boolean isChecked = false;
        try {
            // For an id that is not in the map, get returns null and unboxing it throws. The catch
            // turns that case into false.
            isChecked = checkedItemIds.get(itemId).booleanValue();
        } catch (NullPointerException e) {

        }
        return isChecked;
    }

    /**
     * The long from getItemId fits back into an int because the record id is passed to
     * isItemChecked(int) elsewhere. This method does not refresh the list.
     */
    public void selectAll() {
        checkedItemIds.clear();

        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            int itemId = (int) this.getItemId(i);
            checkedItemIds.put(itemId, true);
        }
    }

    /**
     * Returns true only when every row's id is in the map; an empty list counts as all selected.
     */
    public boolean isAllSelected() {
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            int itemId = (int) this.getItemId(i);
            if (checkedItemIds.containsKey(itemId)) {

            } else {
                return false;
            }
        }
        return true;
    }

    public void clearSelection() {
        checkedItemIds.clear();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getItemId are reached only for positions below
        // this count.
        return records == null ? 0 : records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return records.get(position).getCall().getRecordId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallHistoryViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.history_detail_item, null);
            holder = new CallHistoryViewHolder();

            holder.nameText = (TextView) convertView.findViewById(R.id.history_detail_call_name);
            holder.numberText = (TextView) convertView.findViewById(R.id.history_detail_call_number);
            holder.startTimeText = (TextView) convertView.findViewById(R.id.history_detail_starttime);
            holder.avatarImage = (RoundedImageView) convertView.findViewById(R.id.user_avatar_image);
            holder.avatarText = (TextView) convertView.findViewById(R.id.user_avatar_text);
            holder.moreButton = convertView.findViewById(R.id.history_detail_more);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.history_item_radiobox);
            holder.rootView = convertView;

            convertView.setTag(holder);
        } else {
            holder = (CallHistoryViewHolder) convertView.getTag();
        }

        CallItem item = (CallItem) getItem(position);
        // The parent is cast to ListView because binding needs its choice mode. Using this adapter
        // under any other parent throws here.
        ListView list = (ListView) parent;
        bindCallItem(holder, item, list);
        return convertView;
    }
}
