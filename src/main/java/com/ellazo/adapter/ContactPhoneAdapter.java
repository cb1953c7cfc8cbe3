/*
 * Lists a contact's addresses; each row shows the address, a type label, and buttons for audio
 * call, video call and messaging. All three buttons share one click listener and carry the row's
 * address as tag, so the listener knows which address was tapped. Rows are recycled through a
 * PhoneHolder kept in the view tag.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellazo.manager.Contact.CheckableEntry;
import com.ellazo.manager.Contact.SipAddress;
import com.ellazo.view.ContactViewHolderHolder.PhoneHolder;
import com.sms.telecomniue.R;

import java.util.List;

public class ContactPhoneAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private List<CheckableEntry> phones;
    private View.OnClickListener clickListener;

    public ContactPhoneAdapter(Context context, List<CheckableEntry> phones) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.phones = phones;
    }

    /**
     * Must be called before rows are first built. The listener is attached only when a row is
     * inflated, so rows made earlier keep the previous listener.
     */
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public int getCount() {
        return phones.size();
    }

    public Object getItem(int position) {
        return phones.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        PhoneHolder holder;
        if (convertView == null) {
            holder = new PhoneHolder();
            view = inflater.inflate(R.layout.contact_detail_phones_lvitem, null);
            holder.audioCallView = (ImageView) view.findViewById(R.id.activity_main_contact_fragment_detail_audiocall);
            holder.videoCallView = (ImageView) view.findViewById(R.id.activity_main_contact_fragment_detail_videocall);
            holder.sendMsgView = (ImageView) view.findViewById(R.id.activity_main_contact_fragment_detail_sendmsg);
            holder.sendMsgView.setEnabled(true);
            // The video button is hidden and disabled on every row, which leaves audio call and
            // messaging as the active actions.
            holder.videoCallView.setVisibility(View.INVISIBLE);
            holder.videoCallView.setEnabled(false);
            holder.numberView = (TextView) view.findViewById(R.id.activity_main_contact_fragment_detail_nubmer);
            holder.typeView = (TextView) view.findViewById(R.id.activity_main_contact_fragment_detail_type);
            holder.audioCallView.setOnClickListener(clickListener);
            holder.videoCallView.setOnClickListener(clickListener);
            holder.sendMsgView.setOnClickListener(clickListener);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (PhoneHolder) view.getTag();
        }

        CheckableEntry cp = (CheckableEntry) getItem(position);
        // SipAddress entries are labelled SIP; every other entry is labelled as a phone number.
        holder.typeView.setText(cp instanceof SipAddress ? context.getString(R.string.phone_type_sip) : context.getString(R.string.phone_type_phone));
        holder.numberView.setText(cp.getAddress());
        // Tags are refreshed on each bind, since recycled rows keep their listener but show a
        // different address.
        holder.audioCallView.setTag(cp.getAddress());
        holder.videoCallView.setTag(cp.getAddress());
        holder.sendMsgView.setTag(cp.getAddress());
        return view;
    }

}
