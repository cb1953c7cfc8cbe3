/*
 * Holds one contact read from the device contacts provider. Its detail rows are kept in a map from
 * each ContactsContract MIME item type to a list of typed entries, and the add methods fill that
 * map. Nested entry classes turn their fields into provider column values through hasData and
 * toContentValues. The outer class adds cached presence, avatar and sort data. getDisplayName
 * lazily falls back to the first structured name, and loadPhoto decodes and caches the provider
 * photo for the Photo entry it finds.
 */
package com.ellazo.manager;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Checkable;

import com.ellazo.util.IntParser;
import com.ellazo.util.ObservableBase;
import com.sms.telecomniue.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Persisted contact (from local contacts provider).
 */
public class Contact extends ObservableBase implements Checkable {

	public static class Nickname extends ContactDetailItem {
		public Nickname(int id, String address, int type, String label) {
			super( id, address, type, label );
		}
	}
	
	/**
	 * An instant-messaging row whose handle is kept in the base address field, with a protocol and
	 * an optional custom protocol name.
	 */
	public static class InstantMessage extends ContactDetailItem {

		public InstantMessage(int id, String address, int type, String label ) {
			super( id, address, type, label );
		}
		String customProtocol;
		int protocol;

		public String getHandle() {
			return address;
		}

		public void setProtocol(int protocol) {
			this.protocol = protocol;
		}

		public void setCustomProtocol(String customProtocol) {
			this.customProtocol = customProtocol;
		}
		
		/**
		 * True when the base entry has data, or the protocol is anything but PROTOCOL_CUSTOM, or a
		 * custom name is set. Because protocol starts at 0 rather than PROTOCOL_CUSTOM, a new
		 * entry counts as having data until setProtocol(PROTOCOL_CUSTOM) is called.
		 */
		@Override
		boolean hasData(){
			return super.hasData() || 
				protocol != ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM || 
				!TextUtils.isEmpty(customProtocol);
		}

		/**
		 * Returns null when hasData is false, so callers must check for it. Otherwise it adds the
		 * protocol in data5 to the base values, and adds the custom name in data6 only for
		 * PROTOCOL_CUSTOM.
		 */
		@Override
		ContentValues toContentValues() {
			ContentValues contentvalues = null;
			if( hasData() ) {
				contentvalues = super.toContentValues();
				contentvalues.put("data5",protocol);
				if( protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM )
					contentvalues.put("data6",customProtocol);
			}
			return contentvalues;
		}
		
		public void setHandle( String aString ) {
			address = aString;
		}
	} //InstantMessage

	/**
	 * The base fields are reused: address holds the display name and label holds the family name.
	 */
	public static class StructuredName extends ContactDetailItem {

		public StructuredName(int id, String address, int type, String label) {
			super( id, address, type, label );
		}

		public String getDisplayName() {
			return address;
		}

		public String getGivenName( ) {
			return givenName;
		}
		
		public String getFamilyName() {
			return label;	
		}
		
		public String givenName;

		public void setGivenName(String givenName) {
			this.givenName = givenName;
		}
		
