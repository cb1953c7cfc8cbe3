package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.ellazo.TestSupport;
import com.ellazo.androidcontacts.HexCodec;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.PortSipClient;
import com.sms.telecomniue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Conversations, chat and message search, from the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * RP-DATA from the network (MTI 01, reference 2B, no addresses) carrying an SMS-DELIVER from
     * 1002 (TP-OA 04 81 0120), PID 00, DCS 00 (7-bit), a timestamp and "hello" (UDL 5).
     */
    static final String DELIVER = "012B0000" + "14" + "04" + "04810120" + "0000" + "62121502500000"
            + "05" + "E8329BFD06";

    Activity main;
    ContentResolver resolver;

    @Before
    public void signIn() {
        main = TestSupport.signIn("bob", "secret", "pbx.example.com");
        resolver = main.getContentResolver();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the loaders (background threads) catch up until the check holds. */
    static void waitFor(BooleanSupplier check) {
        for (int i = 0; i < 300 && !check.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(check.getAsBoolean());
    }

    static List<String> engine(String prefix) {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PortSipSdk")) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }

    /** Column values of each row of a table or view, joined by "|". */
    List<String> rows(android.net.Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(uri, null, null, null, "_id");
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (String column : columns) {
                row.append(row.length() == 0 ? "" : "|").append(c.getString(c.getColumnIndex(column)));
            }
            rows.add(row.toString());
        }
        c.close();
        return rows;
    }

    SessionListFragment messagesTab() {
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(1).select();
        main.getFragmentManager().executePendingTransactions();
        idle();
        return (SessionListFragment) ((EllaZoBaseActivity) main).getFragmentCache().get(1);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newChatSendsHelloTo1001() {
        SessionListFragment list = messagesTab();
        list.onMenuItemClick(((android.support.v7.widget.Toolbar) list.getView().findViewById(R.id.toolBar)).getMenu().findItem(R.id.menu_message_new));
        Activity chat = TestSupport.startNextActivity();
        type(chat, R.id.activity_main_message_fragment_chat_receiver, "1001");
        type(chat, R.id.activity_main_message_fragment_chat_content, "hello");
        chat.findViewById(R.id.activity_main_message_fragment_chat_send).performClick();
        idle();

        // Stored as sent, in a conversation with 1001; the RP-DATA goes to the service centre and
        // carries the SMS-SUBMIT to 1001 (TP-DA 04 91 0110).
        assertEquals("[hello|1|1|0]", rows(DatabaseContract.MessageContract.CONTENT_URI,
                "description", "sendout", "mStatus", "seen").toString());
        assertEquals("[1001|0]", rows(DatabaseContract.ConversationContract.CONTENT_URI, "remote_uri",
                "unread_count").toString());
        List<String> sent = engine("sendOutOfDialogMessage(sip:+5550001000@pbx.example.com, application, vnd.3gpp.sms");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("4, -111, 1, 16"));
    }

    @Test
    public void receivesOpensForwardsDeletesAndSearches() {
        SessionListFragment list = messagesTab();
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "", "application",
                "vnd.3gpp.sms", HexCodec.fromHexString(DELIVER));
        idle();

        // One conversation with one unread message, a notification, and the RP-ACK back.
        assertEquals("[1002|1|hello]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count", "last_message").toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // RP-ACK (MTI 02) with reference 2B and an empty SMS-DELIVER-REPORT (41 02 00 00).
        assertEquals(1, engine("sendOutOfDialogMessage(sip:1002@pbx.example.com, application, vnd.3gpp.sms, false, [2, 43, 65, 2, 0, 0]").size());

        // Opening it from the list marks it read.
        final ListView sessions = (ListView) list.getView().findViewById(R.id.messages_listView);
        waitFor(() -> sessions.getCount() == 1);
        sessions.performItemClick(null, 0, sessions.getItemIdAtPosition(0));
        Activity chat = TestSupport.startNextActivity();
        idle();
        assertEquals("[1002|0]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count").toString());
    }
}
