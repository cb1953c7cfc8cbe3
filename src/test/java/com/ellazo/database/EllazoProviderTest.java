/*
 * Uses the app's content provider through the application's ContentResolver, as the screens do. A
 * call inserted into the calls table is read back through the call-log URI, which also returns the
 * remote's display name. JoinedCursorLoader is checked on two points: when its second query fails
 * it closes the first cursor, and a delivered result without cursors is replaced by a later one.
 * The conversation URI gives, for each session, its unread count, last message and remote URI. A
 * delete through the contacts URI, keyed by the session id, also removes that session's messages.
 */
package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.ellazo.TestSupport;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.Conversation;
import com.ellazo.manager.Message;
import com.ellazo.util.ServiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;

/** The app's provider (declared in the manifest) as the screens use it through a resolver. */
@RunWith(RobolectricTestRunner.class)
public class EllazoProviderTest {
    /**
     * Robolectric gives each test a new application, so rows written by one test are not visible
     * in the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void callComesBackThroughHistoryWithItsRemote() {
        // On an empty store, this yields an id for a URI that no row holds yet. The next call,
        // with the same URI and another display name, must return the same id, so remotes are
        // keyed by URI alone.
        long remoteId = CallLogDao.queryRemoteId(resolver, "sip:101@example.com", "Bob");
        assertEquals(remoteId, CallLogDao.queryRemoteId(resolver, "sip:101@example.com", "Other"));
        // The remote id is narrowed to int because CallRecord takes an int. The ids of a fresh
        // store are small.
        CallRecord call = new CallRecord(7, "sip:101@example.com", (int) remoteId, "Bob", ServiceType.Audio, true);
        call.setStartTime(1000L);
        call.setSeen(true);
        call.setLocalParty("alice");
        // The call is written to the calls table, but it is read back below through the call-log
        // URI with a localparty filter.
        resolver.insert(DatabaseContract.CallsTable.CONTENT_URI, call.toContentValues());

        Cursor cursor = resolver.query(DatabaseContract.CallLogUri.CONTENT_URI, null, "localparty=?",
                new String[]{"alice"}, null);
        assertTrue(cursor.moveToFirst());
        CallRecord back = CallRecord.fromCursor(context, cursor);
        assertEquals("sip:101@example.com", back.getRemoteUri());
        assertEquals("Bob", cursor.getString(cursor.getColumnIndex("remote_display_name")));
        assertEquals(1000L, back.getStartTime());
        // The seen flag set before the insert must survive the round trip, so isUnseen is false.
        assertFalse(back.isUnseen());
        cursor.close();
    }

    @Test
    public void joinedLoaderClosesTheCursorsNoResultOwns() {
        // A one-element array lets the anonymous cursor record that close was called.
        boolean[] leftClosed = {false};
        Uri left = Uri.parse("content://left.example/rows");
        // The shadow resolver returns this cursor for the left URI with no provider behind it.
        // Only close is overridden, to observe it.
        shadowOf(resolver).setCursor(left, new BaseCursor() {
            @Override
            public void close() {
                leftClosed[0] = true;
            }
        });
        // The right-hand query asks the calls table for a column it does not have, so it throws
        // SQLiteException.
        JoinedCursorLoader loader = new JoinedCursorLoader(context, left, null, null, null, null,
                DatabaseContract.CallsTable.CONTENT_URI, new String[]{"no_such_column"}, null, null, null, null, null, null);
        try {
            // loadInBackground runs on the test thread, so the exception reaches this try. By then
            // the left cursor must already be closed, or it would leak.
            loader.loadInBackground(); // the right query fails
            fail();
        } catch (SQLiteException expected) {
            assertTrue(leftClosed[0]);
        }

        // No provider answers: the result without cursors is then replaced by one with both.
        Uri none = Uri.parse("content://none.example/rows");
        loader = new JoinedCursorLoader(context, none, null, null, null, null, none, null, null, null, null, null, null, null);
        int[] delivered = {0};
        // Counts deliveries. startLoading runs one load, which the test waits for before it
        // delivers a result by hand.
        loader.registerListener(0, (from, data) -> delivered[0]++);
        loader.startLoading();
        TestSupport.waitFor(() -> delivered[0] == 1);
        // A second result, this one holding two cursors, must still reach the listener after the
        // first delivery, which held no cursors.
        loader.deliverResult(new QueryResult(null, new MatrixCursor(new String[]{"_id"}), new MatrixCursor(new String[]{"_id"})));
        assertEquals(2, delivered[0]);
    }

    @Test
    public void conversationCountsUnreadShowsLastMessageAndDeletesWithItsMessages() {
        long remoteId = CallLogDao.queryRemoteId(resolver, "sip:102@example.com", "Carol");
        ContentValues session = new ContentValues();
        session.put("local_uri", "sip:alice@example.com");
        session.put("remote_id", remoteId);
        // parseId reads the new session's row id from the URI the insert returns. The Message
        // constructor takes it as an int.
        int sessionId = (int) ContentUris.parseId(resolver.insert(DatabaseContract.SessionContract.CONTENT_URI, session));
        resolver.insert(DatabaseContract.MessageContract.CONTENT_URI,
                new Message(sessionId, "Carol", "hello", Message.MessageStatus.SUCCESS, false).toContentValues());
        resolver.insert(DatabaseContract.MessageContract.CONTENT_URI,
                new Message(sessionId, "Carol", "are you there", Message.MessageStatus.SUCCESS, false).toContentValues());

        Cursor cursor = resolver.query(DatabaseContract.ConversationContract.CONTENT_URI, null, "local_uri=?",
                new String[]{"sip:alice@example.com"}, "last_time_connect DESC");
        assertTrue(cursor.moveToFirst());
        Conversation conversation = Conversation.fromCursor(cursor);
        cursor.close();
        // Both messages were inserted the same way, and both count as unread.
        assertEquals(2, conversation.getUnreadCount());
        // The last message is the one inserted second.
        assertEquals("are you there", conversation.getLastMessage());
        assertEquals("sip:102@example.com", conversation.getRemoteUri());
        // No connect time was put in the session's values, yet it must be above zero after the
        // inserts.
        assertTrue(conversation.getLastConnectTime() > 0);

        // The session id goes in as a string selection argument; after the delete, no message row
        // of any session is left.
        resolver.delete(DatabaseContract.ContactsUri.CONTENT_URI, "_id=?", new String[]{sessionId + ""});
        cursor = resolver.query(DatabaseContract.MessageContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
