/*
 * Reads and writes the Android contacts provider, and keeps an in-memory cache of all contacts
 * that follows provider changes. The static helpers check WRITE_CONTACTS first, then query,
 * insert, update or delete rows through a ContentResolver, and mostly batch their writes as
 * ContentProviderOperation lists passed to applyBatch. The singleton's start() builds the
 * type-label cache, then starts a looper thread that registers a ContentObserver on raw contacts
 * and calls refresh() to fill the ObservableMap. On each later change it diffs per-raw-contact
 * version numbers against the stored snapshot and reloads only added or changed contacts. stop()
 * unregisters the observer and quits that looper, so start() can run again.
 */
package com.ellazo.manager;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.ellazo.androidcontacts.ContactsUris;
import com.ellazo.util.Callback;
import com.ellazo.util.IntParser;
import com.ellazo.util.ObservableMap;
import com.sms.telecomniue.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 系统联系人管理器
 */
public class ContactManager {

    /**
     * 数据管理单例。
     */
    private static ContactManager instance = new ContactManager();
    /**
     * Set by start() from the application context.
     */
    protected ContentResolver resolver;

    /**
     * Cache keyed by contact id. ensureContactCache() creates it lazily, refresh() replaces its
     * contents in bulk and the observer patches it. Both writers synchronize on the map object
     * itself.
     */
    protected ObservableMap<Integer, Contact> contacts;

    /**
     * Application context saved by start(). refresh(), fillContacts, loadAllContacts and the
     * observer all read it, so start() has to run before any of them.
     */
    Context appContext;

    /**
     * 标记正在加载中。
     */
    protected boolean loading = false;

    /**
     * 联系人是否已加载完成。
     */
    protected boolean loaded = false;

    /**
     * Handler及looper用于监听系统联系人数据变化。
     */
    protected Looper looper;
    /**
     * Created on the watcher thread after Looper.prepare(). Because the ContentObserver is built
     * with it, onChange callbacks run on that thread and not on the thread that called start().
     */
    Handler handler=null;

    /**
     * 监听系统联系人变化，刷新到View里。
     */
    protected ContentObserver observer;
    /**
     * Called with this manager at the end of every refresh() that passes the permission check,
     * whether or not the load succeeded.
     */
    private Callback<Object> listener;
    /**
     * 联系人对应的版本号，用于监听联系人变化。
     */
    private HashMap<Integer, HashMap<Integer, Integer>> rawContactVersions = new HashMap<Integer, HashMap<Integer, Integer>>();

    /**
     * Private, so the eagerly created static instance returned by getInstance() is the only one.
     */
    private ContactManager() {
    }
    
