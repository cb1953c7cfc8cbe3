/*
 * Builds the content URIs of the app's own contacts provider: data rows, phone rows under data,
 * and raw contacts, all under one authority.
 */
package com.ellazo.androidcontacts;

import android.net.Uri;

/**
 * Uris of the app's own contacts store, laid out like the system's ContactsContract.
 */
public class ContactsUris {
    private static final String AUTHORITY = "com.portsip.telecomniue.contacts";
    private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    /** Every data row of every contact. */
    public static class DataUris {
        public static final Uri uri = Uri.withAppendedPath(BASE, "data");
    }

    /** The phone number data rows. */
    public static class PhoneUris {
        /**
         * Nested under data, so the path is data/phones under the base authority.
         */
        public static final Uri uri = Uri.withAppendedPath(DataUris.uri, "phones");
    }

    /** The raw contacts. */
    public static class RawContactUris {
        public static final Uri uri = Uri.withAppendedPath(BASE, "raw_contacts");
    }
}
