package com.ellazo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.Conversation;
import com.ellazo.manager.Message;
import com.ellazo.util.PrefixRule;
import com.ellazo.util.ServiceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's provider (declared in the manifest) as the screens use it through a resolver. */
@RunWith(RobolectricTestRunner.class)
public class EllazoProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void callComesBackThroughHistoryWithItsRemote() {
        long remoteId = CallLogDao.queryRemoteId(resolver, "sip:101@example.com", "Bob");
        assertEquals(remoteId, CallLogDao.queryRemoteId(resolver, "sip:101@example.com", "Other"));
        CallRecord call = new CallRecord(7, "sip:101@example.com", (int) remoteId, "Bob", ServiceType.Audio, true);
        call.setStartTime(1000L);
        call.setSeen(true);
        call.setLocalParty("alice");
        resolver.insert(DatabaseContract.CallsTable.CONTENT_URI, call.toContentValues());

        Cursor cursor = resolver.query(DatabaseContract.CallLogUri.CONTENT_URI, null, "localparty=?",
                new String[]{"alice"}, null);
        assertTrue(cursor.moveToFirst());
        CallRecord back = CallRecord.fromCursor(context, cursor);
        assertEquals("sip:101@example.com", back.getRemoteUri());
        assertEquals("Bob", cursor.getString(cursor.getColumnIndex("remote_display_name")));
        assertEquals(1000L, back.getStartTime());
        assertFalse(back.isUnseen());
        cursor.close();
    }

    @Test
    public void conversationCountsUnreadShowsLastMessageAndDeletesWithItsMessages() {
        long remoteId = CallLogDao.queryRemoteId(resolver, "sip:102@example.com", "Carol");
        ContentValues session = new ContentValues();
        session.put("local_uri", "sip:alice@example.com");
        session.put("remote_id", remoteId);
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
        assertEquals(2, conversation.getUnreadCount());
        assertEquals("are you there", conversation.getLastMessage());
        assertEquals("sip:102@example.com", conversation.getRemoteUri());
        assertTrue(conversation.getLastConnectTime() > 0);

        resolver.delete(DatabaseContract.ContactsUri.CONTENT_URI, "_id=?", new String[]{sessionId + ""});
        cursor = resolver.query(DatabaseContract.MessageContract.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void ruleAccountAndSubscriptionRoundTrip() {
        ContentValues rule = new ContentValues();
        rule.put("accountid", 3);
        rule.put("rulename", "intl");
        rule.put("rulematcher", "00");
        rule.put("addprefix", "+");
        rule.put("delprefix", "00");
        rule.put("ruleenable", 1);
        resolver.insert(DatabaseContract.RuleContract.CONTENT_URI, rule);
        Cursor cursor = resolver.query(DatabaseContract.RuleContract.CONTENT_URI, null, "accountid=?",
                new String[]{"3"}, "rulepriority DESC");
        assertTrue(cursor.moveToFirst());
        PrefixRule prefixRule = PrefixRule.fromCursor(cursor);
        cursor.close();
        assertEquals("intl", prefixRule.getRuleName());
        assertEquals("+", prefixRule.getAddPrefix());

        Account account = new Account("alice", "secret", "pbx.example.com", 5080, "example.com");
        account.setForwardTo("200");
        ContentValues values = account.toContentValues();
        values.put("isdefault", 1);
        resolver.insert(DatabaseContract.AccountUris.CONTENT_URI, values);
        Account stored = AccountManager.getDefaultAccount(context);
        assertEquals("sip:alice@example.com", stored.getLocalUri());
        assertEquals(5080, stored.getPort());
        assertEquals("200", stored.getForwardTo());

        ContentValues request = new ContentValues();
        request.put("subremote", "sip:103@example.com");
        request.put("subdisname", "Dan");
        Uri row = resolver.insert(DatabaseContract.SubscribeTable.CONTENT_URI, request);
        ContentValues accepted = new ContentValues();
        accepted.put("subaction", 1);
        assertEquals(1, resolver.update(row, accepted, null, null));
        cursor = resolver.query(DatabaseContract.SubscribeTable.CONTENT_URI, null, "subaction=? AND subseen=?",
                new String[]{"1", "0"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Dan", cursor.getString(cursor.getColumnIndex("subdisname")));
        cursor.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriIsRefused() {
        resolver.query(Uri.parse("content://" + DatabaseContract.AUTHORITY + "/nothing"), null, null, null, null);
    }
}