    /**
     * Creates one raw contact with null account fields, then one data row for each valid phone,
     * SIP, structured name, organization or custom-protocol IM entry, all in a single batch. Each
     * data insert takes its raw contact id by back-reference to result 0, which is the raw contact
     * insert, so that insert must stay first in ops. Returns the id parsed from the first result's
     * URI, which is the new raw contact's id. It returns -1 without permission, for an empty
     * contact, or when the batch throws.
     */
    public static int insertContact(Context context,Contact contact,Bitmap img)
    {
    	ContentResolver resolver;
		int contactId = -1;
		if (!AppPermissions.hasPermission(context, Manifest.permission.WRITE_CONTACTS)) {
			return -1;
		}
		HashMap<String,String> result=new HashMap<String, String>();
		
		if (contact.isEmpty()) {
			result.put("result", "0");
			result.put("obj", "无效插入，联系人信息不完整！");
			return -1;
		}
		resolver = context.getContentResolver();
		HashMap<String, List<ContactDetailItem>>	map = contact.getDataMap();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// Operation 0. Null account type and name create a raw contact tied to no sync account.
		// Every withValueBackReference(Data.RAW_CONTACT_ID, 0) below points at this index.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.withYieldAllowed(true).build());
		Uri dataUri = ContactsContract.Data.CONTENT_URI;
		
		Set<String> mimeTypeSet = map.keySet();
		// The key order of the data map decides the order of the data inserts. Each branch casts
		// items to the class it expects and skips null items and items of any other class.
		for (String mimeType : mimeTypeSet) {
			List<ContactDetailItem> itemList = map.get(mimeType);
			if(itemList != null && itemList.size() > 0)
				{
				switch (mimeType) {
				case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				case CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
					  for (ContactDetailItem itemBase :itemList) {
					 if (itemBase == null || !(itemBase instanceof Contact.CheckableEntry)) {
					 continue;
					 }
					 Contact.CheckableEntry item = (Contact.CheckableEntry) itemBase;
					 if (item.isValid()) {
					 ContentProviderOperation.Builder builder = ContentProviderOperation
					 .newInsert(dataUri).withValueBackReference(
					 Data.RAW_CONTACT_ID, 0)
					 .withValue(Data.MIMETYPE, mimeType)
					 .withYieldAllowed(true);
					 ContentValues values = item.toContentValues();
					 builder.withValues(values);
					 ops.add(builder.build());
					 }
					 }
					break;
					 case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
					 for (ContactDetailItem itemBase :itemList) {
					 if (itemBase == null || !(itemBase instanceof Contact.StructuredName)) {
					 continue;
					 }
					 Contact.StructuredName item = (Contact.StructuredName) itemBase;
					 if (item.isValid()) {
					 ContentProviderOperation.Builder builder = ContentProviderOperation
					 .newInsert(dataUri).withValueBackReference(
					 Data.RAW_CONTACT_ID, 0)
					 .withValue(Data.MIMETYPE, mimeType)
					 .withYieldAllowed(true);
					 ContentValues values = item.toContentValues();
					 builder.withValues(values);
					 ops.add(builder.build());
					 }
					 }
					 break;
					 // Nickname, email, postal, note, event, website and photo entries may sit in
					 // the map, but their cases add no operations.
					 case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
					  break;
					 case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
					 for (ContactDetailItem itemBase :itemList) {
					 if (itemBase == null || !(itemBase instanceof Contact.Organization)) {
					 continue;
					 }
					 Contact.Organization item = (Contact.Organization) itemBase;
					 if (item.isValid()) {
					 ContentProviderOperation.Builder builder = ContentProviderOperation
					 .newInsert(dataUri).withValueBackReference(
					 Data.RAW_CONTACT_ID, 0)
					 .withValue(Data.MIMETYPE, mimeType)
					 .withYieldAllowed(true);
					 ContentValues values = item.toContentValues();
					 builder.withValues(values);
					 ops.add(builder.build());
					 }
					 }
					 break;
					 case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
					 break;
					 case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
					  break;
					 case CommonDataKinds.Im.CONTENT_ITEM_TYPE:
					 for (ContactDetailItem itemBase :itemList) {
					 if (itemBase == null || !(itemBase instanceof Contact.InstantMessage)) {
					 continue;
					 }
					 Contact.InstantMessage item = (Contact.InstantMessage) itemBase;
					 if (item.isValid()) {
					 // Only IM rows with the custom protocol "ellazo_sip" are written. Other IM
					 // entries are dropped without notice.
					 if (item.protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM
					 && "ellazo_sip".equals(item.customProtocol)) {
					 ContentProviderOperation.Builder builder = ContentProviderOperation
					 .newInsert(dataUri).withValueBackReference(
					 Data.RAW_CONTACT_ID, 0)
					 .withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE)
					 .withYieldAllowed(true);
					 ContentValues values = item.toContentValues();
					 builder.withValues(values);
					 ops.add(builder.build());
					 }
					 }
					 }
					 break;
					 case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
					 break;
					 case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
					 break;
					 case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
					 break;
					 case CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
					 break;
				}
			}
		}
		try {
			// All operations run as one batch on the system contacts authority. If applyBatch
			// throws, the exception is caught and contactId stays -1.
			ContentProviderResult[] results = resolver.applyBatch(
					ContactsContract.AUTHORITY, ops);
		     // Example: if the raw contact insert returns a URI ending in /42, parseId yields 42
		     // and the cast narrows that long to an int.
		     if (results.length > 0 && results[0].uri != null) {
					contactId = (int) ContentUris.parseId(results[0].uri);
			    }
	        }
		 catch (Exception e) {
			result.put("result", "-1");
			result.put("obj", "插入失败:" + e.getMessage());
		 }
		return contactId;

    }
    
    

    /**
     * Returns the _ID of the first raw contact row whose contact_id matches, or -1 when there is
     * none. Without WRITE_CONTACTS it returns the given contact id itself instead of -1.
     * Phone.CONTACT_ID is the same contact_id column name that raw contact rows carry, so the
     * selection works on the raw contacts URI.
     */
    public static long getRawIdForContact(Context context, Uri rawContactsUri,long contactid) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return contactid;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			// The long id is concatenated into the selection. When several raw contacts belong to
			// the contact, only the first row the provider returns is used.
			cursor = CursorHelper.query(resolver, rawContactsUri, new String[] { RawContacts._ID },
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactid, null, null);
			if(CursorHelper.moveToFirst(cursor)){
				return cursor.getLong(0);
			}
		} 
		finally {
			CursorHelper.close(cursor);
		}
		return -1L;
	} 
    /**
     * Queries the given data URI for the contact's photo row and decodes its DATA15 blob into a
     * Bitmap. Returns null without permission, when no photo row exists, when the blob is null, or
     * when BitmapFactory cannot decode the bytes. contactid is bound as a selection argument, and
     * the photo MIME type constant is quoted inline.
     */
    public static Bitmap getContactPhoto(Context context,String contactid,Uri contactplistUri ){
    	Bitmap contactPhoto = null;
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		Uri rawContactUri = contactplistUri;
		Cursor rawContact = CursorHelper.query(resolver, rawContactUri, 
		new String[] {Data.DATA15},
		Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=" + "'" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'", 
		new String[] {contactid}, null); 
		// Only the first matching row is decoded, even if photo rows exist for several raw
		// contacts of the contact.
		if (CursorHelper.moveToFirst(rawContact)) { 
			int bIndex = rawContact.getColumnIndex(Data.DATA15);
			byte[] data = rawContact.getBlob(bIndex);
			if (data != null) {
				contactPhoto = BitmapFactory.decodeByteArray(data, 0,
						data.length);
			}
		}
		CursorHelper.close(rawContact);
		return contactPhoto;
    	
    }
    


	/**
	 * 从系统联系人读取指定联系人。
	 *
	 * @param context 上下文。
	 * @param contactplistUri 联系人列表Uri。
	 * @param contactId 要获取联系人的ID。
	 * @return 要获取指定ID的联系人，如果未找到，返回null。
	 */
	public static Contact loadContact(Context context, Uri contactplistUri, int contactId) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		Contact contact = null;

		// Negative ids skip every query, and the method returns null.
		if (contactId > -1) {
			// From KITKAT on, the provider exposes the phonebook_label column for the index
			// letter. Older versions fall back to the primary sort key. Either way, projection
			// index 2 feeds setSortKey.
			String labelField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
					? "phonebook_label"
					: Contacts.SORT_KEY_PRIMARY;

			Uri dataUri = ContactsContract.Data.CONTENT_URI;
			// When the list URI is the app's own contact list, the primary sort key replaces the
			// label column, and dataUri switches to the app's phone URI before it is passed to
			// loadContactData.
			if(ContactsUris.DataUris.uri.equals(contactplistUri)){
				labelField=Contacts.SORT_KEY_PRIMARY;
				dataUri= ContactsUris.PhoneUris.uri;
			}
			Cursor cursor;

			String noName = context.getString(R.string.activity_main_contact_no_name);
			// Appending the id turns the list URI into a single-contact URI, so the cursor holds
			// at most that one contact.
			Uri uri = ContentUris.withAppendedId(contactplistUri, contactId);
			cursor = CursorHelper.query(resolver, uri, new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					labelField,
					ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
					ContactsContract.Contacts.LAST_TIME_CONTACTED,
					ContactsContract.Contacts.STARRED,
					ContactsContract.Contacts.PHOTO_ID,
			}, null, null, null);

			if (CursorHelper.moveToFirst(cursor)) {
				int id = cursor.getInt(0);
				String name = cursor.getString(1);
				// Blank or null display names fall back to the localized no-name string.
				if (TextUtils.isEmpty(name)) {
					name = noName;
				}
				String sortKey = cursor.getString(2);
				String fullSortKey = cursor.getString(3);
				cursor.getString(4);
				int starred = cursor.getInt(5);
				int photoId = cursor.getInt(6);
				contact = new Contact(id, name);
				contact.setStarred(starred);
				contact.setSortKey(sortKey);
				contact.setSortKeyAlt(fullSortKey);
				contact.setPhotoId(photoId);

				// A positive photo id means the provider holds a photo for the contact. Any
				// failure while opening or decoding the stream is swallowed, and the contact is
				// then left without a bitmap.
				if (photoId > 0) {
					try {
						InputStream photoIn = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
								uri);
						Bitmap photo = BitmapFactory.decodeStream(photoIn);
						if (photo != null) {
							contact.setPhoto(photo);
						}
					} catch (Exception e) {
					}
				}

				// Adds phones, names and other detail rows from the contact's data sub-URI. The
				// contact is still returned when it has no data rows.
				loadContactData(context, contact, contactplistUri, dataUri);
			}

			CursorHelper.close(cursor);
		}

		return contact;
	}

	/**
	 * 根据联系人的电话查找指定联系人，不存在返回null。
	 *
	 * @param context 上下文。
	 * @param phone 联系人电话。
	 * @return 电话对应的联系人。
	 */
	public static Contact loadContactByPhone(Context context, String phone) {        if (!AppPermissions.hasPermission(context,
                Manifest.permission.WRITE_CONTACTS)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        Contact contact = null;

        // PhoneLookup filter URI with the encoded number appended. The sip=true query parameter
        // makes the provider match the string against SIP addresses instead of phone numbers.
        Uri uri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(Uri.encode(phone)).appendQueryParameter("sip", "true").build();
        Cursor cursor = CursorHelper.query(resolver, uri, null, null, null, null);
        String noName = context.getString(R.string.activity_main_contact_no_name);
        // Only the first match is used. Its detail rows are then loaded through the default system
        // contact and data URIs.
        if (CursorHelper.moveToFirst(cursor)) {
            int personId = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.CONTACT_ID));
            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            int starred = cursor.getInt(cursor.getColumnIndex(ContactsContract.PhoneLookup.STARRED));
            String contactName = !TextUtils.isEmpty(displayName) ? displayName : noName;
            contact = new Contact(personId, contactName);
            contact.setStarred(starred);
            loadDefaultContactData(context, contact);
        }
        CursorHelper.close(cursor);
        return contact;
    }

    /**
     * Returns the eagerly created singleton. start() still has to be called on it before the cache
     * fills or the observer runs.
     */
    public static ContactManager getInstance() {
        return instance;
    }



	/**
	 * 联系人Type对应Label缓存，提高检索效率。
	 */
	static HashMap<String, LinkedHashMap> labelCache;

	/**
	 * The order of this array becomes the order of the labels getLabels returns for SIP addresses.
	 */
	static final int[] sipTypes = new int[] {
            CommonDataKinds.SipAddress.TYPE_HOME,
            CommonDataKinds.SipAddress.TYPE_WORK,
            CommonDataKinds.SipAddress.TYPE_OTHER,
            CommonDataKinds.SipAddress.TYPE_CUSTOM};

	/**
	 * Same role for phone numbers. TYPE_CUSTOM is last, so its label is the final entry of the
	 * array getLabels returns for phones.
	 */
	static final int[] phoneTypes = new int[] {
			CommonDataKinds.Phone.TYPE_HOME,
			CommonDataKinds.Phone.TYPE_MOBILE,
			CommonDataKinds.Phone.TYPE_WORK,
			CommonDataKinds.Phone.TYPE_FAX_WORK,
			CommonDataKinds.Phone.TYPE_FAX_HOME,
			CommonDataKinds.Phone.TYPE_PAGER,
			CommonDataKinds.Phone.TYPE_OTHER,
			CommonDataKinds.Phone.TYPE_CALLBACK,
			CommonDataKinds.Phone.TYPE_CAR,
			CommonDataKinds.Phone.TYPE_COMPANY_MAIN,
			CommonDataKinds.Phone.TYPE_ISDN,
			CommonDataKinds.Phone.TYPE_MAIN,
			CommonDataKinds.Phone.TYPE_OTHER_FAX,
			CommonDataKinds.Phone.TYPE_RADIO,
			CommonDataKinds.Phone.TYPE_TELEX,
			CommonDataKinds.Phone.TYPE_TTY_TDD,
			CommonDataKinds.Phone.TYPE_WORK_MOBILE,
			CommonDataKinds.Phone.TYPE_WORK_PAGER,
			CommonDataKinds.Phone.TYPE_ASSISTANT,
			CommonDataKinds.Phone.TYPE_MMS,
			CommonDataKinds.Phone.TYPE_CUSTOM};

	/**
	 * 初始化Lables。
	 *
	 * @param context 上下文。
	 */
	static void initLabels(Context context) {
		// Without permission the cache is left empty. getLabel has already created the map, so it
		// is not filled again until start() rebuilds it.
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		// Maps each type constant to its localized platform label. The LinkedHashMap keeps the
		// order of the type arrays for getLabels.
		LinkedHashMap<Integer, String> transtab = new LinkedHashMap<Integer, String>();

		for (int i = 0;i < sipTypes.length;i++) {
			int labelRes = ContactsContract.CommonDataKinds.SipAddress.getTypeLabelResource(sipTypes[i]);
			String label = context.getResources().getString(labelRes);
            transtab.put(sipTypes[i], label);
        }
        // Replaces any earlier SIP table. labelCache must already be non-null here, which
        // getLabel, getLabels and start() each ensure before calling.
        labelCache.put(CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE, transtab);

		transtab = new LinkedHashMap<Integer, String>();

		for (int i = 0;i < phoneTypes.length;i++) {
			int labelRes = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(phoneTypes[i]);
            transtab.put(phoneTypes[i], context.getResources().getString(labelRes));
		}
        labelCache.put(CommonDataKinds.Phone.CONTENT_ITEM_TYPE, transtab);
    }

    /**
     * 获取Type对应的Label。
     *
     * @param context 上下文。
     * @param mimeType Mime类型。
     * @param type 所要获取的Type。
     * @return 对应的label。
     */
    public static String getLabel(Context context, String mimeType, int type) {
		// Lazy first use. The map is created before initLabels runs, so later calls see a non-null
		// cache and skip initialisation whether or not the tables were filled.
		if (labelCache == null) {
			labelCache = new HashMap<String, LinkedHashMap>();
			initLabels(context);
		}
		// Only the SIP and phone MIME types have tables. Any other MIME type gives null, and so
		// does a type code that is not in sipTypes or phoneTypes.
		LinkedHashMap<Integer, String> transtab = labelCache.get(mimeType);
		if (transtab != null) {
			return transtab.get(type);
		}
        return null;
    }

	/**
	 * 获取MimeType支持的所有Label。
	 * @param context 上下文。
	 * @param mimeType Mime类型。
	 * @return 对应Mime类型支持的所有Label。
	 */
	public static String[] getLabels(Context context, String mimeType) {
		if (labelCache == null) {
			labelCache = new HashMap<String, LinkedHashMap>();
			initLabels(context);
		}
		LinkedHashMap<Integer, String> transtab = labelCache.get(mimeType);
        // Returns null, not an empty array, when the MIME type has no table or its table is empty.
        String[] labels = null;
        if (transtab != null && transtab.size() > 0) {
            labels = new String[transtab.size()];
            int i = 0;
            Set<Integer> keys = transtab.keySet();
            // Keys are walked in insertion order, so index i matches position i of sipTypes or
            // phoneTypes. For phones, labels[1] is the label for TYPE_MOBILE.
            for (int key : keys) {
                labels[i++] = transtab.get(key);
            }
        }
        return labels;
    }

	/**
	 * 保存联系人的修改。
	 *
	 * @param context 上下文。
	 * @param person 要保存的联系人。
	 * @param avatar 头像（未使用）。
	 * @param contactplistUri 联系人列表Uri。
	 * @param contactdatalistUri 联系人数据Uri。
	 * @return 无权限时返回null，否则返回一个Map:<br>
	 * {"result":"1","obj":{data_id:data_uri,...}}<br>
	 * {"result":"0","obj":"无效插入，联系人信息不完整！"}<br>
	 * {"result":"-1","obj":"插入失败:X"}
	 */
	public static HashMap<String, Object> saveContact(Context context, Contact person, Bitmap avatar, Uri contactplistUri, Uri contactdatalistUri) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return null;
		}

		HashMap<String, Object> result = new HashMap<String, Object>();

		if (person.isEmpty()) {
			result.put("result", "0");
			result.put("obj", "无效插入，联系人信息不完整！");
			return result;
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<>();

		ContentResolver contentResolver = context.getContentResolver();
		Uri dataUri = contactdatalistUri;
		// The raw contacts URI is chosen to match the list URI: the system raw contacts URI for
		// the system contacts list, otherwise the app's own raw contact URI.
		Uri rawContactUri = ContactsContract.Contacts.CONTENT_URI.equals(contactplistUri)
				? ContactsContract.RawContacts.CONTENT_URI
				: ContactsUris.RawContactUris.uri;

		// The raw contact id, as a string, is written into inserts and used in update selections.
		// When the contact has several raw contacts, only the first one found receives new rows.
		// When none is found, the string is "-1".
		String contactIds = "" + getRawIdForContact(context, rawContactUri, person.getContactId());

		ContactDetailItem.Action action;
		ContentProviderOperation.Builder builder;
		{

			{
				HashMap<String, List<ContactDetailItem>>	map = person.getDataMap();
				Set<String> mimeTypeSet = map.keySet();

				// Each item's action picks the operation. ACTION_ADD inserts valid items and
				// ACTION_DEL deletes by row id. ACTION_NONE updates valid items in place, or
				// deletes invalid items that have a stored row, so clearing a field removes its
				// row. An item with rowId -1 that is not valid produces nothing.
				for (String mimeType : mimeTypeSet) {
					List<ContactDetailItem> itemList = map.get(mimeType);
					if(itemList != null && itemList.size() > 0)
					{
						switch (mimeType) {
							case CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
							case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
								 for (ContactDetailItem itemBase : itemList) {
									  if (itemBase == null || !(itemBase instanceof Contact.CheckableEntry)) {
										continue;
									}
									Contact.CheckableEntry item = (Contact.CheckableEntry) itemBase;
									action = item.getAction();
									builder = null;
									// Phone and SIP deletes match on the data row _ID only.
									// Updates also require the raw contact id and the MIME type to
									// match, so an update aimed at a row of another raw contact
									// changes no rows.
									switch (action) {
											case ACTION_ADD:
												if (item.isValid()) {
													builder = ContentProviderOperation
															.newInsert(dataUri)
															.withValue(Data.RAW_CONTACT_ID, contactIds)
															.withValue(Data.MIMETYPE, mimeType)
															.withYieldAllowed(true);
													builder.withValues(item.toContentValues());
												}
												break;
											case ACTION_DEL:
												// rowId above -1 marks an item read from a stored
												// row. An item that was added and then removed
												// before any save has no row and is skipped.
												if (item.rowId > -1) {
													builder = ContentProviderOperation
															.newDelete(dataUri)
															.withSelection(Data._ID + " =?",
																	new String[]{item.rowId + ""})
															.withYieldAllowed(true);
												}
												break;
											case ACTION_NONE:
												if (item.isValid()) {
													builder = ContentProviderOperation
															.newUpdate(dataUri)
															.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
																	new String[]{item.rowId + "", contactIds + "", mimeType})
															.withYieldAllowed(true);
													builder.withValues(item.toContentValues());
												} else if (item.rowId > -1) {
													builder = ContentProviderOperation
															.newDelete(dataUri)
															.withSelection(Data._ID + " =?",
																	new String[]{item.rowId + ""})
															.withYieldAllowed(true);
												}
									}
									if (builder != null) {
										operations.add(builder.build());
									}
							}
							break;
							case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
								for (ContactDetailItem itemBase : itemList) {
									if (itemBase == null || !(itemBase instanceof Contact.StructuredName)) {
										continue;
									}
									Contact.StructuredName item = (Contact.StructuredName) itemBase;
									action = item.getAction();
									builder = null;
									switch (action) {
										case ACTION_ADD:
											if (item.isValid()) {
												builder = ContentProviderOperation
														.newInsert(dataUri)
														.withValue(Data.RAW_CONTACT_ID, contactIds)
														.withValue(Data.MIMETYPE, mimeType)
														.withYieldAllowed(true);
												builder.withValues(item.toContentValues());
											}
											break;
										case ACTION_DEL:
											if (item.rowId > -1) {
												builder = ContentProviderOperation
														.newDelete(dataUri)
														.withSelection(Data._ID + " =?",
																new String[]{item.rowId + ""})
														.withYieldAllowed(true);
											}
											break;
										case ACTION_NONE:
											if (item.isValid()) {
												builder = ContentProviderOperation
														.newUpdate(dataUri)
														.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
																new String[]{item.rowId + "", contactIds + "", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
														.withYieldAllowed(true);
												builder.withValues(item.toContentValues());
											} else if (item.rowId > -1) {
												builder = ContentProviderOperation
														.newDelete(dataUri)
														.withSelection(Data._ID + " =?",
																new String[]{item.rowId + ""})
														.withYieldAllowed(true);
											}
									}
									if (builder != null) {
										operations.add(builder.build());
									}
								}
								break;
							// Nickname, email, postal, note, event, website and photo entries are
							// left as they are in the provider by a save.
							case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
								for (ContactDetailItem itemBase : itemList) {
									if (itemBase == null || !(itemBase instanceof Contact.Organization)) {
										continue;
									}
									Contact.Organization item = (Contact.Organization) itemBase;
									action = item.getAction();
									builder = null;
									switch (action) {
										case ACTION_ADD:
											if (item.isValid()) {
												builder = ContentProviderOperation
														.newInsert(dataUri)
														.withValue(Data.RAW_CONTACT_ID, contactIds)
														.withValue(Data.MIMETYPE, mimeType)
														.withYieldAllowed(true);
												builder.withValues(item.toContentValues());
											}
											break;
										case ACTION_DEL:
											if (item.rowId > -1) {
												// Unlike phone and name deletes, organization
												// deletes also require the raw contact id and the
												// MIME type in their selection.
												builder = ContentProviderOperation
														.newDelete(dataUri)
														.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
																new String[]{item.rowId + "", contactIds, mimeType})
														.withYieldAllowed(true);
											}
											break;
										case ACTION_NONE:
											if (item.isValid()) {
												builder = ContentProviderOperation
														.newUpdate(dataUri)
														.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
																new String[]{item.rowId + "", contactIds, mimeType})
														.withYieldAllowed(true);
												builder.withValues(item.toContentValues());
											} else if (item.rowId > -1) {
												builder = ContentProviderOperation
														.newDelete(dataUri)
														.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =? ",
																new String[]{item.rowId + "", contactIds, mimeType})
														.withYieldAllowed(true);
											}
									}
									if (builder != null) {
										operations.add(builder.build());
									}
								}
								break;
							case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.Im.CONTENT_ITEM_TYPE:
								for (ContactDetailItem itemBase : itemList) {
									if (itemBase == null || !(itemBase instanceof Contact.InstantMessage)) {
										continue;
									}
									Contact.InstantMessage item = (Contact.InstantMessage) itemBase;
									action = item.getAction();
									builder = null;
									// IM entries not using custom protocol "ellazo_sip" are
									// skipped completely, deletes included. Here a row id must be
									// above 0 before a delete is built.
									if (item.isValid()
											&& item.protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM
											&& "ellazo_sip".equals(item.customProtocol)) {
										switch (action) {
											case ACTION_ADD:
												if (item.isValid()) {
													builder = ContentProviderOperation
															.newInsert(dataUri)
															.withValue(Data.RAW_CONTACT_ID, contactIds)
															.withValue(Data.MIMETYPE, mimeType)
															.withYieldAllowed(true);
													builder.withValues(item.toContentValues());
												}
												break;
											case ACTION_DEL:
												if (item.rowId > 0) {
													builder = ContentProviderOperation
															.newDelete(dataUri)
															.withSelection(Data._ID + " =?",
																	new String[]{item.rowId + ""})
															.withYieldAllowed(true);
												}
												break;
											case ACTION_NONE:
												if (item.isValid()) {
													builder = ContentProviderOperation
															.newUpdate(dataUri)
															.withSelection(Data._ID + " =? and " + Data.RAW_CONTACT_ID + " =? and " + Data.MIMETYPE + " =?",
																	new String[]{item.rowId + "", contactIds + "", mimeType})
															.withYieldAllowed(true);
													builder.withValues(item.toContentValues());
												} else if (item.rowId > 0) {
													builder = ContentProviderOperation
															.newDelete(dataUri)
															.withSelection(Data._ID + " =?",
																	new String[]{item.rowId + "" })
															.withYieldAllowed(true);
												}
										}
										if (builder != null) {
											operations.add(builder.build());
										}
									}
								}
								break;
							case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
								break;
							case CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
								break;
						}
					}

				}


			}
		}

			// Batches for the app's own data list go to the app's provider authority. All others
			// go to the system contacts authority, which must be the provider that owns the URIs
			// in the operations.
			String authority = contactplistUri.equals(ContactsUris.DataUris.uri)
					? "com.portsip.telecomniue.contacts"
					: ContactsContract.AUTHORITY;

			try {
				ContentProviderResult[] results = contentResolver.applyBatch(authority, operations);
				// Only results that carry a URI, which here means inserts, enter the map, keyed by
				// the new row id. Example: two inserts returning .../data/101 and .../data/102
				// give {101: first URI, 102: second URI} and result "1".
				Map<Long, String> resultMap = new HashMap<Long, String>();
				for (ContentProviderResult cpr : results) {
					if (cpr.uri != null) {
						resultMap.put(ContentUris.parseId(cpr.uri), cpr.uri.toString());
					}
				}
				// A batch of only updates and deletes returns no URIs. The returned map then holds
				// neither a "result" nor an "obj" key.
				if (resultMap.size() > 0) {
					result.put("result", "1");
					result.put("obj", resultMap);
				}
			} catch (Exception e) {
				result.put("result", "-1");
				result.put("obj", "插入失败:" + e.getMessage());
			}

			return result;
		}

	/**
	 * Builds contact id -> (raw contact id -> VERSION) from every row of the given raw contacts
	 * URI. It merges into the map passed in and does not replace it. The provider raises a raw
	 * contact's VERSION when its data changes, so comparing two snapshots shows which contacts
	 * changed.
	 */
	private void loadRawContactVersions(ContentResolver resolver, Uri rawContactsUri, HashMap<Integer, HashMap<Integer, Integer>> contactVersions) {
		Cursor cursor;
		String[] columns;
		if(rawContactsUri.equals(ContactsUris.RawContactUris.uri)){
			columns=new String[]{ RawContacts.CONTACT_ID,RawContacts._ID,RawContacts.VERSION};
		}else{
			columns=new String[]{ RawContacts.CONTACT_ID,RawContacts._ID,RawContacts.VERSION};
		}
		cursor = CursorHelper.query(resolver, rawContactsUri, columns,
				null, null, null);

		while (CursorHelper.moveToNext(cursor)) {
			int contactId = cursor.getInt(cursor.getColumnIndex(RawContacts.CONTACT_ID));
			int rowid = cursor.getInt(cursor.getColumnIndex(RawContacts._ID));
			int version = cursor.getInt(cursor.getColumnIndex(RawContacts.VERSION));

			// A contact with several raw contacts gets one inner entry per raw id. Rows (7,20,3)
			// and (7,21,1) give {7: {20:3, 21:1}}.
			HashMap<Integer, Integer> versions = contactVersions.get(contactId);
			if (versions == null) {
				versions = new HashMap<Integer, Integer>();
				versions.put(rowid, version);
				contactVersions.put(contactId, versions);
			} else {
				versions.put(rowid, version);
			}
		}
		CursorHelper.close(cursor);
	}

	/**
	 * 更新联系人头像。
	 *
	 * @param context
	 *            上下文。
	 * @param avatar
	 *            要保存的头像，为null时删除头像。
	 * @param contactId
	 *            联系人ID。
	 */
	public static void saveContactPhoto(Context context, Bitmap avatar, long contactId) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		// The photo is stored on the contact's first raw contact, always through the system URIs,
		// whatever list the contact came from.
		long rawId = getRawIdForContact(context, ContactsContract.RawContacts.CONTENT_URI, contactId);
		// 组织要更新的数据
		ContentValues values = new ContentValues();
		int dataId = -1;
		byte[] bytes = null;
		// Selects that raw contact's photo rows. rawId is a long and the MIME type is a constant,
		// and both are concatenated into the SQL.
		String where = Data.RAW_CONTACT_ID + " = " + rawId + " AND " + Data.MIMETYPE + "=='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
		if (avatar != null) {
			// The bitmap is compressed to JPEG at quality 100, and the bytes become the DATA15
			// photo blob below.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// 先将头像压缩
			avatar.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// 再转化成数组
			bytes = baos.toByteArray();
		}
		if (bytes == null) { // 删除头像
			resolver.delete(ContactsContract.Data.CONTENT_URI, where, null);
			return;
		}
		Cursor cursor = CursorHelper.query(resolver, ContactsContract.Data.CONTENT_URI, null,
				where, null, null);
		// The column index comes from the cursor's columns, not its rows, so it is resolved before
		// moving to the first row.
		int idColumn = cursor.getColumnIndexOrThrow(Data._ID);
		if (CursorHelper.moveToFirst(cursor)) {
			dataId = cursor.getInt(idColumn);
		}
		CursorHelper.close(cursor);
		// 设置联系人ID
		values.put(Data.RAW_CONTACT_ID, rawId);
		// 设为首选数据
		values.put(Data.IS_SUPER_PRIMARY, 1);
		// 添加图片数据
		values.put(Data.DATA15, bytes);
		// 设置mime类型-头像
		values.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
		// 已有头像则更新，否则插入
		if (dataId >= 0) {
			// Updating by data _ID replaces the existing blob in place instead of adding a second
			// photo row. If several photo rows matched, only the first is updated.
			resolver.update(Data.CONTENT_URI, values, Data._ID + " = " + dataId, null);
		} else {
			resolver.insert(Data.CONTENT_URI, values);
		}
	}

	/**
	 * 从Content Provider删除指定联系人。
	 *
	 * @param context 上下文。
	 * @param contactsUri 联系人Uri。
	 * @param dataUri 联系人数据Uri。
	 * @param contactId 要删除联系人的ID。
	 */
	public static void deleteContact(Context context, Uri contactsUri,Uri dataUri,int contactId) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		// Two separate deletes, not one batch. The second runs even if the first removed nothing,
		// and neither row count is checked.
		resolver.delete(Uri.withAppendedPath(contactsUri, "" + contactId), null, null);
		resolver.delete(Uri.withAppendedPath(dataUri, "" + contactId), null, null);
	}
	

	/**
	 * 从Content Provider批量删除指定联系人。
	 *
	 * @param context 上下文。
	 * @param authority Provider的authority。
	 * @param contactIds 要删除联系人的ID。
	 * @param contactsUri 联系人Uri。
	 * @param dataUri 联系人数据Uri。
	 */
	public static void deleteContacts(Context context, String authority, List<Integer> contactIds,Uri contactsUri, Uri dataUri) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		// Two delete operations for each id, contact first and then data, in list order. An empty
		// list gives an empty batch.
		for (Integer contactid : contactIds){
			ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(contactsUri, "" + contactid)).build());
			ops.add(ContentProviderOperation.newDelete(Uri.withAppendedPath(dataUri, "" + contactid)).build());
		}
		
        // Failures are only printed, and the method returns normally in every case.
        try {
			resolver.applyBatch(authority, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 修改联系人为收藏状态或者取消收藏。
	 *
	 * @param context 上下文。
	 * @param contactId 联系人ID。
	 * @param starred 是否收藏。
	 * @return 是否设置成功。
	 */
	public static boolean setStarred(Context context, long contactId, boolean starred) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		// Updates STARRED through the single-contact URI. Returns true whenever permission is
		// held, without checking how many rows changed.
		Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + contactId);
		values.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		resolver.update(uri, values, null, null);
		return true;
	}
	
	
	
	/**
	 * 从系统Content Provider加载默认联系人信息。
	 * @param context 上下文。
	 * @param contact 已加载基本联系人信息的联系人。
	 * @return 是否成功加载。
	 */
	public static boolean loadDefaultContactData(Context context, Contact contact) {
		return loadContactData(context, contact, ContactsContract.Contacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI);
	}

	/**
	 * 从Content Provider加载联系人信息。
	 * @param context 上下文。
	 * @param contact 已加载基本联系人信息的联系人。
	 * @param contactplistUri 联系人列表Uri。
	 * @param contactdatalistUri 联系人数据Uri（未使用）。
	 * @return 是否成功加载。
	 */
	public static boolean loadContactData(Context context, Contact contact, Uri contactplistUri, Uri contactdatalistUri) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor;

		boolean content = false;

		Uri uri = ContentUris.withAppendedId(contactplistUri, contact.getContactId());

		uri = Uri.withAppendedPath(uri, "data");

		cursor = CursorHelper.query(resolver, uri,
				new String[] {
						Data._ID,   // 0
						Data.DATA1, // 1
						Data.DATA2, // 2
						Data.DATA3, // 3
						Data.DATA4, // 4
						Data.DATA5, // 5
						Data.DATA6, // 6
						Data.DATA7, // 7
						Data.DATA8, // 8
						Data.DATA9, // 9
						Data.DATA10, // 10
						Data.DATA11, // 11
						Data.DATA12, // 12
						Data.DATA13, // 13
						Data.DATA14, // 14
						Data.DATA15, // 15
						Data.MIMETYPE, // 16
						Contacts.PHONETIC_NAME, // 17
				}, null, null, null);

		// Every row sets content, so the result is true exactly when the contact had at least one
		// data row. Rows with an unlisted MIME type also count.
		while (CursorHelper.moveToNext(cursor)) {
			int type;
			String label, value;
			content = true;

			int id = cursor.getInt(cursor.getColumnIndex(Data._ID));
			String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
			// DATA1, DATA2 and DATA3 are the generic value, type and label columns most kinds
			// share. The cases below read any further DATA columns their kind defines.
			value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
			type = cursor.getInt(cursor.getColumnIndex(Data.DATA2));
			label = cursor.getString(cursor.getColumnIndex(Data.DATA3));

			switch (mimeType) {
			case CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
				Contact.SipAddress sip = new Contact.SipAddress(id, value, type, label);
				contact.addSipAddress(sip);
				break;
			case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
				Contact.Phone phone = new Contact.Phone(id, value, type, label);
				contact.addPhone(phone);
				break;
			case CommonDataKinds.Nickname.CONTENT_ITEM_TYPE:
				Contact.Nickname nickname = new Contact.Nickname(id, value, type, label);
				contact.addNickname(nickname);
				break;
			case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
				Contact.Email email = new Contact.Email(id, value, type, label);
				contact.addEmail(email);
				break;
			case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
				Contact.Postal postal = new Contact.Postal(id, value, type, label);
				contact.addPostal(postal);
				break;
			case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
				String company = cursor.getString(cursor.getColumnIndex(Data.DATA4));
				String title = cursor.getString(cursor.getColumnIndex(Data.DATA5));
				String jobDescription = cursor.getString(cursor.getColumnIndex(Data.DATA6));
				Contact.Organization organization = new Contact.Organization(id, value, type, label, title, company);
				organization.setJobDescription(jobDescription);
				contact.addOrganization(organization);
				break;
			case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
				// Structured name columns follow the platform layout: DATA2 given name, DATA4
				// prefix, DATA5 middle name, DATA6 suffix, and DATA7 to DATA9 phonetic given,
				// middle and family names. DATA3, the family name, arrives through the label
				// argument.
				Contact.StructuredName name = new Contact.StructuredName(id, value, type, label);
				name.rowId = id;
				name.displayName = value;
				name.type = type;
				name.givenName = cursor.getString(cursor.getColumnIndex(Data.DATA2));
				name.middleName = cursor.getString(cursor.getColumnIndex(Data.DATA5));
				name.prefix = cursor.getString(cursor.getColumnIndex(Data.DATA4));
				name.suffix = cursor.getString(cursor.getColumnIndex(Data.DATA6));
				name.phoneticFullName = cursor.getString(cursor.getColumnIndex(Contacts.PHONETIC_NAME));
				name.phoneticFamilyName = cursor.getString(cursor.getColumnIndex(Data.DATA9));
				name.phoneticMiddleName = cursor.getString(cursor.getColumnIndex(Data.DATA8));
				name.phoneticGivenName = cursor.getString(cursor.getColumnIndex(Data.DATA7));
				IntParser.isValid(value);
				contact.addName(name);
				break;
			case CommonDataKinds.Event.CONTENT_ITEM_TYPE:
					Contact.Event event = new Contact.Event(id, value, type, label);
					contact.addEvent(event);
				break;
			case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
				Contact.Note note = new Contact.Note(id, value, type, label);
				contact.addNote(note);
				break;
			case CommonDataKinds.Im.CONTENT_ITEM_TYPE:
				Contact.InstantMessage instantMessage = new Contact.InstantMessage(id, value, type, label);
				instantMessage.protocol = cursor.getInt(cursor.getColumnIndex(Data.DATA5));
				// The custom protocol name in DATA6 is read only when the protocol is
				// PROTOCOL_CUSTOM. For other protocols, customProtocol keeps its default.
				if (instantMessage.protocol == CommonDataKinds.Im.PROTOCOL_CUSTOM) {
					instantMessage.customProtocol = cursor.getString(cursor.getColumnIndex(Data.DATA6));
				}
				contact.addInstantMessage(instantMessage);
				break;
			case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
				Contact.Website website = new Contact.Website(id, value, type, label);
				contact.addWebsite(website);
				break;
			case CommonDataKinds.Photo.CONTENT_ITEM_TYPE:
				Contact.Photo photo = new Contact.Photo(id, value, type, label);
				contact.addPhoto(photo);
				break;
			}
		}

		CursorHelper.close(cursor);

		return content;
	}
	/**
	 * One STARRED update per id, applied as a single batch on the given authority. Returns false
	 * only when permission is missing or when applyBatch throws one of its two checked exceptions.
	 */
	public static boolean setStarredBatch(Context context, String authority, Uri contactsUri,
			List<Integer> ids, boolean flag) {
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		ContentResolver resolver = context.getContentResolver();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
       for (Integer contactid : ids) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(Uri.withAppendedPath(contactsUri, "" + contactid));       
			builder.withValue(ContactsContract.Contacts.STARRED, flag?1:0);
			ops.add(builder.build());
        }
		
       try {
			resolver.applyBatch(authority, ops);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 加载全部联系人到指定Map。
	 *
	 * @param contacts 存放联系人的Map。
	 * @return true if Contacts loaded, otherwise false.
	 */
	private boolean fillContacts(LinkedHashMap<Integer, Contact> contacts) {
		// Any exception from the full load becomes false. refresh() then drops the partly filled
		// map.
		boolean result = false;
		try {
			loadAllContacts(appContext, contacts);
			result = true;
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * Inverse of getRawIdForContact: returns CONTACT_ID of the raw contact whose _ID matches.
	 * Returns -1 when none is found or permission is missing. Phone._ID is the same _id column
	 * name that raw contact rows use.
	 */
	public static long getContactIdForRaw(Context context, Uri rawContactsUri,long rawcontactid) {
		long contactid=-1L;
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return contactid;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = CursorHelper.query(resolver, rawContactsUri, new String[] { RawContacts.CONTACT_ID },
					ContactsContract.CommonDataKinds.Phone._ID + "=" + rawcontactid, null, null);
			if(CursorHelper.moveToFirst(cursor)){
				contactid = cursor.getLong(0);
			}
		} 
		finally {
			CursorHelper.close(cursor);
		}
		return contactid;
	}

	public synchronized boolean start(Context context) {
		// The application context is kept because it outlives the caller. refresh() and the
		// observer depend on it, so start() must run first.
		appContext = context.getApplicationContext();
		// The cache object is created once and kept across stop() and start(), so references
		// handed out by ensureContactCache() stay valid.
		if (contacts == null)
			contacts = ensureContactCache();

		// start() always rebuilds the label cache, replacing any cache getLabel built earlier.
		labelCache = new HashMap<String, LinkedHashMap>();
		initLabels(appContext);

		if (resolver == null)
			resolver = appContext.getContentResolver();

		// A new watcher thread starts only when both observer and looper are null. stop() clears
		// both, which lets start() run again.
		if (observer == null && looper==null) {
			// Watcher thread. It prepares a looper, stores it for stop(), and posts the setup, so
			// observer registration and the first refresh() run on this thread once the loop
			// starts while start() returns at once.
			Thread th = new Thread(new Runnable() {
				@Override
				public void run() {
					Looper.prepare();
					looper = Looper.myLooper();//将当前线程的Looper保存起来便于后面退出
					handler=new Handler();
					handler.post(new Runnable() {
						@Override
						public void run() {
							observer = new ContentObserver(handler) {
								@Override
								public void onChange(boolean selfChange) {
									super.onChange(selfChange);
									if (!AppPermissions.hasPermission(appContext,
											Manifest.permission.WRITE_CONTACTS)) {
										return;
									}
									// Each notification builds a full new version snapshot and
									// splits contact ids into added (only in the new snapshot),
									// removed (only in the old) and common sets. Example: old
									// {1,2,3} and new {2,3,4} give added {4}, removed {1} and
									// common {2,3}.
									HashMap<Integer, HashMap<Integer, Integer>> newRawContactVersions = new HashMap<Integer, HashMap<Integer, Integer>>();

									ContentResolver contentResolver = appContext.getContentResolver();
									loadRawContactVersions(contentResolver,ContactsContract.RawContacts.CONTENT_URI,newRawContactVersions);
									Set<Integer> newContactIds=newRawContactVersions.keySet();
									Set<Integer> oldContactIds = rawContactVersions.keySet();

									Set<Integer> addedContactIds = new HashSet<Integer>();
									Set<Integer> removedContactIds = new HashSet<Integer>();
									Set<Integer> changedContactIds = new HashSet<Integer>();

									addedContactIds.addAll(newContactIds);
									addedContactIds.removeAll(oldContactIds);

									removedContactIds.addAll(oldContactIds);
									removedContactIds.removeAll(newContactIds);

									changedContactIds.addAll(newContactIds);
									changedContactIds.retainAll(oldContactIds);

									// 版本号全部相同的联系人视为未修改
									Set<Integer> reloadContactIds = new HashSet<Integer>();
									reloadContactIds.addAll(changedContactIds);
									// Common contacts start in the reload set and leave it only
									// when raw ids and every version match. Old {2:{10:5}} with
									// new {2:{10:6}} keeps 2, while {10:5} on both sides drops it.
									for (int id : changedContactIds) {
										HashMap<Integer, Integer> oldVersions=rawContactVersions.get(id);
										HashMap<Integer, Integer> newVersions=newRawContactVersions.get(id);

										// A different number of raw contacts always counts as a
										// change, so the id stays in reloadContactIds.
										if(oldVersions.size()!=newVersions.size()){
											continue;
										}
										boolean equals=true;

										Set<Integer> oldRawIds=oldVersions.keySet();
										// Equal size plus containment means the raw id sets are
										// identical. If the new snapshot has a raw id the old one
										// lacks, containsAll fails and the contact stays in the
										// reload set.
										if(oldRawIds.containsAll(newVersions.keySet())){
											for (int key : oldRawIds) {
												if(!oldVersions.get(key).equals(newVersions.get(key))){
													equals=false;
													break;
												}
											}
											if(equals)
												reloadContactIds.remove(id);
										}
									}
									// The new snapshot replaces the old one before the reloads, so
									// the next notification compares against it.
									rawContactVersions = newRawContactVersions;

									LinkedHashMap<Integer, Contact> insertedAndUpdatedContacts = null;

									// Added ids join the reload set, and each is loaded with
									// loadContact, which also fetches its detail rows and photo.
									// Ids whose contact vanished in the meantime come back null
									// and are left out.
									reloadContactIds.addAll(addedContactIds);
									if (!addedContactIds.isEmpty() || !reloadContactIds.isEmpty()) {
										insertedAndUpdatedContacts = new LinkedHashMap<Integer, Contact>();
										for (int id : reloadContactIds) {
											Contact contact = ContactManager.loadContact(appContext, ContactsContract.Contacts.CONTENT_URI,id);
											if (contact != null) {
												insertedAndUpdatedContacts.put(id, contact);
											}
										}
									}
									// Removals and reloaded contacts are applied under the map's
									// lock. This block makes no explicit notifyObservers call.
									synchronized (contacts) {
										for (int id : removedContactIds) {
											contacts.remove(id);
										}
										contacts.putAll(insertedAndUpdatedContacts);

									}
								}
							};
							
							// With notifyForDescendants set to true, changes to any URI beneath
							// the raw contacts URI trigger onChange. refresh() runs after
							// registration, so a change during the first load still causes a later
							// diff.
							resolver.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI,true, observer);
							refresh();
						}
					});
					Looper.loop();	
					
				}
				
			});
			th.start();
		}


		return true;
	}
	public synchronized boolean stop() {
		try {
			// loaded is cleared at once. The cache contents and the version snapshot are kept.
			loaded = false;
			if (observer != null) {
				appContext.getContentResolver().unregisterContentObserver(observer);
				observer = null;
			}
			if (looper != null) {
				// Quitting ends Looper.loop(), so the watcher thread exits and its pending
				// messages are dropped.
				looper.quit();
				looper = null;
			}
		} catch (Exception e) {}
		return true;
	}

	public synchronized boolean refresh() {
		// Contacts load into a fresh map first and go into the cache only on success, so a failed
		// load leaves the old cache contents in place.
		loading=true;
		LinkedHashMap<Integer, Contact> loadedContacts=new LinkedHashMap<Integer, Contact>();
		if (!AppPermissions.hasPermission(appContext,
				Manifest.permission.WRITE_CONTACTS)) {
			return false;
		}
		if(fillContacts(loadedContacts)){
			// Version rows are merged into the current snapshot, which gives the observer its
			// baseline for later diffs.
			loadRawContactVersions(appContext.getContentResolver(),ContactsContract.RawContacts.CONTENT_URI,rawContactVersions);
			// clear, putAll and notifyObservers run under one lock, so readers that synchronize on
			// the map see either the old set or the complete new one.
			synchronized (contacts) {
				contacts.clear();
				contacts.putAll(loadedContacts);
				contacts.notifyObservers();
			}
			loaded=true;
		}else{
			loaded=false;
			loading=false;
		}
		// The listener runs on whichever thread called refresh(). For the first load after
		// start(), that is the watcher thread.
		if(this.listener != null)
			listener.handle(this);
		
		return true;
	}
	
	
	/**
	 * Empties the contact cache and the version snapshot, so the next start() loads afresh.
	 */
	public synchronized void clear() {
		if (contacts != null) {
			synchronized (contacts) {
				contacts.clear();
			}
		}
		// With an empty snapshot, the next onChange treats every contact as added and reloads each
		// one individually.
		rawContactVersions.clear();
		loaded = false;
	}

	public boolean isLoaded(){
		return loaded;
	}
		
	public ObservableMap<Integer, Contact> ensureContactCache() {
		// Creates the cache on first use and returns the same instance on every later call.
		// start() reaches it while holding the manager's lock.
		if (contacts == null)
			contacts = new ObservableMap<Integer, Contact>(true);

		return contacts;
	}
	
	/**
	 * Two passes. The first builds one Contact per row in label order; the LinkedHashMap keeps
	 * that order. The second attaches SIP, phone and "ellazo_sip" IM rows by contact id, and drops
	 * rows whose contact was not in the first pass.
	 */
	public void loadAllContacts(Context context,LinkedHashMap<Integer, Contact> loadedContacts){
		if (!AppPermissions.hasPermission(context,
				Manifest.permission.WRITE_CONTACTS)) {
			return;
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor;
		String labelField = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				? "phonebook_label"
				: Contacts.SORT_KEY_PRIMARY;

		// Sorted ascending by the label column. That order is what the LinkedHashMap preserves for
		// the cache.
		cursor = CursorHelper.query(resolver, ContactsContract.Contacts.CONTENT_URI, new String[] {
				ContactsContract.Contacts._ID,
				ContactsContract.Contacts.DISPLAY_NAME,
				labelField,
				ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
				ContactsContract.Contacts.LAST_TIME_CONTACTED,
				ContactsContract.Contacts.STARRED,
				ContactsContract.Contacts.PHOTO_ID
		}, null, null,labelField+" ASC");
		Bitmap photo;
		// The no-name string comes from appContext, not from the context argument, so start() must
		// have set it.
		String noName = appContext.getString(R.string.activity_main_contact_no_name);
        while (CursorHelper.moveToNext(cursor)) {
        	int id = cursor.getInt(0);
			String name = cursor.getString(1);
			String label=cursor.getString(2);
			String fullSortKey = cursor.getString(3);
			String lastTimeContacted = cursor.getString(4);
			int state = cursor.getInt(5);
			int photoid=cursor.getInt(6);
            if (TextUtils.isEmpty(name)) {
                name = noName;
            }
            Contact contact = new Contact(id,name);
            contact.setStarred(state);
            
            contact.setSortKey(label);
            contact.setPhotoId(photoid);
            // Photos are decoded during this first pass for every contact with a positive photo
            // id. Decode failures are ignored, and the contact is kept without a bitmap.
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            if(photoid>0){
	        	try {
	                InputStream photoIn = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
	                        photoUri);
	                photo = BitmapFactory.decodeStream(photoIn);
	                if(null != photo){
		                contact.setPhoto(photo);
	                }
	            } catch (Exception e) {
	            }
            }
            loadedContacts.put(id, contact);
        }
        CursorHelper.close(cursor);
		// The second query selects SIP and phone rows, plus IM rows using the custom protocol
		// string. PROTOCOL_CUSTOM is turned into a string so it can be bound as a selection
		// argument.
		cursor = CursorHelper.query(resolver, ContactsContract.Data.CONTENT_URI,
				new String[] { 
		         	ContactsContract.CommonDataKinds.Phone.MIMETYPE,
		         	ContactsContract.CommonDataKinds.Phone._ID,
		         	ContactsContract.CommonDataKinds.Phone.NUMBER,
		         	ContactsContract.CommonDataKinds.Phone.TYPE,
		         	ContactsContract.CommonDataKinds.Phone.LABEL,
		         	ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
		                ContactsContract.CommonDataKinds.Phone.MIMETYPE+" =? OR "+
		                ContactsContract.CommonDataKinds.Phone.MIMETYPE+" =? OR "+
		                "("+ContactsContract.CommonDataKinds.Phone.MIMETYPE+" =? AND "+
		                ContactsContract.CommonDataKinds.Im.PROTOCOL+" =? AND "+
		                ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL+" =?) ",
		                new String[] { 
						ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM+"",
						"ellazo_sip"}, null);
		String mimeType;
		String value;
		String customLabel;
		int tag;
		int type;
		int rowId;

		while (CursorHelper.moveToNext(cursor)) {
			mimeType = cursor.getString(0);
			rowId=cursor.getInt(1);
			value = cursor.getString(2);
			tag=cursor.getInt(3);
			customLabel = null;
			// Phone, SIP and IM share the same TYPE_CUSTOM constant from the platform's base
			// types, so this one check decides for all three kinds whether the label column is
			// read.
			if(tag == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
				customLabel = cursor.getString(4);
			}
			type=tag;
			int contactid = cursor.getInt(5);
			// Data rows whose contact is missing from the first pass, such as a contact added
			// between the two queries, are dropped by the null checks below.
			Contact contact = loadedContacts.get(contactid);
		    
			switch (mimeType) {
			case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE:
				if (contact != null) {
					contact.addSipAddress(new Contact.SipAddress(rowId, value, type, customLabel));
				}
				break;
			case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                if (contact != null) {
                    Contact.Phone phone = new Contact.Phone(rowId, value, type, customLabel);
                    contact.addPhone(phone);
                }
                break;
			case ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE:
				if (contact != null) {
					Contact.InstantMessage im = new Contact.InstantMessage(rowId, value, type, customLabel);
					// The protocol is set, not read, because the selection only matched custom
					// "ellazo_sip" rows.
					im.setProtocol(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
					im.setCustomProtocol("ellazo_sip");
					contact.addInstantMessage(im);
				}
                break;
			}
		}
        CursorHelper.close(cursor);	
	}


}
