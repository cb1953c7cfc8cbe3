/*
 * Backs a flat list of friends, binding each contact's name, avatar and presence into a row and
 * tracking which contact ids are checked. getView inflates or reuses a row holder and hands it to
 * bindFriend, which reads the list's choice mode to decide whether checkboxes show. The adapter
 * reads the caller's list directly. Check state lives in checkedIds, keyed by contact id, and is
 * shared by the selection methods and bindFriend.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.Contact;
import com.ellazo.view.ContactViewHolderHolder.ContactViewHolder;
import com.ellazo.view.RoundedImageView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendListAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	int avatarTextSize = 16;
	HashMap<Integer, Boolean> checkedIds = new HashMap<Integer, Boolean>();
	/**
	 * The caller's list is used as is; changes to it show only after notifyDataSetChanged.
	 */
	private List<Contact> items;
	private final Context context;

	public FriendListAdapter(Context context, List<Contact> items) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.items = items;
		avatarTextSize = this.context.getResources().getInteger(
				R.integer.contact_avatar_textsize);
	}

	private void bindFriend(ContactViewHolder holder, Contact contact,
			ListView listView) {

		String displayName = contact.getDisplayName();

		final int contactId = contact.getContactId();

		holder.checkBox.setTag(contactId);

		holder.nameView.setText(displayName);

		// Outside multiple-choice mode the checkbox is hidden and all stored checks are dropped,
		// so leaving that mode discards the selection as soon as any row is bound.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			boolean checked = isChecked(contactId);

			holder.checkBox.setChecked(checked);
		} else {
			holder.checkBox.setVisibility(View.GONE);
			checkedIds.clear();
		}

		Bitmap data = contact.getPhoto();
		// Load the photo if available
		if (data == null) {
			holder.avatarText.setText(contact.getSearchKey());
			holder.avatarText.setVisibility(View.VISIBLE);
			holder.avatarImage.setVisibility(View.GONE);

		} else {

			holder.avatarImage.setVisibility(View.VISIBLE);
			holder.avatarImage.setImageBitmap(data);
			holder.avatarText.setVisibility(View.GONE);
		}

		int status = contact.getStatusText();
		int icon = contact.getIcon();

		contact.getGroup();

		// status and icon are resource ids. If either is zero or negative, both fall back to the
		// offline string and icon, so a row never mixes a contact value with a fallback.
		if (status <= 0 || icon <= 0) {
			status = R.string.status_offline;
			icon = R.drawable.mid_content_status_offline_ico;
		}

		Drawable rightIcon = context.getResources().getDrawable(icon);
		holder.presence.setCompoundDrawablesWithIntrinsicBounds(null, null,
				rightIcon, null);

		holder.presence.setText(context.getString(status));

	}

	public void checkAll() {
		checkedIds.clear();

		for (int i = 0; i < this.getCount(); i++) {
			int id = (int) this.getItemId(i);
			checkedIds.put(id, true);
		}
	}

	public void setChecked(int id, boolean checked) {

		if (checked) {
			checkedIds.put(id, checked);
		} else {
			checkedIds.remove(id);
		}

		// Unlike ContactIndexAdapter.setChecked, which updates one view, this redraws every row so
		// bindFriend reapplies all checkbox states.
		this.notifyDataSetChanged();
	}

	public boolean isChecked(int id) {
		boolean checked = false;
		try {
			// An absent id yields null, and unboxing it throws NullPointerException, which is
			// caught as unchecked.
			checked = checkedIds.get(id);
		} catch (NullPointerException e) {
			checked = false;
		}

		return checked;
	}

	public boolean isAllChecked() {
		for (int i = 0; i < this.getCount(); i++) {
			int id = (int) this.getItemId(i);
			if (!checkedIds.containsKey(id))
				return false;
		}

		return true;
	}

	public void clearChecked() {
		checkedIds.clear();
	}

	public ArrayList<Integer> getCheckedIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.addAll(checkedIds.keySet());

		return ids;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end instead of throwing.
		if (items.size() > position)
			return items.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Contact ids double as item ids, which checkAll and isAllChecked narrow back to int.
		return items.get(position).getContactId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ContactViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {

			holder = new ContactViewHolder();
			convertView = inflater.inflate(R.layout.activity_friend_lvitem,
					null);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.friend_item_radiobox);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.friend_item_textView_displayname);
			holder.avatarText = (TextView) convertView
					.findViewById(R.id.user_avatar_text);
			holder.avatarImage = (RoundedImageView) convertView
					.findViewById(R.id.user_avatar_image);
			holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					avatarTextSize);
			holder.presence = (TextView) convertView
					.findViewById(R.id.friend_item_textView_presence);

			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ContactViewHolder) convertView.getTag();
		}

		Contact item = (Contact) this.getItem(position);
		bindFriend(holder, item, (ListView) parent);

		return convertView;

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
