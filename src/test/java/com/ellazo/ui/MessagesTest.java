/*
 * Robolectric tests drive the messages tab of the signed-in main screen and the chat, search and
 * presence-request screens it opens. Inbound traffic enters through PortSipClient's report methods
 * or the Firebase service callbacks. Each test then checks the rows of the content provider
 * tables, the notifications, and the engine calls matched by prefix through TestSupport.engine.
 * Each test starts from the activity that the @Before method signs into. Each test also reaches
 * its screens in a set order: first the tab or list, then a long press or menu, then the next
 * started activity, with idle() after each step so that loaders and writes can finish.
 */
package com.ellazo.ui;

import static com.ellazo.TestSupport.idle;
import static com.ellazo.TestSupport.waitFor;
import static com.ellazo.TestSupport.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellazo.PortApplication;
import com.ellazo.TestSupport;
import com.ellazo.androidcontacts.HexCodec;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.PortFirebaseMessagingService;
import com.ellazo.view.IconTipsMenu;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.PortSipService;
import com.google.firebase.messaging.RemoteMessage;
import com.sms.telecomniue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Conversations, chat, message search, pushes and presence requests, from the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * RP-DATA from the network (MTI 01, reference 2B, no addresses) carrying an SMS-DELIVER from
     * 1002 (TP-OA 04 81 0120), PID 00, DCS 00 (7-bit), a timestamp and "hello" (UDL 5).
     */
    static final String DELIVER = "012B0000" + "14" + "04" + "04810120" + "0000" + "62121502500000"
            + "05" + "E8329BFD06";

    /**
     * The signed-in main activity; tests read system services from it and start their other
     * screens from it.
     */
    Activity main;
    ContentResolver resolver;

    /**
     * Runs before every test, so each test starts signed in with an inline AsyncTask executor.
     */
    @Before
    public void signIn() {
        // Loaders run their background part inline, so one idle() delivers their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = TestSupport.signIn("bob", "secret", "pbx.example.com");
        resolver = main.getContentResolver();
    }

    /** Column values of each row of a table or view, joined by "|". */
    List<String> rows(android.net.Uri uri, String... columns) {
        // Each row joins its column values with "|", so a conversation read with "remote_uri" and
        // "unread_count" gives "1001|0", and the list prints as "[1001|0]".
        List<String> rows = new ArrayList<String>();
        // The null projection returns every column, and sorting by _id keeps rows in insertion
        // order, which the list comparisons depend on.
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

    /**
     * Tab 1 is the messages tab, and the fragment cache is read at the same index.
     * executePendingTransactions attaches the fragment synchronously, and idle() lets its loader
     * deliver before the fragment is used.
     */
    SessionListFragment messagesTab() {
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(1).select();
        main.getFragmentManager().executePendingTransactions();
        idle();
        return (SessionListFragment) ((EllaZoBaseActivity) main).getFragmentCache().get(1);
    }

    /** Picks the item of the messages tab's toolbar menu. */
    static void menu(SessionListFragment list, int itemId) {
        // Calls the fragment's click listener directly with the item found in the toolbar's menu,
        // so the item does not need to be laid out or visible.
        list.onMenuItemClick(((Toolbar) list.getView().findViewById(R.id.toolBar)).getMenu().findItem(itemId));
    }

    /**
     * Sets the text directly, with no key events, so only listeners that react to a text change
     * run.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void newChatSendsHelloTo1001() {
        // Opens the messages tab first, because the new-message item lives in that tab's toolbar.
        SessionListFragment list = messagesTab();
        menu(list, R.id.menu_message_new);
        Activity chat = TestSupport.startNextActivity();
        // Tapping the contact selector starts a picker for a result; the test then answers it with
        // a "number" extra instead of running the picker.
        chat.findViewById(R.id.activity_main_message_fragment_chat_select_contact).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("number", "1001"));
        // Shows that the picked number was copied into the receiver field before sending.
        assertEquals("1001", ((EditText) chat.findViewById(R.id.activity_main_message_fragment_chat_receiver)).getText().toString());
        type(chat, R.id.activity_main_message_fragment_chat_content, "hello");
        chat.findViewById(R.id.activity_main_message_fragment_chat_send).performClick();
        // Lets the asynchronous insert of the outgoing message reach the provider before the rows
        // are read.
        idle();

        // Stored as sent, in a conversation with 1001; the RP-DATA goes to the service centre and
        // carries the SMS-SUBMIT to 1001 (TP-DA 04 91 0110).
        assertEquals("[hello|1|1|0]", rows(DatabaseContract.MessageContract.CONTENT_URI,
                "description", "sendout", "mStatus", "seen").toString());
        // unread_count stays 0 because the only message in the conversation was sent from this
        // side.
        assertEquals("[1001|0]", rows(DatabaseContract.ConversationContract.CONTENT_URI, "remote_uri",
                "unread_count").toString());
        List<String> sent = engine("sendOutOfDialogMessage(sip:+5550001000@pbx.example.com, application, vnd.3gpp.sms");
        assertEquals(1, sent.size());
        // Java bytes are signed, so 0x91 prints as -111: the logged bytes 4, -111, 1, 16 are 04 91
        // 01 10.
        assertTrue(sent.get(0), sent.get(0).contains("4, -111, 1, 16"));
    }

    @Test
    public void receivesOpensForwardsDeletesAndSearches() {
        SessionListFragment list = messagesTab();
        // An empty display name is passed, and HexCodec turns the DELIVER hex into the raw bytes
        // that the app must decode.
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "", "application",
                "vnd.3gpp.sms", HexCodec.fromHexString(DELIVER));
        idle();

        // One conversation with one unread message, a notification, and the RP-ACK back.
        assertEquals("[1002|1|hello]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count", "last_message").toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The single incoming message raises exactly one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // RP-ACK (MTI 02) with reference 2B and an empty SMS-DELIVER-REPORT (41 02 00 00).
        assertEquals(1, engine("sendOutOfDialogMessage(sip:1002@pbx.example.com, application, vnd.3gpp.sms, false, [2, 43, 65, 2, 0, 0]").size());

        // Opening it from the list marks it read.
        final ListView sessions = (ListView) list.getView().findViewById(R.id.messages_listView);
        // The list fills from a loader, so the test waits until the row exists before clicking
        // position 0.
        waitFor(() -> sessions.getCount() == 1);
        sessions.performItemClick(null, 0, sessions.getItemIdAtPosition(0));
        Activity chat = TestSupport.startNextActivity();
        // Lets the write that marks the conversation read finish before unread_count is checked.
        idle();
        assertEquals("[1002|0]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count").toString());

        // Copy, then forward to 1003 (picked in the number picker), from the message's context menu.
        final ListView messages = (ListView) chat.findViewById(R.id.screen_chat_listView);
        // Waits for the message row to be laid out, not just counted, because contextMenu
        // long-presses a child view.
        waitFor(() -> messages.getChildCount() == 1);
        // In the message's context menu, item 0 copies the text to the clipboard, item 1 forwards
        // it and item 2 deletes it.
        contextMenu(messages, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(messages, 0, 1);
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The forward target comes from the number picker screen, answered below with "1003".
        assertEquals(PortActivityPhoneNumberSelect.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("number", "1003"));
        idle();
        // Forwarding creates a second conversation, with 1003, whose last message is the same
        // text.
        assertEquals("[1002|hello, 1003|hello]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "last_message").toString());
        // Counts only sends through +5550001000; the earlier ack went to sip:1002 and is not
        // counted.
        assertEquals(1, engine("sendOutOfDialogMessage(sip:+5550001000@pbx.example.com").size());

        // Delete the received message from its context menu.
        contextMenu(messages, 0, 2);
        idle();
        // Only the forwarded copy (sendout 1) remains after the received message is deleted.
        assertEquals("[hello|1]", rows(DatabaseContract.MessageContract.CONTENT_URI,
                "description", "sendout").toString());

        // Search "hel" from the messages tab finds the forwarded one; a tap opens its chat at it.
        menu(list, R.id.menu_search);
        Activity search = TestSupport.startNextActivity();
        ((android.support.v7.widget.SearchView) search.findViewById(R.id.message_search_view)).setQuery("hel", false);
        ListView found = (ListView) search.findViewById(R.id.message_search_list);
        // The deleted original no longer matches, so "hel" finds only the forwarded copy.
        assertEquals(1, found.getCount());
        found.performItemClick(null, 0, found.getItemIdAtPosition(0));
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(found.getItemIdAtPosition(0), open.getLongExtra(PortActivityChat.EXTRA_POSITION, 0));
        // EXTRA_SESSION must equal the _id of 1003's conversation, matched against the
        // "_id|remote_uri" rows.
        assertTrue(rows(DatabaseContract.ConversationContract.CONTENT_URI, "_id", "remote_uri")
                .contains(open.getIntExtra(PortActivityChat.EXTRA_SESSION, 0) + "|1003"));

        // A reply typed in 1002's chat after the forward goes to 1002 (TP-DA 04 91 0120), not 1003.
        type(chat, R.id.activity_main_message_fragment_chat_content, "ok");
        chat.findViewById(R.id.activity_main_message_fragment_chat_send).performClick();
        List<String> sent = engine("sendOutOfDialogMessage(sip:+5550001000@pbx.example.com");
        // The reply is the second send to the service centre, after the forward. Its address bytes
        // 4, -111, 1, 32 are 04 91 01 20, which is 1002 and not 1003.
        assertTrue(sent.get(1), sent.get(1).contains("4, -111, 1, 32"));
    }

    @Test
    public void selectModeTicksThePressedRowItsBarNeedsACheckedMessageAndBackOrDeleteRemovesIt() {
        SessionListFragment list = messagesTab();
        // Both plain-text messages come from the same URI, so they land in one conversation.
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "Ann", "text", "plain", "hi".getBytes());
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "Ann", "text", "plain", "ho".getBytes());
        final ListView sessions = (ListView) list.getView().findViewById(R.id.messages_listView);
        waitFor(() -> sessions.getCount() == 1);
        sessions.performItemClick(null, 0, sessions.getItemIdAtPosition(0));
        Activity chat = TestSupport.startNextActivity();
        final ListView messages = (ListView) chat.findViewById(R.id.screen_chat_listView);
        waitFor(() -> messages.getChildCount() == 2);
        // Context-menu item 3 enters select mode with the pressed row ticked; the next tap unticks
        // it, leaving nothing checked.
        contextMenu(messages, 0, 3);
        messages.performItemClick(messages.getChildAt(0), 0, messages.getItemIdAtPosition(0)); // unticked
        // With nothing checked, both bottom-bar actions are disabled.
        assertFalse(chat.findViewById(R.id.bottombar_left).isEnabled());
        assertFalse(chat.findViewById(R.id.bottombar_right).isEnabled());
        // Entering select mode again from row 1 ticks only row 1; row 0 stays unticked.
        contextMenu(messages, 1, 3);
        assertFalse(((CheckBox) messages.getChildAt(0).findViewById(R.id.chat_item_radiobox)).isChecked());
        assertTrue(((CheckBox) messages.getChildAt(1).findViewById(R.id.chat_item_radiobox)).isChecked());
        assertTrue(chat.findViewById(R.id.bottombar_left).isEnabled());
        // The back key leaves select mode, and the bottom toolbar is removed from the view tree.
        chat.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(chat.findViewById(R.id.bottom_toolbar));
        contextMenu(messages, 1, 3);
        chat.findViewById(R.id.bottombar_right).performClick(); // Delete
        // Delete removes the checked message and also leaves select mode, so no bottom toolbar
        // remains.
        waitFor(() -> messages.getCount() == 1);
        assertNull(chat.findViewById(R.id.bottom_toolbar));
        Toolbar bar = (Toolbar) chat.findViewById(R.id.toolBar); // out of select mode the arrow leaves
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertTrue(chat.isFinishing());
    }

    @Test
    public void conversationListCallsMarksReadAndDeletes() {
        SessionListFragment list = messagesTab();
        // Ann (1002) sends two messages and Eve (1005) sends one, so the list has two
        // conversations.
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "Ann", "text", "plain", "hi".getBytes());
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "Ann", "text", "plain", "ho".getBytes());
        PortSipClient.getInstance().reportMessage("sip:1005@pbx.example.com", "Eve", "text", "plain", "yo".getBytes());
        final ListView sessions = (ListView) list.getView().findViewById(R.id.messages_listView);
        waitFor(() -> sessions.getCount() == 2);
        // Ann's "ho" deleted, as her chat's delete does: no message is numbered as Eve's conversation.
        resolver.delete(ContentUris.withAppendedId(DatabaseContract.MessageContract.CONTENT_URI, 2), null, null);

        // Multi-select on Eve's conversation: mark read, then delete.
        int eve = sessions.indexOfChild(row(sessions, "Eve"));
        // The long press goes straight through the listener and starts multi-select with Eve's row
        // checked.
        sessions.getOnItemLongClickListener().onItemLongClick(sessions, sessions.getChildAt(eve), eve, sessions.getItemIdAtPosition(eve));
        main.findViewById(R.id.bottombar_left).performClick();
        // 1002 drops from 2 unread to 1 because "ho" was deleted; Eve's conversation drops from 1
        // to 0 because it was marked read.
        assertEquals("[1002|1, 1005|0]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count").toString());
        // Select mode keeps the earlier check, so this long press unchecks the row and a tap checks it.
        sessions.getOnItemLongClickListener().onItemLongClick(sessions, sessions.getChildAt(eve), eve, sessions.getItemIdAtPosition(eve));
        sessions.performItemClick(sessions.getChildAt(eve), eve, sessions.getItemIdAtPosition(eve));
        main.findViewById(R.id.bottombar_right).performClick();
        // Deleting Eve's conversation leaves only Ann's.
        waitFor(() -> sessions.getCount() == 1);

        // The swipe menu's call dials the conversation's number (not the name Ann); delete removes it.
        swipeMenu(sessions, 0);
        // The failure message lists every call( entry, so a wrong target is visible when the test
        // fails.
        assertEquals(engine("call(").toString(), 1, engine("call(sip:1002@pbx.example.com").size());
        swipeMenu(sessions, 1);
        waitFor(() -> sessions.getCount() == 0);
        // Deleting the last conversation through the swipe menu also removes its messages, leaving
        // the message table empty.
        assertEquals("[]", rows(DatabaseContract.MessageContract.CONTENT_URI, "description").toString());
    }

    @Test
    public void aRecreatedChatForwardsNoUncheckedMessageAndAChatOpensSignedOut() {
        PortSipClient.getInstance().reportMessage("sip:1002@pbx.example.com", "Ann", "text", "plain", "hi".getBytes());
        PortSipClient.getInstance().reportMessage("sip:1005@pbx.example.com", "Eve", "text", "plain", "yo".getBytes());
        idle();
        // The conversations were created 1002 first, so EXTRA_SESSION 1 opens Ann's chat directly,
        // without going through the list.
        Intent open = new Intent(main, PortActivityChat.class).putExtra(PortActivityChat.EXTRA_SESSION, 1);
        ActivityController<PortActivityChat> chat = Robolectric.buildActivity(PortActivityChat.class, open).setup();
        final ListView messages = (ListView) chat.get().findViewById(R.id.screen_chat_listView);
        waitFor(() -> messages.getChildCount() == 1);
        // Select mode starts with the only row ticked, which gives Forward something to act on.
        contextMenu(messages, 0, 3);
        chat.get().findViewById(R.id.bottombar_left).performClick(); // Forward, each one
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent picker = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        chat.recreate(); // turned while the picker is open: one chat, nothing checked any more
        // After recreation the content container holds a single chat fragment, not a restored
        // fragment plus a new one.
        assertEquals(1, ((ViewGroup) chat.get().findViewById(R.id.conten_fragment)).getChildCount());
        shadowOf(chat.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("number", "1003"));
        idle();
        // The result reaches the recreated chat, where no message is checked, so nothing is
        // forwarded and only "hi" and "yo" remain.
        assertEquals("[hi, yo]", rows(DatabaseContract.MessageContract.CONTENT_URI, "description").toString());

        ((PortApplication) main.getApplication()).logout();
        Activity signedOut = TestSupport.startActivity(open);
        // The same intent, opened after logout, shows an empty message list.
        assertEquals(0, ((ListView) signedOut.findViewById(R.id.screen_chat_listView)).getCount());
    }

    /** Clicks the item at index of the first row's swipe menu. */
    static void swipeMenu(ListView list, int index) {
        ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildAt(index).performClick();
        // Lets the action started by the swipe button (the call or the delete) run before the
        // caller checks its result.
        idle();
    }

    @Test
    public void pushesReachTheServiceAndAnImIsStoredOnce() {
        // The service is built without being created, and its callbacks are called directly.
        PortFirebaseMessagingService push = Robolectric.buildService(PortFirebaseMessagingService.class).get();
        push.onNewToken("tok-1");
        Intent token = shadowOf(main.getApplication()).getNextStartedService();
        // A new token is handed to PortSipService as ACTION_TOKEN, with the token in the "token"
        // extra.
        assertEquals(PortSipService.ACTION_TOKEN + "|tok-1", token.getAction() + "|" + token.getStringExtra("token"));
        Bundle call = new Bundle();
        call.putString("msg_type", "call");
        push.onMessageReceived(new RemoteMessage(call));
        // A push whose msg_type is "call" only asks the service to register again.
        assertEquals(PortSipService.ACTION_REGIEST, shadowOf(main.getApplication()).getNextStartedService().getAction());

        Bundle im = new Bundle();
        im.putString("msg_type", "im");
        im.putString("msg_content", "Meeting moved to Friday afternoon");
        im.putString("send_from", "1002");
        im.putString("send_to", "sip:bob@pbx.example.com");
        im.putString("portsip-push-id", "77");
        push.onMessageReceived(new RemoteMessage(im));
        // The same push id, 77, arrives twice; the assertions below show it is stored once.
        push.onMessageReceived(new RemoteMessage(im));
        im.putString("send_from", "");
        im.putString("portsip-push-id", "78");
        // A push with an empty send_from under push id 78 adds no message.
        push.onMessageReceived(new RemoteMessage(im));
        assertEquals("[Meeting moved to Friday afternoon|77|1]", rows(DatabaseContract.MessageContract.CONTENT_URI,
                "description", "messgeid", "seen").toString());
        assertEquals("[1002|1]", rows(DatabaseContract.ConversationContract.CONTENT_URI,
                "remote_uri", "unread_count").toString());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification covers the stored IM.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void presenceRequestsAreBadgedAcceptedRejectedAndDeleted() {
        SessionListFragment list = messagesTab();
        // reportSubscribe returns the id that the accept and reject engine calls must carry.
        long carol = PortSipClient.getInstance().reportSubscribe("sip:1003@pbx.example.com", "Carol");
        long dave = PortSipClient.getInstance().reportSubscribe("sip:1004@pbx.example.com", "Dave");
        idle();
        Toolbar toolbar = (Toolbar) list.getView().findViewById(R.id.toolBar);
        final IconTipsMenu badge = (IconTipsMenu) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.menu_message_presence));
        // The badge count lives in a "text" field on the drawable, read by reflection; "2" means
        // both requests are pending.
        waitFor(() -> ((ImageView) badge.getChildAt(1)).getDrawable() != null
                && "2".equals(ReflectionHelpers.getField(((ImageView) badge.getChildAt(1)).getDrawable(), "text")));
        assertEquals(View.VISIBLE, badge.getChildAt(1).getVisibility());
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both requests share one notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // The badge opens the requests, marks them seen and clears the notification.
        badge.performClick();
        // The screen is built through a controller, so it can be recreated at the end of the test.
        ActivityController<PortActivitySubscribe> screen = Robolectric.buildActivity(PortActivitySubscribe.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup();
        Activity requests = screen.get();
        // Opening the requests screen clears the notification.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        final ListView rows = (ListView) requests.findViewById(R.id.subscribe_listView);
        waitFor(() -> rows.getChildCount() == 2);
        row(rows, "Carol").findViewById(R.id.subscribe_item_accept).performClick();
        idle();
        // Accepting Carol also adds her as a contact: an Im data row carrying her URI, the
        // "ellazo_sip" marker in data6 and her name.
        Cursor friend = resolver.query(ContactsContract.Data.CONTENT_URI, null, "mimetype=? AND data1=? AND data6=? AND display_name=?",
                new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, "sip:1003@pbx.example.com", "ellazo_sip", "Carol"}, null);
        assertEquals(1, friend.getCount());
        friend.close();
        assertEquals(1, engine("acceptSubscription(" + carol + ")").size());
        // After accepting, the app subscribes to 1003's presence in return.
        assertEquals(1, engine("subscribePresence(sip:1003@pbx.example.com").size());

        // Waits until Carol's row shows the accepted text before Dave's row is used.
        waitFor(() -> row(rows, main.getString(R.string.string_accepted)) != null);
        row(rows, "Dave").findViewById(R.id.subscribe_item_reject).performClick();
        idle();
        assertEquals(1, engine("rejectSubscription(" + dave + ")").size());
        // Worked values: subaction is 1 for the accepted request and 2 for the rejected one, and
        // both requests are marked seen.
        assertEquals("[Carol|1|1, Dave|2|1]", rows(DatabaseContract.SubscribeTable.CONTENT_URI,
                "subdisname", "subaction", "subseen").toString());

        // Multi-select: a long press, Dave checked, delete.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        int daveAt = rows.indexOfChild(row(rows, "Dave"));
        rows.performItemClick(rows.getChildAt(daveAt), daveAt, rows.getItemIdAtPosition(daveAt));
        requests.findViewById(R.id.bottombar_right).performClick();
        idle();
        // Only Dave's request was deleted.
        assertEquals("[Carol]", rows(DatabaseContract.SubscribeTable.CONTENT_URI, "subdisname").toString());

        // A rotation hands the restored list the rows it read before.
        screen.recreate();
        idle();
        Fragment restored = screen.get().getFragmentManager().findFragmentById(R.id.conten_fragment);
        // The restored fragment shows the one remaining row from before the rotation.
        assertEquals(1, ((ListView) restored.getView().findViewById(R.id.subscribe_listView)).getCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void requestBadgeStaysOnTheToolbarAndOpensTheRequests() {
        SessionListFragment list = messagesTab();
        Menu menu = ((Toolbar) list.getView().findViewById(R.id.toolBar)).getMenu();
        // Robolectric draws a letter one pixel wide: this title takes the room "New message" takes on a
        // phone; setShowAsAction has the toolbar place its items again.
        menu.findItem(R.id.menu_message_new).setTitle("n".repeat(150)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        View badge = MenuItemCompat.getActionView(menu.findItem(R.id.menu_message_presence));
        // Even with a long title competing for room, the request badge stays visible on the
        // toolbar.
        assertTrue(badge.isShown());
        badge.performClick();
        assertEquals(PortActivitySubscribe.class, TestSupport.startNextActivity().getClass());
    }

    /** The list row showing the text. */
    static View row(ListView list, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                // Returns the whole row rather than the matching text view, so callers can find
                // the row's buttons; returns null when nothing matches, which the waitFor in the
                // presence test relies on.
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Long-presses the message in the given row and picks the context menu item at index. */
    static void contextMenu(ListView messages, int row, int index) {
        // The long press opens the context menu as a platform AlertDialog list.
        messages.getChildAt(row).performLongClick();
        idle();
        shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(index);
        // The second idle lets the chosen item's work, such as a copy or a delete, finish before
        // the caller checks it.
        idle();
    }
}
