/*
 * Lists subscription requests from a map keyed by id, showing each requester's name, the content
 * or a placeholder, a text avatar, and accept and reject buttons. The adapter is itself the click
 * listener for both buttons: each button carries its subscription id as a tag, and onClick turns
 * the button's view id into a RequestAction and passes id and action to the OnActionListener given
 * at construction. Accepted or rejected requests show a single disabled button naming the outcome.
 * Positions follow the map's iteration order, which is walked again on each getItem call.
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

import com.ellazo.manager.Subscription;
import com.ellazo.util.IntParser;
import com.ellazo.view.ContactViewHolderHolder;
import com.sms.telecomniue.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubscribeAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context = null;
    private LayoutInflater inflater = null;

    /**
     * User subscription list.
     */
    HashMap<Long, Subscription> sessions = null;
    OnActionListener         listener = null;

    /**
     * Action to reply to a subscription.
     */
    public enum RequestAction {
        ACCEPT,
        REJECT
    }

    /**
     * Listener for user click accept or reject to a subscription.
     */
    public interface OnActionListener {
        void onAction(long id, RequestAction action);
    }


    public SubscribeAdapter(
            Context context,
            HashMap<Long, Subscription> sessions,
            OnActionListener listener) {
        this.sessions = sessions;
        this.context = context;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    private void bindView(ContactViewHolderHolder.SubscribeHolder holder, Subscription session, ListView listView) {
        final String name = session.getDisplayName();
        // touch is called on every bind, so it runs each time the row is redrawn, not once per
        // subscription.
        session.touch();
        final String content = session.getContent();

        holder.remoteName.setText(name);
        holder.content.setText(IntParser.isEmpty(content) ? IntParser.getEmptyText() : content);

        // The image avatar is always hidden and the text avatar shown, so a recycled row never
        // keeps another row's avatar state.
        holder.avatarImage.setVisibility(View.GONE);
        holder.avatarText.setVisibility(View.VISIBLE);
        holder.avatarText.setText(IntParser.getAvatarText(name));

        // Both buttons carry the subscription id in their tag because one listener, this adapter,
        // serves every row, and onClick reads the id back from the tag.
        holder.accept.setTag(session.getId());
        holder.reject.setTag(session.getId());

        holder.accept.setOnClickListener(this);
        holder.reject.setOnClickListener(this);

        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(session.isChecked());
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }

        // Every branch sets enabled state, visibility and text explicitly, since a recycled row
        // would otherwise keep the previous subscription's buttons. A decided subscription shows
        // only the disabled accept button, relabelled with its outcome.
        if (session.isAccepted()) {
            holder.accept.setEnabled(false);
            holder.reject.setEnabled(false);
            holder.accept.setVisibility(View.VISIBLE);
            holder.reject.setVisibility(View.GONE);
            holder.accept.setText(R.string.string_accepted);
        } else if (session.isRejected()) {
            holder.accept.setEnabled(false);
            holder.reject.setEnabled(false);
            holder.accept.setVisibility(View.VISIBLE);
            holder.reject.setVisibility(View.GONE);
            holder.accept.setText(R.string.string_rejected);
        } else {
            holder.accept.setEnabled(true);
            holder.reject.setEnabled(true);
            holder.accept.setVisibility(View.VISIBLE);
            holder.reject.setVisibility(View.VISIBLE);
            holder.reject.setText(R.string.string_reject);
            holder.accept.setText(R.string.string_accept);
        }
    }

    @Override
    public int getCount() {
        return null == this.sessions ? 0 : this.sessions.size();
    }


    @Override
    public Object getItem(int index) {
        // Walks the entry set to the index-th entry, so each call takes time linear in the
        // position, and order follows HashMap iteration. An index past the end stops at the last
        // entry.
        Map.Entry<Long, Subscription> entry = null;
        int i = 0;
        for (Iterator<Map.Entry<Long, Subscription>> it = this.sessions.entrySet().iterator(); it.hasNext(); ) {
            entry = it.next();
            if (index == i) {
                break;
            }
            i++;
        }
        return entry.getValue();
    }


    @Override
    public long getItemId(int position) {
        Subscription subscription = (Subscription) this.getItem(position);
        return subscription.getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is used only when a new row is inflated; a recycled row swaps in the
        // holder stored in its tag.
        ContactViewHolderHolder.SubscribeHolder viewHolder = new ContactViewHolderHolder.SubscribeHolder();
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.activity_subscribe_item, null);
            viewHolder.remoteName = (TextView) convertView.findViewById(R.id.subscribe_item_textView_remote);
            viewHolder.date = (TextView) convertView.findViewById(R.id.subscribe_item_textView_date);
            viewHolder.content = (TextView) convertView.findViewById(R.id.subscribe_item_textView_content);
            viewHolder.avatarText = (TextView) convertView.findViewById(R.id.user_avatar_text);
            viewHolder.avatarImage = (ImageView) convertView.findViewById(R.id.user_avatar_image);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.subscribe_item_radiobox);
            viewHolder.accept = (TextView) convertView.findViewById(R.id.subscribe_item_accept);
            viewHolder.reject = (TextView) convertView.findViewById(R.id.subscribe_item_reject);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ContactViewHolderHolder.SubscribeHolder) convertView.getTag();
        }

        Subscription subscription = (Subscription) this.getItem(position);
        bindView(viewHolder, subscription, (ListView) parent);
        return convertView;
    }


    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        RequestAction action = null;
        // The view id tells the accept button from the reject button; clicks from any other view
        // leave action null and are ignored.
        switch (id) {
            case R.id.subscribe_item_accept:
                action = RequestAction.ACCEPT;
                break;
            case R.id.subscribe_item_reject:
                action = RequestAction.REJECT;
                break;
            default:
                break;
        }
        if (null == action) {
            return;
        }

        int sessionId = (Integer) view.getTag();
        // Without a listener the click is dropped.
        if (null != this.listener) {
            this.listener.onAction(sessionId, action);
        }
    }

}
