/*
 * Maps provider URIs to integer codes through one shared UriMatcher, filled once in the static
 * block.
 */
package com.ellazo.database;

import android.content.UriMatcher;

/**
 * Match codes of EllazoProvider's URIs: an odd code is a whole table or view, the code one below
 * it a single row (path <name>/#).
 */
public class EllazoUris {
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        add("account", 13363);
        add("version", 13369);
        add("subscribe", 13383);
        add("callrule", 13379);
        add("records", 13381);
        add("remote", 13371);
        add("newhistory", 13365);
        add("message", 13367);
        add("session", 13373);
        add("view_session", 13375);
        add("view_history", 13377);
    }

    private static void add(String path, int code) {
        matcher.addURI(DatabaseContract.AUTHORITY, path, code);
        // For example, account gives 13363 for account and 13362 for account/5; '#' matches digits
        // only, and unknown paths give NO_MATCH.
        matcher.addURI(DatabaseContract.AUTHORITY, path + "/#", code - 1);
    }

    /**
     * Returns the same matcher every time; it is only filled in the static block.
     */
    public static UriMatcher getMatcher() {
        return matcher;
    }
}
