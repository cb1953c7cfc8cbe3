/*
 * Lists conversations, each ContactLink pairing a conversation with an optional contact. Each row
 * shows the name, a relative last-contact time, the last message, an unread badge, an avatar and,
 * in multiple-choice mode, a checkbox. Selection is kept in checkedIds, keyed by conversation id.
 * setItemChecked updates the checkbox of a passed row directly instead of refreshing the whole
 * list. selectAll and clearSelection change only the map, so callers refresh afterwards.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactLink;
import com.ellazo.manager.Conversation;
import com.ellazo.util.IntParser;
import com.ellazo.util.TimeFormatter;
import com.ellazo.view.BadgeBuilder;
import com.ellazo.view.ContactViewHolderHolder.MessageViewHolder;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Context context;
    List<ContactLink> items = null;
    /**
     * Keys are checked conversation ids. Unchecking removes the key, so each stored value is true.
     */
    HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();
    int titleTextSize;
    int contentTextSize;
    int unseenTextSize;

    public MessageListAdapter(Context context, List<ContactLink> items) {

        this.items = items;

        this.context = context;

        // titleTextSize becomes both the width and height of the unread badge, and unseenTextSize
        // its font size.
        titleTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        contentTextSize = (int) context.getResources().getDimension(R.dimen.textsize_16sp);
        unseenTextSize = (int) context.getResources().getDimension(R.dimen.textsize_unsee);


        inflater = LayoutInflater.from(context);

    }

    private void bindMessageItem(MessageViewHolder viewHolder, ContactLink item, ListView list) {
        Conversation im = item.getIm();

        int unseenCount = im.getUnreadCount();

        String remoteSide = im.getDisplayName();
        long seenTime = im.getLastConnectTime();
        String content = im.getLastMessage();

        im.getContactId();

        viewHolder.remoteText.setText(remoteSide);

        // The last-contact time in milliseconds becomes a relative label through TimeFormatter.
        String badge = TimeFormatter.formatRelative(new Date(seenTime), this.context);
        viewHolder.dateText.setText(badge);

        // An empty last message is replaced with the placeholder text from IntParser so the row
        // never looks blank.
        viewHolder.contentText.setText(IntParser.isEmpty(content) ? IntParser.getEmptyText() : content);

        String displayName = null;
        Bitmap pic = null;

        // Counts from 1 to 99 are shown as digits, e.g. 7 gives "7", and 100 or more gives "..". A
        // count of zero or less clears the drawable so a recycled row drops its old badge.
        if (unseenCount > 0) {
            String countBadge = null;
            if (unseenCount > 99) {
                countBadge = "..";
            } else {
                countBadge = "" + unseenCount;
            }
            // Builds a round red badge with white bold serif text, square at titleTextSize on each
            // side, and places it to the right of the name.
            BadgeBuilder countDrawable = BadgeBuilder.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.SERIF)
                    .fontSize(unseenTextSize).bold().toUpperCase().width(titleTextSize).height(titleTextSize)
                    .endConfig().buildRound(countBadge, this.context.getResources().getColor(R.color.ellazo_color_red));

            viewHolder.remoteText.setCompoundDrawablesWithIntrinsicBounds(null, null, countDrawable, null);
        } else {
            viewHolder.remoteText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        }
        // The contact, when present, supplies the photo and the preferred name for the avatar
        // text.
        Contact info = item.getContact();

        if (info != null) {
            displayName = info.getDisplayName();
            pic = info.getPhoto();
        }


        if (pic != null) {
            viewHolder.avatarImage.setImageBitmap(pic);
            viewHolder.avatarImage.setVisibility(View.VISIBLE);
            viewHolder.avatarText.setVisibility(View.GONE);
        } else {
            viewHolder.avatarImage.setVisibility(View.GONE);
            viewHolder.avatarText.setVisibility(View.VISIBLE);
            // The conversation's display name is the fallback only when no photo exists, since the
            // name is used only for the text avatar.
            if (TextUtils.isEmpty(displayName)) {
                displayName = im.getDisplayName();
            }
            viewHolder.avatarText.setText(IntParser.getAvatarText(displayName));
        }

        // Checkboxes show only in multiple-choice mode, and each is set both ways so a recycled
        // row shows the right state.
        if (list.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);

            if (isItemChecked(im.getConversationId())) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
        }
    }


    public ArrayList<Long> getCheckedItemIds() {
        ArrayList<Long> ids = new ArrayList<Long>();
        ids.addAll(checkedIds.keySet());
        return ids;
    }

    /**
     * v may be null, e.g. when the row is not on screen; then only the map changes. When given,
     * the row's checkbox is found by id and set at once, without notifyDataSetChanged.
     */
    public void setItemChecked(View v, long id, boolean isChecked) {
        if (isChecked) {
            checkedIds.put(id, isChecked);
        } else {
            checkedIds.remove(id);
        }

        if (v != null) {
            CheckBox box = (CheckBox) v.findViewById(R.id.message_item_radiobox);
            box.setChecked(isChecked);
        }

    }

    public boolean isItemChecked(long id) {
        boolean isChecked = false;
        try {
            // A missing id makes get return null, and unboxing it throws. The catch reports that
            // case as unchecked.
            isChecked = checkedIds.get(id).booleanValue();
        } catch (NullPointerException e) {

        }
        return isChecked;
    }

    /**
     * Replaces the selection with the conversation id of every current row; the caller must
     * refresh the list.
     */
    public void selectAll() {
        checkedIds.clear();

        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            long itemId = this.getItemId(i);
            checkedIds.put(itemId, true);
        }
    }

    public void clearSelection() {
        checkedIds.clear();
    }

    /**
     * Stops at the first row whose id is not selected. An empty list returns true.
     */
    public boolean isAllSelected() {
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            long itemId = this.getItemId(i);
            if (checkedIds.containsKey(itemId)) {

            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // getCount is 0 when items is null, so the list does not ask for a position in that case.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the conversation id, which matches the keys used by the selection methods.
        ContactLink item = (ContactLink) getItem(position);
        return item.getIm().getConversationId();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This holder is filled only for a newly inflated row. For a reused row it is replaced by
        // the one stored in the tag.
        MessageViewHolder holder = new MessageViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_messages_item, null);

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

        ContactLink item = (ContactLink) getItem(position);
        // The parent must be a ListView because binding reads its choice mode.
        ListView list = (ListView) parent;
        this.bindMessageItem(holder, item, list);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
