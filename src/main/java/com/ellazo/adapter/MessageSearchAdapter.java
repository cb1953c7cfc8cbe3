/*
 * Shows message search results, each a Message with a name, a relative time, a description line, a
 * text avatar and an optional checkbox. It reuses the conversation list's holder type and field
 * names with its own row layout. Row ids are message row ids, and checkbox state is read from
 * checkedIds by those ids. checkedIds has package access, and nothing in this class writes to it,
 * so the checked state shown depends on code elsewhere in the package filling the map.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.Message;
import com.ellazo.util.IntParser;
import com.ellazo.util.TimeFormatter;
import com.ellazo.view.ContactViewHolderHolder.MessageViewHolder;
import com.sms.telecomniue.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageSearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    List<Message> items = null;
    HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();
    int titleTextSize;
    int contentTextSize;
    int unseenTextSize;

    public MessageSearchAdapter(Context context, List<Message> items) {

        this.items = items;

        this.context = context;

        titleTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        contentTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        unseenTextSize = (int) context.getResources().getDimension(R.dimen.textsize_unsee);


        inflater = LayoutInflater.from(context);

    }

    private void bindSearchItem(MessageViewHolder viewHolder, Message item, ListView list) {


        String description = item.getDescription();
        String name = item.getDisplayName();
        // The message's own time drives the date label, formatted relative to now by
        // TimeFormatter.
        long seenTime = item.getMessageTime();

        viewHolder.remoteText.setText(name);
        String badge = TimeFormatter.formatRelative(new Date(seenTime), this.context);
        viewHolder.dateText.setText(badge);

        // An empty description is replaced with the placeholder text from IntParser.
        viewHolder.contentText.setText(IntParser.isEmpty(description) ? IntParser.getEmptyText() : description);

        // Search results carry no contact, so the avatar always shows the name's text form
        String displayName = null;

        // The photo view is hidden and the text view shown on every bind, so a recycled row cannot
        // keep a stale image.
        viewHolder.avatarImage.setVisibility(View.GONE);
        viewHolder.avatarText.setVisibility(View.VISIBLE);
        // displayName starts as null, so this check always passes and the avatar text comes from
        // the message's display name, the same value shown as the title.
        if (TextUtils.isEmpty(displayName)) {
            displayName = item.getDisplayName();
        }
        viewHolder.avatarText.setText(IntParser.getAvatarText(displayName));

        // Checkboxes appear only in multiple-choice mode and are set both ways to clear state left
        // over from a recycled row.
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            if (isItemChecked(item.getRowId())) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
    }

    public boolean isItemChecked(long id) {
        boolean isChecked = false;
        try {
            // get returns null for an id with no entry, and unboxing it throws. The catch turns
            // that case into false.
            isChecked = checkedIds.get(id).booleanValue();
        } catch (NullPointerException e) {

        }
        return isChecked;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem and getItemId are not reached for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list id is the message's row id, which is the same key checked by isItemChecked.
        Message item = (Message) getItem(position);
        return item.getRowId();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new holder is filled only when a row is inflated. A reused row supplies its own holder
        // from the tag.
        MessageViewHolder holder = new MessageViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.messages_search_item, null);

            holder.remoteText = (TextView) convertView.findViewById(R.id.messages_item_textView_remote);
            holder.dateText = (TextView) convertView.findViewById(R.id.messages_item_textView_date);
            holder.contentText = (TextView) convertView.findViewById(R.id.messages_item_textView_content);
            holder.avatarText = (TextView) convertView.findViewById(R.id.user_avatar_text);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.user_avatar_image);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.message_item_radiobox);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        Message item = (Message) getItem(position);
        // The parent must be a ListView because binding reads its choice mode to show or hide the
        // checkboxes.
        ListView list = (ListView) parent;

        bindSearchItem(holder, item, list);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