		/**
		 * Builds its values from scratch instead of from the base class, and returns null when
		 * hasData is false. Given and family names are always written, as "" when missing; the
		 * other name parts are written only when non-empty, following the provider's column layout
		 * (data2 given, data3 family, data4 prefix, data5 middle, data6 suffix, data7 to data9
		 * phonetic). The display name in address is not written.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues contentvalues = null;
			if( hasData() ) {
				contentvalues = new ContentValues();
				contentvalues.put("data2",TextUtils.isEmpty(givenName) ? "" : givenName);
				contentvalues.put("data3",TextUtils.isEmpty(label) ? "" : label);
				if( !TextUtils.isEmpty(middleName) )
					contentvalues.put("data5",middleName);
				if( !TextUtils.isEmpty(prefix) )
					contentvalues.put("data4",prefix);
				if( !TextUtils.isEmpty(suffix) )
					contentvalues.put("data6",suffix);
				if( !TextUtils.isEmpty(phoneticFullName) )
					contentvalues.put("phonetic_name",phoneticFullName);
				if( !TextUtils.isEmpty(phoneticFamilyName ) )
					contentvalues.put("data9",phoneticFamilyName);
				if( !TextUtils.isEmpty(phoneticMiddleName ) )
					contentvalues.put("data8",phoneticMiddleName);
				if( !TextUtils.isEmpty(phoneticGivenName) )
					contentvalues.put("data7",phoneticGivenName);
			}
			return contentvalues;
		}

		/**
		 * True if any name part or phonetic part is non-empty; address, the display name, is not
		 * checked.
		 */
		@Override
		public boolean hasData(){
			return !TextUtils.isEmpty(givenName) || 
				!TextUtils.isEmpty(label) || 
				!TextUtils.isEmpty(middleName ) || 
				!TextUtils.isEmpty(prefix ) || 
				!TextUtils.isEmpty(suffix ) || 
				!TextUtils.isEmpty(phoneticFullName ) || 
				!TextUtils.isEmpty(phoneticFamilyName) ||
				!TextUtils.isEmpty(phoneticMiddleName) || 
				!TextUtils.isEmpty(phoneticGivenName);
		}

		public void setFamilyName( String f ) {
			label = f;
		}

		public String middleName;
		public String prefix;
		public String suffix;
		public String phoneticFullName;
		public String phoneticFamilyName;
		public String phoneticMiddleName;
		public String phoneticGivenName;
	}
	
	/**
	 * The company is kept in the base address field.
	 */
	public static class Organization extends ContactDetailItem {

		/**
		 * The jobDescription argument is stored as the title, not in the jobDescription field. The
		 * field initializers "" run before this body, so these assignments are what remain.
		 */
		public Organization(int id, String address, int type, String label, String department, String jobDescription ) {
			super(id, address,type,label);
			this. department = department;
			this. title = jobDescription;
		}
		
		/**
		 * Unlike the other entries, this returns an empty ContentValues, not null, when there is
		 * no data. With data it adds department as data5 and title as data4, each as "" when
		 * empty.
		 */
		@Override
		public ContentValues toContentValues() {
			ContentValues contentvalues = new ContentValues();
			if( hasData() ) {
				contentvalues = super.toContentValues();
				contentvalues.put("data5",
					IntParser.isEmpty(department) ? "" : department);
				contentvalues.put("data4",IntParser.isEmpty(title) ? "" : title);
			}
			return contentvalues;
		}

		private String title = "";
		private String department = "";

		public String getCompany( ) {
			return address;
		}
		
		public void setCompany( String company ) {
			address = company;
		}
		
		public void setTitle( String t ) {
			title = t;
		}

		public void setDepartment( String aString ) {
			this.department = aString;
		}
		
		/**
		 * jobDescription counts toward having data even though toContentValues does not write it.
		 */
		@Override
		public boolean hasData() {
			return !TextUtils.isEmpty(jobDescription) ||
				!TextUtils.isEmpty(address) ||
				!TextUtils.isEmpty(title) ||
				!TextUtils.isEmpty(department);
		}

		public String getTitle() {
			return title;
		}

		public void setJobDescription(String jobDescription) {
			this.jobDescription = jobDescription;
		}

		private String jobDescription = "";

		public String getDepartment( ) {
			return department;
		}
	}
	
	public static class Relation extends ContactDetailItem {

