/*
 * Holds the joined cursor together with the two source cursors it was built from, so the loader
 * can close the sources; join is null when either source is null.
 */
package com.ellazo.database;

import android.database.Cursor;

public class QueryResult {
    private Cursor left;
    private Cursor right;
    private JoinCursor join;


    public QueryResult(JoinCursor join, Cursor left, Cursor right){
        this.join = join;
        this.left = left;
        this.right = right;
    }

    public Cursor getLeft() {
        return left;
    }

    public Cursor getRight() {
        return right;
    }

    public JoinCursor getJoin() {
        return join;
    }
}
