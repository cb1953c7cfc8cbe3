/*
 * Orders two cursor rows for JoinCursor by comparing their join columns as longs, pair by pair.
 */
package com.ellazo.database;

import android.database.Cursor;

/**
 * Joins contact rows on numeric ids (such as StatusUpdates.DATA_ID against Data._ID), column by
 * column.
 */
public class ContactRowMapper implements JoinCursor.JoinOptions {

    @Override
    public int compare(Cursor left, int[] leftColumns, Cursor right, int[] rightColumns) {
        for (int i = 0; i < leftColumns.length; i++) {
            int result = Long.compare(left.getLong(leftColumns[i]), right.getLong(rightColumns[i]));
            // The first differing column decides; ids 9 and 10 compare as 9 < 10, not as text.
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