		Relation(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	public static class Note extends ContactDetailItem {

		Note(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}
	/**
	 * bitmap stays null until loadPhoto decodes the contact's picture into it.
	 */
	public static class Photo extends ContactDetailItem {

		public Bitmap bitmap;

		Photo(int id, String address, int type, String label) {
			super(id, address, type, label);
		}

	}

	public static class Email extends ContactDetailItem {

		Email(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	public static class Title extends ContactDetailItem {

		Title(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	/**
	 * An entry with its own checked flag, separate from the contact's own checked state, so single
	 * numbers or addresses can be picked in a list.
	 */
	public static abstract class CheckableEntry extends ContactDetailItem implements Checkable {

		private boolean checked;
		private int sortOrder = -1;

		public CheckableEntry(int id, String address, int type, String label) {
			super(id, address, type, label);
		}

		public String getAddress() {
			return address;
		}
		
		public String getLabel() {
			return label;
		}
		
		public int getType() {
			return type;
		}
		
		@Override
		public boolean isChecked() {
			return checked;
		}
		
		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
		}
		
		@Override
		public void toggle() {
			checked = !checked;
		}
	}

	public static class Phone extends CheckableEntry {

		public Phone(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	} // Phone

	public static class SipAddress extends CheckableEntry {

		public String sipAddress;

		public SipAddress(int id, String address, int type, String label) {
			super(id, address, type, label);
			// The sort-key form is computed once from the constructor's address and is not updated
			// if address changes later.
			sipAddress = IntParser.toSortKey( address );
		}
	}

	public static class Website extends ContactDetailItem {

		Website(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	public static class Postal extends ContactDetailItem {

		Postal(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	public static class Event extends ContactDetailItem {

		Event(int id, String address, int type, String label) {
			super(id, address, type, label);
		}
	}

	// Fields

	private final int contactId;
	/**
	 * Maps a ContactsContract CONTENT_ITEM_TYPE string to the entries of that kind, in the order
	 * they were added. Lists are created on first add.
	 */
	private final HashMap< String, List<ContactDetailItem> > dataMap;
	private final HashSet<Integer> dataTypes;
	private String displayName;
	private String group;
	private int status;
	/**
	 * Defaults to the offline status string and icon until presence updates set them.
	 */
	private int statusText = R.string.status_offline;

	private int icon = R.drawable.mid_content_status_offline_ico;
	private String summary;

	private String sortKey;

	private String sortKeyAlt;

	private int starred;

	private int photoId;

	private int presenceMode;

	private String statusMessage;

	private int contactType;
	private String initials = "";

	public Bitmap getPhoto() {
		return photo;
	}

	public void setPhoto(Bitmap photo) {
		this.photo = photo;
	}

	/**
	 * Cached decoded photo, shared by the non-forced loads in loadPhoto.
	 */
	private Bitmap photo = null;

	private int photoSize = 0;

	private boolean checked = false;

	public int getPhotoSize() {
		return photoSize;
	}

	public void setPhotoSize(int photoSize) {
		this.photoSize = photoSize;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	/**
	 * Does nothing for a null or empty name. A single token becomes the whole initials: "Madonna"
	 * gives "Madonna". In either case sortKey is then replaced with the sort-key form of the
	 * initials, overwriting any value set by setSortKey.
	 */
	public void setInitialsFrom(String displayName) {
		if (!TextUtils.isEmpty(displayName)) {
			String[] names = displayName.split(" ");
			if (names.length == 1) {
				initials = displayName;
			} else {
				// Takes the first letter of every space-separated token, e.g. "Ann Marie Lee"
				// gives "AML". Empty tokens from repeated spaces are skipped.
				initials = "";
				for (int i = 0; i < names.length; i++) {
					// Repeated spaces leave empty tokens in the split, which this check skips.
					if (!TextUtils.isEmpty(names[i]) && names[i].length() > 0) {
						initials += names[i].substring(0, 1);
					}
				}
			}
			sortKey = IntParser.toSortKey(initials);
		}
	}

	public int getStatusText() {
		return statusText;
	}

	public String getGroup() {
		return group;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setStatusText(int statusText) {
		this.statusText = statusText;
	}

	/**
	 * The free text of the contact's presence status.
	 */
	public void setStatusText(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public int getPresenceMode() {
		return presenceMode;
	}

	public void setPresenceMode(int presenceMode) {
		this.presenceMode = presenceMode;
	}

	public int getStarred() {
		return starred;
	}

	public void setStarred(int starred) {
		this.starred = starred;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public void setSortKeyAlt(String sortKeyAlt) {
		this.sortKeyAlt = sortKeyAlt;
	}

	public void setPhotoId(int photoId) {
		this.photoId = photoId;
	}

	public String getAvatarText() {
		return initials;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public void toggle() {
		checked = !checked;
	}

	// Constructors
	public Contact(int contactId) {
		this(contactId, null);
	}

	public Contact(int contactId, String displayName) {
		this.contactId = contactId;
		dataMap = new HashMap<String, List<ContactDetailItem>>();
		dataTypes = new HashSet<Integer>();
		this.displayName = displayName;
	}

	// Methods
	public void addEmail(Email email) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
					l);
		}
		l.add(email);

	}

	/**
	 * Titles share the Organization list, so getOrganizations also returns them and they may be
	 * Title objects rather than Organization.
	 */
	public void addTitle(Title title) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
					l);
		}
		l.add(title);

	}
	
	public void addInstantMessage(InstantMessage im) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, l );
		}
		l.add(im);
			
	}
	
	public void addNickname(Nickname nick) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, l );
		}
		l.add(nick);
	}

	public void addNote(Note note) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, l );
		}
		l.add(note);
	}


