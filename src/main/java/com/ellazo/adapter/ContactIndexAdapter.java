/*
 * Groups a shared contact list into alphabetical sections for an expandable list. Each section
 * holds the contacts whose summary starts with the same character, and a final "#" section holds
 * summaries that IntParser.isIndexable rejects. regroup rebuilds the groups map from the
 * constructor and again whenever the adapter's own DataSetObserver fires. As a result,
 * notifyDataSetChanged, which is also reached through update when a watched Observable changes,
 * refreshes the grouping before the list redraws. Group and child positions are resolved by
 * indexing the map's key order. Check state is kept separately, keyed by contact id, so it
 * survives every rebuild.
 */
package com.ellazo.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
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
import com.ellazo.view.RoundedImageView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ContactIndexAdapter extends BaseExpandableListAdapter implements
		Observer {

	private final LayoutInflater inflater;
	/**
	 * Holds only ids that are currently checked, each mapped to true. setChecked removes an id
	 * instead of storing false, so the key set alone is the selection.
	 */
	HashMap<Integer, Boolean> checkedIds = new HashMap<Integer, Boolean>();
	/**
	 * Records the contact id of each row bound in getChildView; entries are added there and
	 * nowhere else in this class.
	 */
	HashMap<Integer, Boolean> visibleIds = new HashMap<Integer, Boolean>();
	private final Map<Integer, Bitmap> avatarCache = new HashMap<Integer, Bitmap>();

	/**
	 * Maps a section key to its contacts. It is a LinkedHashMap so that the insertion order fixed
	 * at the end of regroup is the order that group positions index into.
	 */
	LinkedHashMap<String, ArrayList<Contact>> groups = new LinkedHashMap<String, ArrayList<Contact>>();
	private List<Contact> contacts;
	private final Context context;

	int avatarTextSize = 16;

	public ContactIndexAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		avatarTextSize = this.context.getResources().getInteger(
				R.integer.contact_avatar_textsize);

		this.contacts = contacts;
		// The observer field is already set here, because instance initializers run before the
		// constructor body whatever their place in the source. Registering through super bypasses
		// the override below, which would first try to unregister an observer that is not yet
		// registered.
		super.registerDataSetObserver(observer);

		this.regroup();
	}

	/**
	 * Rebuilds the grouping on every notifyDataSetChanged, so callers only change the contacts
	 * list and notify.
	 */
	DataSetObserver observer = new DataSetObserver() {
		public void onChanged() {
			regroup();
		};

	};

	private void bindChild(ChildViewHolder holder, Contact contact,
			ListView listView) {

		String displayName = contact.getDisplayName();

		final int contactId = contact.getContactId();

		holder.checkBox.setTag(contactId);

		holder.nameView.setText(displayName);

		// Checkboxes show only in multiple-choice mode. Their state is read from checkedIds on
		// each bind, so a recycled row shows the state of the contact it now displays.
		if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			boolean checked = isChecked(contactId);

			holder.checkBox.setChecked(checked);
		} else {
			holder.checkBox.setVisibility(View.GONE);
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

	}

	private void regroup() {
		// The map is refilled while holding the list's monitor, so writers that also synchronize
		// on that list cannot change it mid-iteration.
		groups.clear();
		synchronized (contacts) {
			for (Contact c : contacts) {
				String summary = c.getSummary();

				// Contacts whose summary IntParser.isEmpty accepts join no group and never appear
				// in the list.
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

			Set<Map.Entry<String, ArrayList<Contact>>> entries = groups
					.entrySet();
			List<Map.Entry<String, ArrayList<Contact>>> entryList = new ArrayList<Map.Entry<String, ArrayList<Contact>>>(
					entries);

			// The entries were already copied into entryList and are reinserted below in sorted
			// order.
			groups.clear();

			// Keys are ordered by String.compareTo, that is by UTF-16 code unit, so "#" sorts
			// before letters. For example, keys b, #, a become #, a, b here, and a, b, # after the
			// move below.
			Collections.sort(entryList,
					new Comparator<Map.Entry<String, ArrayList<Contact>>>() {

						@Override
						public int compare(
								Map.Entry<String, ArrayList<Contact>> lhs,
								Map.Entry<String, ArrayList<Contact>> rhs) {
							String key1 = lhs.getKey();
							String key2 = rhs.getKey();

							if (key1 == null || key2 == null)
								return 1;

							return key1.compareTo(key2);

						}
					});

			for (Map.Entry<String, ArrayList<Contact>> e : entryList) {
				groups.put(e.getKey(), e.getValue());
			}

			// "#" group always goes last
			ArrayList<Contact> hashGroup = groups.get("#");
			// LinkedHashMap keeps a key's position when put replaces its value, so the key is
			// removed first to re-append it at the end.
			if (hashGroup != null) {
				groups.remove("#");
				groups.put("#", hashGroup);
			}
		}

	}

	public ArrayList<Integer> getCheckedIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.addAll(checkedIds.keySet());

		return ids;
	}

	/**
	 * A null v updates only the stored state. Otherwise v's tag must be the ChildViewHolder set in
	 * getChildView, and its checkbox is changed in place without notifying the adapter.
	 */
	public void setChecked(View v, int id, boolean checked) {

		if (checked) {
			checkedIds.put(id, checked);
		} else {
			checkedIds.remove(id);
		}
		if (v != null) {
			ChildViewHolder holder = (ChildViewHolder) v.getTag();
			holder.checkBox.setChecked(checked);
		}
	}

	public boolean isChecked(int id) {
		boolean checked = false;
		try {
			// get returns null for an id that was never checked, and unboxing that null throws
			// NullPointerException, which is caught and treated as unchecked.
			checked = checkedIds.get(id);
		} catch (NullPointerException e) {
			checked = false;
		}

		return checked;
	}

	/**
	 * Walks every child of every group, so only grouped contacts get checked, not those skipped
	 * for an empty summary.
	 */
	public void checkAll() {
		checkedIds.clear();

		for (int i = 0; i < getGroupCount(); i++) {
			for (int j = 0; j < getChildrenCount(i); j++) {
				// getChildId returns the contact id, so these keys match the ids bindChild looks
				// up; the long is narrowed back to the int it came from.
				int id = (int) getChildId(i, j);
				checkedIds.put(id, true);
			}
		}
	}

	/**
	 * Returns true when there are no children, since the loops never run.
	 */
	public boolean isAllChecked() {
		for (int i = 0; i < getGroupCount(); i++) {
			for (int j = 0; j < getChildrenCount(i); j++) {
				int id = (int) getChildId(i, j);
				if (!checkedIds.containsKey(id))
					return false;
			}
		}

		return true;
	}

	public void clearChecked() {
		checkedIds.clear();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Keys are copied to an array on each call to index the map by position; a position at or
		// past the group count throws ArrayIndexOutOfBoundsException.
		Object[] keys = groups.keySet().toArray();
		List<Contact> child = groups.get(keys[groupPosition]);

		return child.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		Contact contact = (Contact) this.getChild(groupPosition, childPosition);
		return contact.getContactId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ChildViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to reinflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {

			holder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.activity_contacts_lvitem,
					null);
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

			// Bind the data efficiently with the holder.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ChildViewHolder) convertView.getTag();
		}

		Contact item = (Contact) this.getChild(groupPosition, childPosition);
		bindChild(holder, item, (ListView) parent);

		visibleIds.put(item.getContactId(), true);

		return convertView;

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Object[] keys = groups.keySet().toArray();
		List<Contact> child = groups.get(keys[groupPosition]);

		return child.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object[] array = groups.keySet().toArray();
		return array[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return groups.keySet().size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// A fresh header is inflated on every call; convertView is not reused.
		View v = inflater.inflate(R.layout.view_contact_group, parent, false);

		final TextView label = (TextView) v
				.findViewById(R.id.view_list_header_title);
		ImageView indicator = (ImageView) v.findViewById(R.id.group_indicator);

		// For key A with 3 children the label is "A( 3 )". The span runs from the "(" at index 1
		// to one past the ")" at index 5, drawing "( 3 )" at 70% size.
		String groupName = getGroup(groupPosition) + "( "
				+ getChildrenCount(groupPosition) + " )";
		SpannableString spanTxt = new SpannableString(groupName);

		spanTxt.setSpan(new RelativeSizeSpan(0.7f),
				groupName.indexOf("("), groupName.indexOf(")") + 1,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		label.setText(spanTxt);

		return v;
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
	public boolean isEmpty() {
		// Always reports non-empty, so an AdapterView using this adapter never switches to its
		// empty view, even with no groups.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

		// 确保只有一个observer
		this.unregisterDataSetObserver(this.observer);
		// DataSetObservable notifies the most recently registered observer first. Re-adding
		// this.observer after the caller's observer therefore makes regroup run before the caller
		// sees the change. The earlier unregister is required because Observable rejects an
		// observer that is already registered.
		super.registerDataSetObserver(observer);
		super.registerDataSetObserver(this.observer);
	}

	@Override
	public void update(Observable observable, Object data) {
		// The registered observer regroups first, then the list is told.
		notifyDataSetChanged();

	}

}
