/*
 * Flattens a shared contact list into one sequence of expandable-list groups, with synthetic
 * section-header contacts placed between the real contacts they introduce. rebuildItems runs from
 * the constructor and from the adapter's own DataSetObserver on each notifyDataSetChanged. It
 * groups contacts by the first character of their summary, with a final "#" group, and rebuilds
 * items. Throughout, a contact id above headerIdBase marks a header. Header groups have no
 * children and render as a small labelled row. Contact groups render with an avatar and expand to
 * their call entries, whose checkboxes allow at most one checked entry.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.manager.Contact;
import com.ellazo.util.IntParser;
import com.ellazo.view.ContactViewHolderHolder.ChildViewHolder;
import com.ellazo.view.ContactViewHolderHolder.PhoneViewHolder;
import com.ellazo.view.RoundedImageView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactSectionAdapter extends BaseExpandableListAdapter {

	/**
	 * A flat group list in which each section header is followed directly by that section's
	 * contacts.
	 */
	private List<Contact> items = new ArrayList<Contact>();

	final int headerType = 0;
	final int contactType = 1;
	// section header ids lie above this value
	final int headerIdBase = 2147482647;

	private final LayoutInflater inflater;
	private List<Contact> contacts;
	int avatarTextSize = 16;
	/**
	 * Stores each bitmap that bindContact loads, keyed by the loaded photo's id, and is consulted
	 * before any load.
	 */
	private final Map<Integer, Bitmap> avatarCache = new HashMap<Integer, Bitmap>();

	private Context context;

	/**
	 * Keyed by call-entry id; setChecked leaves at most one entry in it.
	 */
	HashMap<Long, Boolean> checkedIds = new HashMap<Long, Boolean>();

	public ContactSectionAdapter(Context context, List<Contact> items) {

		this.context = context;
		this.contacts = items;
		inflater = LayoutInflater.from(this.context);
		avatarTextSize = this.context.getResources().getInteger(
				R.integer.contact_avatar_textsize);
		// Registered through super because the override below first unregisters this observer,
		// which must already be registered.
		super.registerDataSetObserver(observer);

		rebuildItems();
	}

	DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			rebuildItems();
		}

	};

	private void rebuildItems() {

		// Unlike ContactIndexAdapter.regroup, keys are not sorted here. Sections follow the order
		// in which each first character first appears in contacts, with "#" moved last.
		LinkedHashMap<String, ArrayList<Contact>> groups = new LinkedHashMap<String, ArrayList<Contact>>();

		items.clear();

		synchronized (contacts) {
			for (Contact c : contacts) {
				String summary = c.getSummary();

				if (IntParser.isEmpty(summary))
					continue;

				String key = summary.substring(0, 1);

				if (!IntParser.isIndexable(summary))
					key = "#";

				ArrayList<Contact> group = groups.get(key);
				if (group == null) {
					group = new ArrayList<Contact>();
					groups.put(key, group);
				}

				group.add(c);

			}

			// "#" group always goes last
			ArrayList<Contact> hashGroup = groups.get("#");
			// The key is removed before being put back because LinkedHashMap keeps a replaced key
			// in place. For example, first characters seen as #, b, a give the sections b, a, #.
			if (hashGroup != null) {
				groups.remove("#");
				groups.put("#", hashGroup);
			}
			Set<Map.Entry<String, ArrayList<Contact>>> entries = groups
					.entrySet();
			List<Map.Entry<String, ArrayList<Contact>>> entryList = new ArrayList<Map.Entry<String, ArrayList<Contact>>>(
					entries);

			groups.clear();

			int sectionCount = 0;
			for (Map.Entry<String, ArrayList<Contact>> e : entryList) {

				ArrayList<Contact> value = e.getValue();
				if (value.size() > 0) {
					// The pre-increment gives the first header headerIdBase + 1, strictly above
					// the base as the > tests require. The display name embeds the count, so key A
					// with 3 contacts gives "A(3)", and the summary keeps the bare key.
					Contact section = new Contact(headerIdBase + ++sectionCount,
							e.getKey() + "(" + value.size() + ")");
					section.setSummary(e.getKey());

					items.add(section);
					items.addAll(value);
				}
			}

		}
	}

	private void bindContact(ChildViewHolder holder, Contact contact,
			ListView listView) {

		String displayName = contact.getDisplayName();

		contact.getContactId();

		holder.checkBox.setVisibility(View.GONE);

		holder.nameView.setText(displayName);

		int photoId = contact.getPhotoSize();

		Bitmap data = null;
		// getPhotoSize is used as the photo id. Zero or less means no photo and skips both the
		// cache and the load.
		if (photoId > 0) {
			data = avatarCache.get(photoId);

			if (data == null) {
				Uri uri = ContactsContract.Contacts.CONTENT_URI;

				// The photo is loaded from the Contacts provider within this bind. A null result
				// leaves data null, so the text avatar is shown.
				Contact.Photo photo = contact.loadPhoto(context, uri, photoId,
						false);

				if (photo != null) {
					avatarCache.put(photo.id, photo.bitmap);
					data = photo.bitmap;
				}
			}
		}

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

	}

	public boolean isChecked(long id) {
		Object obj = checkedIds.get(id);

		boolean checked = obj == null ? false : (Boolean) obj;

		return checked;
	}

	/**
	 * Clears every other entry first, so selecting one entry deselects any other. Passing false
	 * stores an explicit false, which isChecked reads the same as an absent id. Returns the flag
	 * it was given.
	 */
	public boolean setChecked(long id, boolean checked) {
		this.checkedIds.clear();
		checkedIds.put(id, checked);
		return checked;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Contact section = (Contact) getGroup(groupPosition);
		// Header groups have no children, so null is returned; for a contact, the position indexes
		// its call entries.
		if (section.getContactId() > headerIdBase) {
			return null;
		} else {
			return section.getCallEntries().get(childPosition);
		}

	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Valid only for contact groups, since header groups return null from getChild.
		Contact.CheckableEntry entry = (Contact.CheckableEntry) getChild(
				groupPosition, childPosition);
		return entry.id;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		PhoneViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			convertView = inflater
					.inflate(
							R.layout.activity_main_phone_select_fragment_childitem,
							null);

			holder = new PhoneViewHolder();
			// Creates a ViewHolder and store references to the two children
			// views
			// we want to bind data to.
			holder.titleView = (TextView) convertView
					.findViewById(R.id.child_item_title);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.phone_item_check);

			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (PhoneViewHolder) convertView.getTag();
		}

		Contact.CheckableEntry entry = (Contact.CheckableEntry) this.getChild(
				groupPosition, childPosition);
		// The checkbox state is read from checkedIds on every bind, so a recycled row shows its
		// current entry's state.
		holder.titleView.setText(entry.getAddress());
		holder.checkBox.setChecked(isChecked(entry.id));

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Contact section = (Contact) getGroup(groupPosition);

		if (section.getContactId() > headerIdBase) {
			return 0;
		} else {
			return section.getCallEntries().size();
		}
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public int getGroupType(int groupPosition) {
		Contact item = (Contact) getGroup(groupPosition);
		// Together with getGroupTypeCount, this lets the list keep separate recycled views for
		// headers and contacts.
		if (item.getContactId() > headerIdBase)
			return headerType;
		else
			return contactType;
	}

	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		Contact item = (Contact) getGroup(groupPosition);

		if (getGroupType(groupPosition) == headerType) {
			// Header rows are inflated anew on every call; convertView is ignored.
			View v = inflater.inflate(R.layout.view_contact_group, parent,
					false);

			final TextView label = (TextView) v
					.findViewById(R.id.view_list_header_title);
			ImageView indicator = (ImageView) v
					.findViewById(R.id.group_indicator);

			String groupName = item.getDisplayName();
			SpannableString spanTxt = new SpannableString(groupName);

			// For "A(3)" the span covers indices 1 to 4, drawing "(3)" at 70% size.
			spanTxt.setSpan(new RelativeSizeSpan(0.7f),
					groupName.indexOf("("), groupName.indexOf(")") + 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			label.setText(spanTxt);

			return v;

		} else {

			// Contact rows are also inflated anew on every call, ignoring convertView, so a new
			// holder is built each time.
			ChildViewHolder holder = new ChildViewHolder();
			convertView = inflater
					.inflate(R.layout.activity_contacts_lvitem, null);

			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.contacts_item_radiobox);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.contacts_item_textView_displayname);
			holder.avatarText = (TextView) convertView
					.findViewById(R.id.user_avatar_text);
			holder.avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					avatarTextSize);
			holder.avatarImage = (RoundedImageView) convertView
					.findViewById(R.id.user_avatar_image);

			convertView.setTag(holder);

			// bindContact hides the checkbox, because selection in this adapter is per call entry,
			// not per contact.
			bindContact(holder, item, (ListView) parent);
			return convertView;
		}

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

		// 确保只有一个observer
		this.unregisterDataSetObserver(this.observer);
		// The caller's observer is added before this.observer, so rebuildItems runs first under
		// DataSetObservable's newest-first notification. The preceding unregister avoids
		// Observable's rejection of a duplicate registration.
		super.registerDataSetObserver(observer);
		super.registerDataSetObserver(this.observer);
	}
}
