/*
 * Serves the app's SQLite tables and views through a content provider. Each of query, insert,
 * update and delete matches the URI against EllazoUris' matcher, picks a table, and for row codes
 * narrows the selection to the numeric id taken from the path. Writes use the writable handle of
 * the DatabaseContract helper built in onCreate and reads use its readable handle, so onCreate
 * must run before any other call. After a write that changes at least one row, every URI collected
 * for that match is notified, which reaches cursors that query registered on dependent URIs such
 * as the call log or conversation list.
 */
package com.ellazo.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Content provider that maps EllazoUris match codes to tables. Each write notifies the URI itself
 * plus any other URIs whose content depends on the changed table.
 */
public class EllazoProvider extends ContentProvider {
    /**
     * Set once in onCreate and shared by all four operations; it is null until the framework calls
     * onCreate.
     */
    DatabaseContract helper;

    /**
     * Deletes rows in the matched table and returns the count from SQLiteDatabase.delete;
     * notifications go out only when that count is positive, so a delete that matches nothing
     * leaves observers untouched. Unknown codes throw IllegalArgumentException before the database
     * is touched.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        UriMatcher matcher = EllazoUris.getMatcher();

        SQLiteDatabase db = helper.getWritableDb();
        // The request URI is always notified; some cases below append URIs of other content built
        // from the changed table.
        List<Uri> changeUri = new ArrayList<>();
        changeUri.add(uri);

        String table;

        // match codes: even = single row by id, odd = whole table
        switch (matcher.match(uri)) {
            case 13363:
                table = "account";
                break;
            case 13362:

                // A row URI ending in /42 turns the selection into "_id=42", or into "_id=42 AND
                // (x=? OR y=?)" when the caller passed "x=? OR y=?"; the parentheses keep the
                // caller's OR from widening the match past that id.
                String id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "account";
                break;


            case 13369:
                table = "version";
                break;
            case 13368:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "version";

                break;

            case 13383:
                table = "subscribe";
                break;
            case 13382:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "subscribe";

                break;

            case 13379:
                table = "callrule";
                break;
            case 13378:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "callrule";

                break;

            case 13381:
                table = "records";
                break;
            case 13380:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "records";

                break;
            case 13371:
                table = "remote";
                // Deleting remote rows also notifies the CallLogUri and ConversationContract URIs,
                // so cursors opened on them are told to requery.
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13370:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "remote";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13365:
                table = "newhistory";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                break;
            case 13364:
                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "newhistory";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                break;
            // This row case has no break: after narrowing the selection it falls through to the
            // whole-table case, so both share the table name and the ContactsUri and
            // ConversationContract notifications.
            case 13366:
                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            case 13367:
                table = "message";
                changeUri.add(DatabaseContract.ContactsUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            // Same fall-through as the message pair; session deletes also notify the
            // MessageContract and ConversationContract URIs.
            case 13372:
                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
            case 13373:
                table = "session";
                changeUri.add(DatabaseContract.MessageContract.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            default:
                throw new IllegalArgumentException("Invalidate URI " + uri);
        }
        // The id is spliced in as a literal rather than a ?, so the caller's selectionArgs still
        // line up with the placeholders of the caller's own clause.
        int effected = db.delete(table, selection, selectionArgs);
        if (effected > 0)
            for (Uri u : changeUri)
                getContext().getContentResolver().notifyChange(u, null);
        return effected;
    }

    /**
     * Returns null for every URI, so callers get no MIME type from this provider.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String rowId(Uri uri) {
        return String.valueOf(Long.parseLong(uri.getPathSegments().get(1)));
    }

    /**
     * Accepts only whole-table codes; a row URI or a view code falls to default and throws.
     * SQLiteDatabase.insert returns -1 on failure, so any result not above 0 throws SQLException
     * with nothing notified. On success the new row URI (e.g. .../message plus id 17 gives
     * .../message/17) is notified along with the table-level URIs and returned.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        UriMatcher matcher = EllazoUris.getMatcher();
        String table;
        List<Uri> notifyUris = new ArrayList<>();
        switch (matcher.match(uri)) {
            case 13363:
                table = "account";
                notifyUris.add(uri);
                break;
            case 13369:
                table = "version";
                notifyUris.add(uri);
                break;
            case 13383:
                table = "subscribe";
                notifyUris.add(uri);
                break;
            case 13379:
                table = "callrule";
                notifyUris.add(uri);
                break;
            case 13381:
                table = "records";
                notifyUris.add(uri);
                break;
            case 13371:
                table = "remote";
                notifyUris.add(uri);
                notifyUris.add(DatabaseContract.CallLogUri.CONTENT_URI);
                notifyUris.add(DatabaseContract.ConversationContract.CONTENT_URI);

                break;
            case 13365:
                table = "newhistory";
                notifyUris.add(uri);
                notifyUris.add(DatabaseContract.CallLogUri.CONTENT_URI);
                break;
            case 13367:
                table = "message";
                notifyUris.add(uri);
                notifyUris.add(DatabaseContract.ContactsUri.CONTENT_URI);
                notifyUris.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            // Unlike delete and update, inserting a session notifies only the request URI and the
            // new row URI.
            case 13373:
                table = "session";
                notifyUris.add(uri);
                break;
            default:
                throw new IllegalArgumentException("Invalidate URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDb();
        long rowID = db.insert(table, null, values);
        if (rowID > 0) {
            Uri ret = ContentUris.withAppendedId(uri, rowID);
            notifyUris.add(ret);
            for (Uri u : notifyUris) {
                getContext().getContentResolver().notifyChange(u, null);
            }
            return ret;
        } else
            throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * The helper is built here because getContext() returns a usable context only once the
     * provider is attached; returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        helper = new DatabaseContract(getContext());
        return true;
    }

    /**
     * Builds the read with SQLiteQueryBuilder: the matched table or view is set, row codes add
     * "_id=<id>" via appendWhere, which the builder ANDs with the caller's selection, and some
     * whole-table codes supply a default sort when the caller gave none. Unlike the write methods,
     * this switch also covers the view_session and view_history views.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id;
        String groupby = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        UriMatcher matcher = EllazoUris.getMatcher();
        switch (matcher.match(uri)) {
            case 13363:
                builder.setTables("account");
                // An empty sort string adds no ORDER BY clause, so account rows come back in no
                // guaranteed order.
                if (TextUtils.isEmpty(sortOrder)) {
                    sortOrder = "";
                }
                break;
            case 13362:
                builder.setTables("account");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13369:
                builder.setTables("version");
                break;
            case 13368:
                builder.setTables("version");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13383:
                builder.setTables("subscribe");
                break;
            case 13382:
                builder.setTables("subscribe");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13379:
                builder.setTables("callrule");
                break;
            case 13378:
                builder.setTables("callrule");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13381:
                builder.setTables("records");
                break;
            case 13380:
                builder.setTables("records");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13371:
                builder.setTables("remote");
                break;
            case 13370:
                builder.setTables("remote");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13365:
                builder.setTables("newhistory");
                break;
            case 13364:
                builder.setTables("newhistory");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13367:
                builder.setTables("message");
                if (TextUtils.isEmpty(sortOrder)) {
                    // A caller passing no sort order gets messages oldest first, as ORDER BY
                    // messagetime ASC.
                    sortOrder = "messagetime ASC";
                }
                break;
            case 13366:
                builder.setTables("message");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13373:
                builder.setTables("session");
                if (TextUtils.isEmpty(sortOrder)) {
                    // Sessions default to the most recently connected first.
                    sortOrder = "last_time_connect DESC";
                }
                break;
            case 13372:
                builder.setTables("session");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13375:
                builder.setTables("view_session");
                break;
            case 13374:
                builder.setTables("view_session");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;
            case 13376:
                builder.setTables("view_history");
                id = rowId(uri);
                builder.appendWhere("_id=" + id);
                break;

            case 13377:
                // call log: history rows grouped
                builder.setTables("view_history");
                // GROUP BY _group collapses all history rows sharing a _group value into one
                // result row; with no HAVING clause every group is kept.
                groupby = "_group";
                break;

            default:
                break;
        }
        SQLiteDatabase db = helper.getReadableDb();

        Cursor ret = builder.query(
                db, projection, selection, selectionArgs,
                groupby, null, sortOrder
        );
        // Registering the cursor on the request URI lets the notifyChange calls made by the write
        // methods reach it; e.g. a message insert notifies the ConversationContract URI, so a
        // cursor opened on that URI is told to requery.
        ret.setNotificationUri(getContext().getContentResolver(), uri);

        return ret;
    }

    /**
     * Follows delete: same table mapping and id narrowing, but the message and session row cases
     * each break on their own instead of falling through, and session updates notify only the
     * request URI. Returns the row count from SQLiteDatabase.update, notifying only when it is
     * positive.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        UriMatcher matcher = EllazoUris.getMatcher();
        String table;
        String id;
        List<Uri> changeUri = new ArrayList<>();
        changeUri.add(uri);


        switch (matcher.match(uri)) {
            case 13363:
                table = "account";
                break;
            case 13362:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "account";
                break;


            case 13369:
                table = "version";
                break;
            case 13368:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "version";

                break;

            case 13383:
                table = "subscribe";
                break;
            case 13382:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "subscribe";

                break;

            case 13379:
                table = "callrule";
                break;
            case 13378:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "callrule";

                break;

            case 13381:
                table = "records";
                break;
            case 13380:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "records";

                break;
            case 13371:
                table = "remote";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13370:

                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                table = "remote";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13365:
                table = "newhistory";
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                break;
            case 13364:
                id = rowId(uri);
                table = "newhistory";
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                changeUri.add(DatabaseContract.CallLogUri.CONTENT_URI);
                break;
            case 13367:
                table = "message";
                changeUri.add(DatabaseContract.ContactsUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13366:
                table = "message";
                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                changeUri.add(DatabaseContract.ContactsUri.CONTENT_URI);
                changeUri.add(DatabaseContract.ConversationContract.CONTENT_URI);
                break;
            case 13373:
                table = "session";
                break;
            case 13372:
                table = "session";
                id = rowId(uri);
                selection = "_id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                break;
            default:
                throw new IllegalArgumentException("Invalidate URI " + uri);
        }
        SQLiteDatabase db = helper.getWritableDb();
        int effected = db.update(table, values, selection, selectionArgs);
        if (effected > 0)
            for (Uri u : changeUri)
                getContext().getContentResolver().notifyChange(u, null);
        return effected;
    }
}
