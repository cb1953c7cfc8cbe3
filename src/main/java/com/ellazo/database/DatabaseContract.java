/*
 * Creates the app's SQLite schema through SQLiteOpenHelper and names the content URIs of the
 * tables and views a provider serves. The helper opens or creates the database file on the first
 * getWritableDb or getReadableDb call, running onCreate once on a new file. Triggers keep messages
 * and session times in step with sessions, and two views join sessions and call history with their
 * remote party rows. Rows in session and newhistory point at remote through remote_id and
 * remoteid.
 */
package com.ellazo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's database (tables and views EllazoProvider serves) and the URIs of its provider. Each
 * nested class names one table or view; its CONTENT_URI is the directory, CONTENT_URI/# one row.
 */
public class DatabaseContract extends SQLiteOpenHelper {
    /**
     * EllazoUris registers its paths under this authority, so changing it changes every
     * CONTENT_URI and every match.
     */
    public static final String AUTHORITY = "com.portsip.telecomniue.data";
    static final String DATABASE_NAME = "ellazo.db";
    static final int DATABASE_VERSION = 1;

    /**
     * Builds AUTHORITY, a slash and path into a content URI; every nested CONTENT_URI comes from
     * here.
     */
    static Uri uriOf(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    public static class AccountUris {
        public static final Uri CONTENT_URI = uriOf("account");
    }

    public static class SubscribeTable {
        public static final Uri CONTENT_URI = uriOf("subscribe");
    }

    public static class RuleContract {
        public static final Uri CONTENT_URI = uriOf("callrule");
    }

    public static class RecordsTable {
        public static final Uri CONTENT_URI = uriOf("records");
    }

    public static class ContactsTable {
        public static final Uri CONTENT_URI = uriOf("remote");
    }

    public static class CallsTable {
        public static final Uri CONTENT_URI = uriOf("newhistory");
    }

    public static class MessageContract {
        public static final Uri CONTENT_URI = uriOf("message");
    }

    /**
     * Points at the session table, the same path SessionContract uses.
     */
    public static class ContactsUri {
        public static final Uri CONTENT_URI = uriOf("session");
    }

    public static class SessionContract {
        public static final Uri CONTENT_URI = uriOf("session");
    }

    public static class ConversationContract {
        public static final Uri CONTENT_URI = uriOf("view_session");
    }

    public static class CallLogUri {
        public static final Uri CONTENT_URI = uriOf("view_history");
    }

    /**
     * Only names the database; the helper opens or creates the file lazily on first access.
     */
    public DatabaseContract(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Opens or creates the database on first use, so the first call may run onCreate.
     */
    public SQLiteDatabase getWritableDb() {
        return getWritableDatabase();
    }

    public SQLiteDatabase getReadableDb() {
        return getReadableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column defaults match Account's own: port 5060, stun port 3478, flags 0.
        db.execSQL("CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT,"
                + " password TEXT, displayname TEXT, server TEXT, port INTEGER DEFAULT 5060,"
                + " domain TEXT, transport INTEGER DEFAULT 0, proxyserver TEXT, proxyauthname TEXT,"
                + " stunserver TEXT, stunport INTEGER DEFAULT 3478, enablestun INTEGER DEFAULT 0,"
                + " namespace TEXT, countrycode TEXT, isdefault INTEGER DEFAULT 0,"
                + " distrubmode INTEGER DEFAULT 0, voicemail TEXT, fowardmode INTEGER DEFAULT 0,"
                + " fowardto TEXT, fowardtime INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE version (_id INTEGER PRIMARY KEY AUTOINCREMENT, version INTEGER)");
        db.execSQL("CREATE TABLE subscribe (_id INTEGER PRIMARY KEY AUTOINCREMENT, subdisname TEXT,"
                + " subremote TEXT, subdesc TEXT, subaction INTEGER DEFAULT 0, subtime INTEGER,"
                + " subseen INTEGER DEFAULT 0)");
        // accountid ties a dialing rule to an account row; ruleenable and rulepriority default to
        // 1 and 0.
        db.execSQL("CREATE TABLE callrule (_id INTEGER PRIMARY KEY AUTOINCREMENT, accountid INTEGER,"
                + " rulename TEXT, rulematcher TEXT, addprefix TEXT, delprefix TEXT,"
                + " ruleenable INTEGER DEFAULT 1, rulepriority INTEGER DEFAULT 0)");
        // sessionid holds the engine's call id, as Call.closed writes it, and filename holds the
        // recording path.
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, sessionid INTEGER,"
                + " filename TEXT)");
        // One row per remote party; rcontact_id defaults to 0 for rows inserted without it, as
        // queryRemoteId does.
        db.execSQL("CREATE TABLE remote (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_uri TEXT,"
                + " remote_display_name TEXT, rcontact_id INTEGER DEFAULT 0,"
                + " rcontact_type INTEGER DEFAULT 0)");
        // remoteid holds the remote row's _id; view_history joins on it.
        db.execSQL("CREATE TABLE newhistory (_id INTEGER PRIMARY KEY AUTOINCREMENT, callid INTEGER,"
                + " starttime INTEGER, endTime INTEGER, incalltime INTEGER, connected INTEGER,"
                + " seen INTEGER DEFAULT 0, hasrecords INTEGER DEFAULT 0, callout INTEGER,"
                + " _group INTEGER, mediatype INTEGER, displayname TEXT, remoteid INTEGER,"
                + " localparty TEXT)");
        // session_id links each message to its session row; deleting the session deletes these
        // through the trigger below.
        db.execSQL("CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, messgeid INTEGER,"
                + " session_id INTEGER, messagetime INTEGER, Displayname TEXT, seen INTEGER DEFAULT 0,"
                + " mStatus INTEGER, content BLOB, sendout INTEGER, mime TEXT, description TEXT)");
        // remote_id links to remote; last_time_connect is kept by the message_insert trigger.
        db.execSQL("CREATE TABLE session (_id INTEGER PRIMARY KEY AUTOINCREMENT, local_uri TEXT,"
                + " remote_id INTEGER, status TEXT, last_time_connect INTEGER)");
        // A session's messages go with it.
        db.execSQL("CREATE TRIGGER session_delete AFTER DELETE ON session BEGIN"
                + " DELETE FROM message WHERE session_id=old._id; END");
        // A session's last contact is the time of its newest message.
        db.execSQL("CREATE TRIGGER message_insert AFTER INSERT ON message BEGIN"
                + " UPDATE session SET last_time_connect=new.messagetime WHERE _id=new.session_id; END");
        // message.seen holds 0 for a seen message and 1 for an unseen one.
        db.execSQL("CREATE VIEW view_session AS SELECT session._id AS _id, session.local_uri AS local_uri,"
                + " session.status AS status, session.last_time_connect AS last_time_connect,"
                + " session.remote_id AS remote_id, remote.remote_uri AS remote_uri,"
                + " remote.remote_display_name AS remote_display_name,"
                + " remote.rcontact_id AS rcontact_id,"
                + " (SELECT COUNT(*) FROM message WHERE message.session_id=session._id"
                + " AND message.seen>0) AS unread_count,"
                + " (SELECT description FROM message WHERE message.session_id=session._id"
                + " ORDER BY messagetime DESC, _id DESC LIMIT 1) AS last_message"
                + " FROM session LEFT JOIN remote ON session.remote_id=remote._id");
        // LEFT JOIN keeps call rows whose remoteid matches no remote row; their remote columns
        // read as null.
        db.execSQL("CREATE VIEW view_history AS SELECT newhistory.*, remote.remote_uri AS remote_uri,"
                + " remote.remote_display_name AS remote_display_name,"
                + " remote.rcontact_id AS rcontact_id, remote.rcontact_type AS rcontact_type"
                + " FROM newhistory LEFT JOIN remote ON newhistory.remoteid=remote._id");
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION rises above a stored file's version,
     * so at 1 it does not run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