	public void addOrganization(Organization organization) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, l );
		}
		l.add(organization);	
	}

	public void addPhone(Phone phone) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, l);
		}
		l.add(phone);
	}

	public void addPhoto(Photo photo) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, l);
		}
		l.add(photo);
	}

	public void addSipAddress(SipAddress sipAddress) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, l);
		}
		l.add(sipAddress);
	}
	
	public void addName(StructuredName names) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
			dataMap.put(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, l);
		}
		l.add(names);
	}

	public void addRelation(Relation relation) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE);
		
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE, l );
		}
		l.add(relation);	
	}
		
	public void addPostal(Postal postal) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, l );
		}
		l.add(postal);
	}

	public void addEvent(Event event) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, l );
		}
		l.add(event);
	}

	public void addWebsite(Website website) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
		
		if( l == null ) {
			l = new ArrayList<ContactDetailItem> ();
			dataMap.put( ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE, l );
		}
		l.add(website);	
	}
	
	public int getContactId() {
		return contactId;
	}

	/**
	 * Returns the last Photo in the photo list, or null when none was added; ptype is not used in
	 * the lookup.
	 */
	public Photo findPhoto(int ptype) {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

		Photo returnPhoto = null;
		if (l != null) {
			for (ContactDetailItem item : l) {
				if ((item != null) && (item instanceof Photo)) {
					returnPhoto = (Photo) item;
				}
			}
		}
		return returnPhoto;
	}

	/**
	 * @return the display name, taken from the first structured name if not set
	 */
	public final String getDisplayName() {

		// Caches the first structured name's address on first use. With no names the value stays
		// null and the lookup is tried again on the next call. Once it is set, names added later
		// do not change it.
		if( displayName == null ) {
			List<ContactDetailItem> l = getNames();
			if( l.size() > 0 ) {
				StructuredName sn = (StructuredName) l.get(0);
				if( sn != null )
					displayName = sn.getDisplayName();
			}
		}
		return displayName;
	}

	
	/**
	 * 
	 * 
	 * @return  the first couple of (a maximum of two) characters in the displayName of this contact
	 * 
	 */
	public String getSearchKey() {
		// Takes the first two characters and keeps only the first if those two need more than two
		// bytes in the default charset. For example, "Bob" gives "bo", while "Élan" gives "É" (3
		// bytes in UTF-8) and then "é". Null or one-character names pass through as "" or the
		// character, lowercased.
		String key = getDisplayName();
		if (key == null) {
			key = "";
		}

		int keylen = key.length();
		if (keylen > 1) {
			key = key.substring(0, 2);
			int len = key.getBytes().length;
			if (len > 2) {
				key = key.substring(0, 1);
			}
		}
		return key.toLowerCase();
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary( String summary) {
		// Null is stored as "", so getSummary returns null only if the setter was never called.
		this.summary = summary==null?"":summary;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}

	// True if and only if no fields are set
	public boolean isEmpty() {

		// Returns true when no list exists or when every stored entry's hasData is false. Because
		// of how InstantMessage.hasData works, a default InstantMessage makes the contact
		// non-empty.
		if (dataMap.size() == 0)
			return true;

		// Search for any set fields.
		for (Map.Entry<String, List<ContactDetailItem>> entry : dataMap.entrySet()) {
			List<ContactDetailItem> l = entry.getValue();

			if (l != null) {
				for (ContactDetailItem item : l) {
					boolean notEmpty = item.hasData();
					if (notEmpty) {
						return false;
					}
				}
			}
		}
		return true;
	}

	public Photo loadPhoto(Context context, Uri externalUri, int photoSize, boolean forceLoad ) {
		Photo returnPhoto = null;

		// The photoSize argument is not used; the lookup uses the stored getPhotoSize value. The
		// Photo entry must have a positive id, or no load is tried and the entry (or null) is
		// returned without a bitmap.
		returnPhoto = findPhoto(getPhotoSize());
		if( (returnPhoto !=null) && (returnPhoto.id>0) ) {
			try {
				//if we don't have the cached bitmap or are forcing it
				if( (photo == null) || forceLoad ) {
					// For example, appending contactId 42 to Contacts.CONTENT_URI gives the URI of
					// contact 42, whose photo stream is then opened.
					Uri contactUri = ContentUris.withAppendedId(externalUri, contactId);

					// forceLoad is also passed as the high-resolution preference. A forced load
					// may therefore return a different image than the cached one, which is why
					// forced results are not cached below.
					InputStream is =  ContactsContract.Contacts.openContactPhotoInputStream(context
								.getContentResolver(), contactUri, forceLoad);
					
					Bitmap p = null;
					if( is != null ) {
						p = BitmapFactory.decodeStream(is);
						is.close();
						returnPhoto.bitmap=p;
					}

					//...and cache it if we are loading non forcefully
					if( !forceLoad )
						photo = p;
				} else {
					returnPhoto.bitmap=photo;				
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return returnPhoto;
	}

	/**
	 * Returns a new list with SIP addresses first and then phones. Changing it does not change the
	 * contact, but the entries are the same objects.
	 */
	public List<ContactDetailItem> getCallEntries() {
		List<ContactDetailItem> l = new ArrayList<ContactDetailItem>();
		if (getSipAddresses() != null) {
			l.addAll(getSipAddresses());
		}
		if (getPhones() != null) {
			l.addAll(getPhones());
		}
		return l;
	}

	/**
	 * Exposes the live map, so subclasses can add or remove entries directly.
	 */
	protected HashMap<String, List<ContactDetailItem>> getDataMap() {
		return dataMap;
	}

	/**
	 * Returns the stored list itself when present, so changes to it change the contact. When
	 * absent it returns a fresh empty list, and adding to that list is not kept. getPhones,
	 * getOrganizations and getNames behave the same way.
	 */
	public List<ContactDetailItem> getSipAddresses() {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
		}
		return l;
	}

	public List<ContactDetailItem> getPhones() {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
		}
		return l;
	}

	public List<ContactDetailItem> getOrganizations() {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
		}
		return l;
	}

	/**
	 * Returns the first IM entry whose protocol is PROTOCOL_CUSTOM with the custom name
	 * "ellazo_sip", or null when none matches.
	 */
	public InstantMessage findSipAccount() {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			
		InstantMessage im = null;
		if( l != null ) {
			for( ContactDetailItem item : l ) {
				if( (item != null ) && (item instanceof InstantMessage) ) {
					im = (InstantMessage) item;
					if( (im.protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM) && "ellazo_sip".equals( im.customProtocol ) )
						return im;
				}
			}
		}
		return null;
	}

	public List<ContactDetailItem> getNames() {
		List<ContactDetailItem> l = dataMap
				.get(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		if (l == null) {
			l = new ArrayList<ContactDetailItem>();
		}
		return l;
	}
}
