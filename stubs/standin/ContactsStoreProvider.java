/*
 * STAND-IN for the phone's own contacts storage (authority com.android.contacts,
 * ContactsContract), which belongs to the device, not to this app, and which Robolectric lacks.
 * A small SQLite store serving only the URIs and columns the app uses: Contacts (/#, /#/data),
 * RawContacts, Data (and Data/phones), PhoneLookup (sip=true matches SIP addresses), and
 * StatusUpdates (one status per data row). Each raw contact gets a contact of the same id. Not
 * declared in the manifest: the start command and the tests register it with
 * Robolectric.setupContentProvider(ContactsStoreProvider.class, "com.android.contacts").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps contacts in one SQLite file where each raw contact owns exactly one contact of the same
 * id, so rows are never merged or split, unlike the Android contacts provider, which aggregates
 * raw contacts into contacts under ids of its own.
 */
public class ContactsStoreProvider extends ContentProvider {
    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, RAW_CONTACTS = 4,
            RAW_CONTACT = 5, DATA = 6, DATA_ROW = 7, PHONES = 8, PHONE_LOOKUP = 9,
            STATUS_UPDATES = 10;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ContactsContract.AUTHORITY;
        matcher.addURI(authority, "contacts", CONTACTS);
        matcher.addURI(authority, "contacts/#", CONTACT);
        matcher.addURI(authority, "contacts/#/data", CONTACT_DATA);
        matcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(authority, "raw_contacts/#", RAW_CONTACT);
        matcher.addURI(authority, "data", DATA);
        matcher.addURI(authority, "data/phones", PHONES);
        matcher.addURI(authority, "data/#", DATA_ROW);
        matcher.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
        matcher.addURI(authority, "phone_lookup_enterprise/*", PHONE_LOOKUP);
        matcher.addURI(authority, "status_updates", STATUS_UPDATES);
    }

    private SQLiteOpenHelper helper;

    static class Store extends SQLiteOpenHelper {
        Store(Context context) {
            super(context, "standin_contacts.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                    + " starred INTEGER DEFAULT 0, photo_id INTEGER DEFAULT 0,"
                    + " last_time_contacted INTEGER DEFAULT 0, name_raw_contact_id INTEGER)");
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                    + " account_type TEXT, account_name TEXT, version INTEGER DEFAULT 1)");
            StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0,"
                    + " is_super_primary INTEGER DEFAULT 0, phonetic_name TEXT, data15 BLOB");
            for (int i = 1; i <= 14; i++) {
                data.append(", data").append(i).append(" TEXT");
            }
            db.execSQL(data.append(')').toString());
            db.execSQL("CREATE TABLE status_updates (presence_data_id INTEGER PRIMARY KEY, mode INTEGER,"
                    + " status TEXT, status_label INTEGER, status_icon INTEGER,"
                    + " status_res_package TEXT, status_ts INTEGER)");
            // sort_key and sort_key_alt are just the display name, and phonebook_label is the
            // uppercased first letter when it falls in A to Z and '#' otherwise, whereas the
            // Android provider derives all three from locale rules, with sort_key_alt putting the
            // family name first.
            db.execSQL("CREATE VIEW view_contacts AS SELECT *, display_name AS sort_key,"
                    + " display_name AS sort_key_alt, CASE WHEN upper(substr(display_name, 1, 1))"
                    + " BETWEEN 'A' AND 'Z' THEN upper(substr(display_name, 1, 1)) ELSE '#' END"
                    + " AS phonebook_label FROM contacts");
            db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " contacts.display_name AS display_name, contacts.starred AS starred,"
                    + " contacts.photo_id AS photo_id FROM data JOIN raw_contacts"
                    + " ON data.raw_contact_id = raw_contacts._id"
                    + " LEFT JOIN contacts ON raw_contacts.contact_id = contacts._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new Store(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the Android contacts provider answers each URI kind with its own
        // MIME type.
        return null;
    }

    private static String and(String selection, String clause) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    private static String[] plus(String[] args, String... more) {
        int n = args == null ? 0 : args.length;
        String[] all = new String[more.length + n];
        System.arraycopy(more, 0, all, 0, more.length);
        if (n > 0) {
            System.arraycopy(args, 0, all, more.length, n);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        String table;
        switch (matcher.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACT:
                table = "view_contacts";
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
                break;
            case CONTACT_DATA:
                table = "view_data";
                selection = and(selection, "contact_id=?");
                selectionArgs = plus(selectionArgs, uri.getPathSegments().get(1));
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case RAW_CONTACT:
                table = "raw_contacts";
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                break;
            case DATA:
                table = "view_data";
                break;
            case PHONES:
                table = "view_data";
                selection = and(selection, "mimetype=?");
                selectionArgs = plus(selectionArgs, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                break;
            case DATA_ROW:
                table = "view_data";
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                break;
            case PHONE_LOOKUP: {
                boolean sip = "true".equals(uri.getQueryParameter("sip"));
                // A row matches only when data1 equals the last path segment character for
                // character, while the Android provider compares normalized phone numbers, so a
                // lookup of "+1 555-0100" here misses a row stored as "5550100".
                String sql = "SELECT contact_id AS _id, contact_id, display_name, starred, photo_id,"
                        + " data1 AS number, data2 AS type, data3 AS label FROM view_data"
                        + " WHERE mimetype=? AND data1=?";
                Cursor c = db.rawQuery(sql, new String[]{sip ? CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                        : CommonDataKinds.Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()});
                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;
            }
            case STATUS_UPDATES:
                table = "status_updates";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (matcher.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.putNull("display_name");
                id = db.insert("contacts", null, contact);
                ContentValues raw = new ContentValues(values);
                raw.put("_id", id);
                raw.put("contact_id", id);
                db.insert("raw_contacts", null, raw);
                contact.clear();
                contact.put("name_raw_contact_id", id);
                db.update("contacts", contact, "_id=?", new String[]{String.valueOf(id)});
                break;
            }
            case DATA:
                id = db.insert("data", null, withDisplayName(values));
                touchRawContacts(db, "_id=?", new String[]{String.valueOf(id)});
                break;
            case STATUS_UPDATES:
                id = db.replace("status_updates", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyAll(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (matcher.match(uri)) {
            case CONTACT:
                count = db.update("contacts", values, and(selection, "_id=?"),
                        plus(selectionArgs, uri.getPathSegments().get(1)));
                if (count > 0) {
                    // A contact and its raw contact share the id here.
                    bumpVersion(db, uri.getPathSegments().get(1));
                }
                break;
            case DATA_ROW:
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                // fall through: the row's id narrows the data selection
            case DATA:
                count = db.update("data", values, selection, selectionArgs);
                if (!values.containsKey("data1")) {
                    renameFromParts(db, selection, selectionArgs);
                }
                touchRawContacts(db, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyAll(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        switch (matcher.match(uri)) {
            case CONTACT:
            // The rows are removed outright here, whereas the Android provider, for a caller that
            // is not a sync adapter, only marks the raw contacts as deleted and leaves their
            // removal to sync.
            case RAW_CONTACT: {
                // A contact and its raw contact share the id here.
                String[] id = {uri.getPathSegments().get(1)};
                db.delete("status_updates", "presence_data_id IN (SELECT _id FROM data WHERE raw_contact_id=?)", id);
                db.delete("data", "raw_contact_id=?", id);
                db.delete("raw_contacts", "_id=?", id);
                count = db.delete("contacts", "_id=?", id);
                break;
            }
            case DATA_ROW:
                selection = and(selection, "_id=?");
                selectionArgs = plus(selectionArgs, uri.getLastPathSegment());
                // fall through
            case DATA: {
                List<String> raws = rawContactIds(db, selection, selectionArgs);
                count = db.delete("data", selection, selectionArgs);
                for (String raw : raws) {
                    bumpVersion(db, raw);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyAll(uri);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A structured name without a display name (DATA1) gets one from its parts, as the phone
     * store does.
     */
    private static ContentValues withDisplayName(ContentValues values) {
        if (!CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))
                || !TextUtils.isEmpty(values.getAsString("data1"))) {
            return values;
        }
        values = new ContentValues(values);
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{"data4", "data2", "data5", "data3", "data6"}) {
            String text = values.getAsString(part);
            if (!TextUtils.isEmpty(text)) {
                name.append(name.length() > 0 ? " " : "").append(text);
            }
        }
        if (name.length() > 0) {
            values.put("data1", name.toString());
        }
        return values;
    }

    /**
     * Structured names edited by parts get their display name (DATA1) made again from them.
     */
    private static void renameFromParts(SQLiteDatabase db, String selection, String[] args) {
        Cursor c = db.query("data", new String[]{"_id", "mimetype", "data2", "data3", "data4",
                "data5", "data6"}, selection, args, null, null, null);
        while (c.moveToNext()) {
            ContentValues parts = new ContentValues();
            parts.put("mimetype", c.getString(1));
            for (int i = 2; i <= 6; i++) {
                parts.put("data" + i, c.getString(i));
            }
            parts = withDisplayName(parts);
            if (parts.containsKey("data1")) {
                ContentValues name = new ContentValues();
                name.put("data1", parts.getAsString("data1"));
                db.update("data", name, "_id=?", new String[]{c.getString(0)});
            }
        }
        c.close();
    }

    /**
     * After data rows change: their raw contacts' version goes up and their contacts' display
     * names follow the structured names.
     */
    private static void touchRawContacts(SQLiteDatabase db, String selection, String[] args) {
        for (String raw : rawContactIds(db, selection, args)) {
            bumpVersion(db, raw);
        }
    }

    /** The raw contacts that own the data rows selected. */
    private static List<String> rawContactIds(SQLiteDatabase db, String selection, String[] args) {
        List<String> raws = new ArrayList<>();
        Cursor c = db.query("data", new String[]{"DISTINCT raw_contact_id"}, selection, args,
                null, null, null);
        while (c.moveToNext()) {
            raws.add(c.getString(0));
        }
        c.close();
        return raws;
    }

    private static void bumpVersion(SQLiteDatabase db, String rawId) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id=?", new Object[]{rawId});
        // The contact's display name here comes only from its first structured-name row and
        // becomes null when there is none, while the Android provider falls back to a nickname,
        // organization, phone number or email address.
        db.execSQL("UPDATE contacts SET display_name = (SELECT data1 FROM data WHERE raw_contact_id=?"
                + " AND mimetype=? ORDER BY _id LIMIT 1) WHERE _id = (SELECT contact_id FROM"
                + " raw_contacts WHERE _id=?)", new Object[]{rawId,
                CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, rawId});
    }

    private void notifyAll(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        for (Uri u : new Uri[]{ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI,
                ContactsContract.StatusUpdates.CONTENT_URI}) {
            if (!u.equals(uri)) {
                getContext().getContentResolver().notifyChange(u, null);
            }
        }
    }
}
