/*
 * Renders a conversation from a message cursor as chat bubbles, grouping consecutive messages from
 * the same side that are under three minutes apart. getView reads the rows before and after each
 * position and hands all three to buildItemView, which decides the timestamp, name, avatar and
 * bubble shape. A map of checked row ids backs multi-select. The checkbox in each bubble is shown
 * only when the list is in multiple-choice mode. setIdentities supplies the names and avatars used
 * in rows built afterwards.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.ellazo.manager.Message;
import com.ellazo.util.TimeFormatter;
import com.ellazo.view.chat.ChatBubbleView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ChatAdapter extends CursorAdapter {
    final int timeGroupMinutes = 3;
    Context context;
    HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();
    Bitmap myAvatar = null;
    Bitmap peerAvatar = null;
    String myName, peerName;

    public ChatAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.context = context;
    }

    /**
     * Returns null for a null message. Only text/plain content is shown as text; any other MIME
     * type shows a fixed unknown-format string.
     */
    public View buildItemView(Message preItem, Message message, Message nextItem) {
        if (message == null) return null;
        String content;
        if ("text/plain".equals(message.getMimeType())) {
            content = new String(message.getContent());
        } else {
            content = context.getString(R.string.unknow_message_format);
        }
        boolean outgoing = message.isSendOut();
        boolean sent = (message.getStatus() == Message.MessageStatus.SUCCESS);
        ChatBubbleView cbv = new ChatBubbleView(context);
        cbv.setOutgoing(outgoing).setContent(content);

        if (outgoing) {
            cbv.setSendSuccess(sent);
        }

        // Gaps are whole minutes by integer division, so 2 min 59 s counts as 2. A missing
        // neighbour counts as a full three-minute gap, which makes the first message always show
        // its time.
        int preInc = (preItem != null) ? (int) ((message.getMessageTime() - preItem.getMessageTime()) / DateUtils.MINUTE_IN_MILLIS) : timeGroupMinutes;
        int nextInc = (nextItem != null) ? (int) ((nextItem.getMessageTime() - message.getMessageTime()) / DateUtils.MINUTE_IN_MILLIS) : timeGroupMinutes;
        if (preInc >= timeGroupMinutes) {
            cbv.setTime(TimeFormatter.formatRelative(new Date(message.getMessageTime()), context));
        }
        //name
        cbv.setName(outgoing ? myName : (TextUtils.isEmpty(peerName) ? message.getDisplayName() : peerName));
        if (preItem != null && preItem.isSendOut() != outgoing) {
            cbv.setSideChanged(true);
        }

        // Outgoing bubbles never show an avatar. An incoming one hides it when it continues a run
        // from the same side within three minutes, so only an incoming bubble that starts a run
        // reaches the peer avatar.
        if ((preItem != null && preItem.isSendOut() == outgoing && preInc < timeGroupMinutes) || outgoing) {
            cbv.setAvatarVisible(false);
        } else {
            cbv.setAvatarVisible(true);
            if (!outgoing && peerAvatar != null)
                cbv.setAvatar(peerAvatar);
            if (outgoing && myAvatar != null)
                cbv.setAvatar(myAvatar);
        }

        //shape
        int position = 1; //head=1 middle=2 tail=3
        // A head starts a run: there is no previous message, the side changes, or the gap is three
        // minutes or more. A middle needs the same side on both neighbours and both gaps under
        // three minutes. Anything else is a tail. Incoming messages at 10:00, 10:01 and 10:02 come
        // out head, middle, tail, since the last one has no next message.
        if (preItem == null || outgoing != preItem.isSendOut() || preInc >= timeGroupMinutes) {
            position = 1;
        } else if (preItem != null && nextItem != null && (preItem.isSendOut() == outgoing && outgoing == nextItem.isSendOut() && nextInc < timeGroupMinutes) && preInc < timeGroupMinutes) {
            position = 2;
        } else {
            position = 3;
        }

        cbv.setGroupPosition(position);

        return cbv.build();
    }

    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> checkedIds = new ArrayList<Long>();
        checkedIds.addAll(this.checkedIds.keySet());
        return checkedIds;
    }

    public void setIdentities(Bitmap myAvatar, String myName, Bitmap peerAvatar, String peerName) {
        this.myAvatar = myAvatar;
        this.peerAvatar = peerAvatar;
        this.myName = myName;
        this.peerName = peerName;
    }

    public void setItemChecked(View view, long id, boolean checked) {
        if (checked) {
            // Unchecking removes the id rather than storing false, so the map holds only checked
            // ids and isAllChecked can test by key.
            checkedIds.put(id, checked);
        } else {
            checkedIds.remove(Long.valueOf(id));
        }
        if (view != null) {
            CheckBox cb = (CheckBox) view.findViewById(R.id.chat_item_radiobox);
            cb.setChecked(checked);
        }
    }

    public boolean isItemChecked(long id) {
        boolean check = false;
        try {
            // An unknown id unboxes null and throws; the catch turns that into false.
            check = checkedIds.get(id);
        } catch (NullPointerException npe) {
        }
        return check;
    }

    public void selectAll() {
        // Replaces any earlier selection with every row id the cursor currently holds.
        checkedIds.clear();
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            long id = this.getItemId(i);
            checkedIds.put(id, true);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }

    public boolean isAllChecked() {
        int count = this.getCount();
        for (int i = 0; i < count; i++) {
            long id = this.getItemId(i);
            if (!checkedIds.containsKey(id)) {
                return false;
            }
        }
        return true;
    }

    public void clearChecked() {
        this.checkedIds.clear();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = (Cursor) getItem(position);
        Message message = Message.fromCursor(cursor);
        boolean isFirst = cursor.isFirst();
        // Neighbours are read by moving the shared cursor one row back and one row forward around
        // this position.
        Message preMessage = null;
        Message nextMessage = null;
        if (!isFirst) {
            cursor.moveToPrevious();
            preMessage = Message.fromCursor(cursor);
            cursor.moveToNext();
        }
        if (!cursor.isLast()) {
            cursor.moveToNext();
            nextMessage = Message.fromCursor(cursor);
        }

        View view = buildItemView(preMessage, message, nextMessage);
        CheckBox cb = (CheckBox) view.findViewById(R.id.chat_item_radiobox);

        if (((ListView) parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            cb.setVisibility(View.VISIBLE);
            cb.setChecked(isItemChecked(message.getRowId()));
        } else {
            cb.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return null;
    }

}
