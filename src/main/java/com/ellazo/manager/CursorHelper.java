/*
 * Wraps cursor stepping and closing so callers can use a query result that may be null without
 * checking it first.
 */
package com.ellazo.manager;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Null-safe cursor steps: a null cursor (no provider for the URI) reads as empty.
 */
public class CursorHelper {

    public static Cursor query(ContentResolver resolver, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        // ContentResolver.query may return null; the other helpers here accept that.
        return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static boolean moveToFirst(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    public static boolean moveToNext(Cursor cursor) {
        return cursor != null && cursor.moveToNext();
    }

    public static void close(Cursor cursor) {
        // Skips a null or already closed cursor, so calling close twice does no harm.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
