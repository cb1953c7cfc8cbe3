/*
 * Resolves a remote SIP address to the _id of its row in the remote table through the content
 * resolver. It queries first and inserts only when no row matches, so repeated calls with the same
 * address return the same id.
 */
package com.ellazo.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ellazo.manager.CursorHelper;

/**
 * Finds the remote party row (table remote) of a SIP address, creating it when there is none.
 * Calls and sessions refer to that row by its id.
 */
public class CallLogDao {

    private static long findOrInsert(ContentResolver resolver, String selection, String[] args,
                                     ContentValues values) {
        // Sorted by _id ascending, so when several rows match the oldest one wins.
        Cursor cursor = CursorHelper.query(resolver, DatabaseContract.ContactsTable.CONTENT_URI,
                new String[]{"_id"}, selection, args, "_id ASC");
        long id = -1;
        if (CursorHelper.moveToFirst(cursor)) {
            id = cursor.getLong(0);
        }
        CursorHelper.close(cursor);
        // id stays -1 only when the query found no row; the new row's id then comes from the last
        // path segment of the URI the insert returns.
        if (id < 0) {
            Uri row = resolver.insert(DatabaseContract.ContactsTable.CONTENT_URI, values);
            id = ContentUris.parseId(row);
        }
        return id;
    }

    /**
     * The remote row of this address, created with the given display name if missing.
     */
    public static long queryRemoteId(ContentResolver resolver, String uri, String name) {
        ContentValues values = new ContentValues();
        values.put("remote_uri", uri);
        values.put("remote_display_name", name);
        // Matches on the address alone, so a row already linked to any contact id is reused and
        // keeps its own display name.
        return findOrInsert(resolver, "remote_uri=?", new String[]{uri}, values);
    }

    /**
     * The remote row of this address linked to the phone contact contactId, created if missing.
     */
    public static long queryRemoteIdWithContact(ContentResolver resolver, String uri, String name,
                                                int contactId) {
        ContentValues values = new ContentValues();
        values.put("remote_uri", uri);
        values.put("remote_display_name", name);
        values.put("rcontact_id", contactId);
        return findOrInsert(resolver, "remote_uri=? AND rcontact_id=?",
                new String[]{uri, String.valueOf(contactId)}, values);
    }
}
