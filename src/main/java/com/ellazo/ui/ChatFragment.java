/*
 * A chat screen that lists one conversation's messages, composes new ones, and deletes or forwards
 * messages chosen in a multi-select mode. onCreateView reads the session id or the new receiver
 * from the arguments. onViewCreated then calls setupViews, which starts two loaders keyed on
 * sessionId and remoteContactId; handleLoaderResult fills the list and the toolbar title from
 * their cursors. sendMessage splits text into SMS PDUs, hands each to presenceNotifier and stores
 * one message row. Forwarding is a two-step exchange: selectedIds is filled first, a number-picker
 * activity is started with a request code, and onActivityResult forwards to the picked number.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.adapter.ChatAdapter;
import com.ellazo.database.DatabaseContract.ContactsTable;
import com.ellazo.database.DatabaseContract.ConversationContract;
import com.ellazo.database.DatabaseContract.MessageContract;
import com.ellazo.database.DatabaseContract.SessionContract;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.Conversation;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.manager.Message;
import com.ellazo.sms.DataMessage;
import com.ellazo.androidcontacts.HexCodec;
import com.ellazo.sms.SmsPdu;
import com.ellazo.sms.Tpdu;
import com.ellazo.util.ContactLookupTask;
import com.ellazo.util.IntParser;
import com.ellazo.util.NumberFormatter;
import com.ellazo.view.CursorEndEditTextView;
import com.ellazo.view.GrayHighlightSpan;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Fragment that acts as its own loader callback, dialog listener, text watcher for the receiver
 * field, click listener and list item listener, so each handler below switches on an id to tell
 * its sources apart.
 */
public class ChatFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, DialogInterface.OnClickListener, TextWatcher, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Final with a constant initializer, so both loader ids are constant expressions and can serve
     * as case labels in the loader switches.
     */
    private final int messageLoaderId = 1138;
    private final int contactLoaderId = 1139;
    /**
     * Conversation row id. Zero or below means a new chat whose receiver is still being typed;
     * sendComposedMessage replaces it once a session exists.
     */
    int sessionId;
    int contactId;
    /**
     * Id of the contacts row for the other party. The contact loader queries by it, and the call
     * menu items pass it to makeCall.
     */
    int remoteContactId = 0;
    String displayName;
    String formattedReceiver = "";
    /**
     * Contact display name taken from the contact cache in handleLoaderResult. While it is empty,
     * the toolbar shows the number extracted from receiver instead.
     */
    String customTitle = "";
    /**
     * The other party's number as typed, picked or read from the conversation row.
     * afterTextChanged overwrites it on every edit of the receiver field.
     */
    String receiver = "";
    ChatAdapter adapter;
    String localUri = "";
    String accountName = "";
    String countryCode = "";
    private ListView messageList;

    /**
     * Message ids to forward. They are copied here before the picker activity starts, because
     * onActivityResult runs later and reads them from this list.
     */
    ArrayList<Long> selectedIds = new ArrayList<Long>();

    /**
     * Message to scroll to on the first message load; -1 means none. handleLoaderResult resets it
     * after one use so later reloads scroll to the end.
     */
    long highlightMessageId = -1;
    /**
     * Value that sendMessage returns for non-empty text. Nothing shown here assigns it after its
     * zero initializer.
     */
    int subscriptionId = 0;
    //布局引用
    Toolbar toolbar;

    /**
     * Frame from the hosting activity's layout. It holds the input-and-send row, and in selection
     * mode also the inflated bottom bar.
     */
    FrameLayout bottomBar;

    /**
     * Encodes text as one or more SMS submit PDUs to the destination, sends each through
     * presenceNotifier to a fixed service-center number, then inserts one message row. Empty text
     * returns -1 before anything else happens, including the sequence bump.
     */
    private int sendMessage(String localUri, String destination, String text, int sessionId) {
        if (TextUtils.isEmpty(text)) {
            return -1;
        }

        // The extracted number must be shorter than 16 characters; anything longer takes the toast
        // branch at the end and sends nothing.
        String remoteUriString = NumberFormatter.extractNumber(destination);
        // Static, so every fragment instance shares one counter; it is bumped for each non-empty
        // call and later becomes the concatenation reference.
        messageSequence++;
        if (remoteUriString.length() < 16) {
            int length = text.length();
            long messageId = new Random().nextLong();

            int maxChar;
            Tpdu.DataCodingCharset charset = Tpdu.DataCodingCharset.DC_GROUP_GENERAL_CHAR_OCTAL;
            // Equal byte and char counts in the platform default charset mean every character took
            // one byte, so the septet alphabet is chosen; otherwise UCS2 is used.
            if (text.getBytes().length == text.length()) {
                charset = Tpdu.DataCodingCharset.DC_GROUP_GENERAL_CHAR_SEPTET;
                maxChar = maxSeptets;
                if (text.getBytes().length > maxChar) {
                    // leave room for the concatenation header
                    maxChar = 153;
                }
            } else {
                charset = Tpdu.DataCodingCharset.DC_GROUP_GENERAL_CHAR_UCS2;
                maxChar = maxUcs2Chars;
                if (text.getBytes().length > maxChar) {
                    // leave room for the concatenation header
                    maxChar = 66;
                }
            }

            int sequenceNumber = messageSequence;
            // Ceiling division of the character count by maxChar. For example, 200 one-byte
            // characters exceed 160, so maxChar is 153 and segmentCount = (200 + 152) / 153 = 2,
            // giving parts of 153 and 47 characters. For 100 characters that are not all one byte,
            // maxChar is 66 and segmentCount = (100 + 65) / 66 = 2.
            int segmentCount = (length + maxChar - 1) / maxChar;

            byte[] pdu = null;

            DataMessage dataMessage = new DataMessage();
            Tpdu.AddressBuilder addrb = new Tpdu.AddressBuilder();
            addrb.setNumberingPlan(Tpdu.AddressPlan.ADDRESS_PLAN_ISDN);
            addrb.setNumberType(Tpdu.AddressType.ADDRESS_TYPE_InternationalNumber);
            addrb.setExtension(true);

            String smsc_number = "+5550001000";

            // The service-center address becomes the recipient of the DataMessage, and the same
            // number is the target of each sendDataMessage call below.
            Tpdu.EvenLengthAddress smsc = new Tpdu.EvenLengthAddress(addrb.toByte(), smsc_number);
            dataMessage.setRecipient(smsc);

            // The builder keeps its plan and extension settings from the service-center address;
            // only the number type is set again before the destination address is built from it.
            addrb.setNumberType(Tpdu.AddressType.ADDRESS_TYPE_InternationalNumber);
            Tpdu.OddLengthAddress dest = new Tpdu.OddLengthAddress(addrb.toByte(), remoteUriString);
            DataMessage.OutgoingData outgoing = new DataMessage.OutgoingData();

            Tpdu.SubmitFlagsBuilder submitFlagsBuilder = new Tpdu.SubmitFlagsBuilder();
            // The header indicator is set only for multi-part messages, which are the only ones
            // that get the concatenation header inside the loop.
            if (segmentCount > 1) {
                submitFlagsBuilder.setUserDataHeaderIndicator(true);
            } else {
                submitFlagsBuilder.setUserDataHeaderIndicator(false);
            }

            submitFlagsBuilder.setRejectDuplicates(false);
            submitFlagsBuilder.setReplyPath(false);
            submitFlagsBuilder.setMessageType(1);
            submitFlagsBuilder.setValidityFormat(Tpdu.ValidityPeriodType.TP_VPF_TYPE_NONE);
            outgoing.setMessageType(submitFlagsBuilder.toByte());
            outgoing.setFlags((byte) 0);
            // The destination address goes in through this setUdh overload; the multi-part loop
            // then calls a five-byte overload on the same object for each part.
            outgoing.setUdh(dest);

            Tpdu.DataCodingBuilder dataCodingBuilder = new Tpdu.DataCodingBuilder();
            dataCodingBuilder.setCompressed(false);
            dataCodingBuilder.setCodingGroup(Tpdu.DataCodingGroup.DC_GROUP_GENERAL);
            dataCodingBuilder.setCharacterSet(charset);
            if (segmentCount > 1) {
                for (int segmentIndex = 0; segmentIndex < segmentCount; ++segmentIndex) {
                    // Each part except the last holds exactly maxChar characters; the last takes
                    // the rest. With 200 characters and maxChar 153, part 0 is 0 to 153 and part 1
                    // is 153 to 200.
                    String segmentText = (segmentIndex + 1 == segmentCount) ? text.substring(segmentIndex * maxChar, text.length()) : text.substring(segmentIndex * maxChar, (segmentIndex + 1) * maxChar);
                    // A static byte, bumped once per PDU, so after 127 it wraps to negative
                    // values.
                    outgoing.setSequence(concatReference++);
                    // After the two leading constants come the reference, the part count and the
                    // one-based part number. Only the low eight bits of sequenceNumber fit in its
                    // byte.
                    outgoing.setUdh((byte) 5, (byte) 0, (byte) sequenceNumber, (byte) segmentCount, (byte) (segmentIndex + 1));

                    outgoing.setContent(dataCodingBuilder.toByte(), segmentText);
                    try {
                        String strPdu = dataMessage.encode(outgoing);
                        Log.d("bytesToHexString1 m", strPdu);
                        pdu = HexCodec.fromHexString(strPdu);
                    } catch (SmsPdu.PduFormatException e) {
                        e.printStackTrace();
                        pdu = null;
                    }
                    // messageId is overwritten for each part, so only the id returned for the last
                    // part reaches the stored row.
                    messageId = baseActivity.presenceNotifier.sendDataMessage(smsc_number, "application/vnd.3gpp.sms", false, pdu);
                }
            } else {
                // The single-part path skips the five-byte header and encodes the whole text at
                // once. If encoding fails, pdu keeps its null starting value.
                outgoing.setSequence(concatReference++);
                outgoing.setContent(dataCodingBuilder.toByte(), text);
                try {
                    String strPdu = dataMessage.encode(outgoing);
                    Log.d("bytesToHexString1 s", strPdu);
                    pdu = HexCodec.fromHexString(strPdu);
                } catch (SmsPdu.PduFormatException e) {
                    e.printStackTrace();
                }
                messageId = baseActivity.presenceNotifier.sendDataMessage(smsc_number, "application/vnd.3gpp.sms", false, pdu);
            }

            // Encodes outgoing again only to log it; after the loop, outgoing holds the content of
            // the last part.
            try {
                Log.d("bytesToHexString1", dataMessage.encode(outgoing));
            } catch (SmsPdu.PduFormatException e) {
                e.printStackTrace();
            }

            // One row is stored for the whole text in the given session, marked SUCCESS, carrying
            // the id of the last segment sent. The localUri parameter fills the sender field, and the
            // callers here pass a display name.
            Message message = new Message(sessionId, localUri, text, Message.MessageStatus.SUCCESS, true);
            // The stored content is the default-charset bytes of the full text, not the PDUs, so
            // the chat list shows one entry however many parts were sent.
            message.setMimeAndContent("text/plain", text.getBytes());
            message.setMessageId(messageId);
            ContentValues values = message.toContentValues();
            baseActivity.getContentResolver().insert(MessageContract.CONTENT_URI, values);
        } else {
            // Reached when the extracted number has 16 or more characters; nothing is sent or
            // stored.
            Toast.makeText(getActivity(), "invalide address", Toast.LENGTH_SHORT).show();
        }

        // The callers here ignore the return value.
        return this.subscriptionId;
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate a Fragment.
     */
    public ChatFragment()
    {

    }

    /**
     * Returns the conversation between the from and to numbers, creating rows as needed. It first
     * looks for an existing session. If there is none, it reuses or inserts a contacts row for the
     * number, then inserts a session row that points at it. Only the lookup path fills the
     * Conversation from a cursor; the create path builds it from the new ids.
     */
    private Conversation findOrCreateSession(String from, String to, String alias, int recipientContactId) {
        int sessionId = 0;
        long remoteContactId = 0;
        String recipient = to;

        ContentResolver resolver = baseActivity.getContentResolver();
        Conversation conversation = null;

        // Both remote_uri and local_uri must match, so the same number under another local account
        // gets a separate session.
        Cursor sessionCursor = CursorHelper.query(resolver, ConversationContract.CONTENT_URI, null, "remote_uri=? AND local_uri=?", new String[]{recipient, from}, null);
        if (CursorHelper.moveToFirst(sessionCursor)) {
            conversation = Conversation.fromCursor(sessionCursor);
        } else {
            Cursor cursor = CursorHelper.query(resolver, ContactsTable.CONTENT_URI, null, "remote_uri=?", new String[]{recipient}, null);
            // no remote contact yet: create one
            if (CursorHelper.moveToFirst(cursor)) {
                // An existing contacts row for the number is reused, and the alias and
                // recipientContactId arguments are ignored.
                remoteContactId = cursor.getInt(cursor.getColumnIndex("_id"));
            } else {
                ContentValues values = new ContentValues();
                values.put("remote_uri", recipient);
                values.put("remote_display_name", alias);
                // The link to a phone contact is stored only for positive ids, so zero from an
                // unpicked receiver leaves the column unset.
                if (recipientContactId > 0)
                    values.put("rcontact_id", recipientContactId);
                Uri newContact = resolver.insert(ContactsTable.CONTENT_URI, values);
                remoteContactId = ContentUris.parseId(newContact);
            }

            CursorHelper.close(cursor);
            // The new session row carries only the local number and the contacts row id; its own
            // id, parsed from the returned Uri, becomes the conversation id.
            ContentValues values = new ContentValues();
            values.put("local_uri", from);
            values.put("remote_id", remoteContactId);
            Uri newSession = resolver.insert(SessionContract.CONTENT_URI, values);
            sessionId = (int) ContentUris.parseId(newSession);
        }
        CursorHelper.close(sessionCursor);

        if (conversation == null) {
            conversation = new Conversation(sessionId);
            conversation.setRemoteId((int) remoteContactId);
            conversation.setRemoteUri(recipient);
            conversation.setLocalUri(from);
        }
        return conversation;
    }

    /**
     * Request codes that onActivityResult uses to tell a receiver pick from the three kinds of
     * forward.
     */
    final int REQUEST_PICK_CONTACT = 234;
    final int REQUEST_TRANSFER_ONE = 235;
    final int REQUEST_TRANSFER_SELECTED = 236;
    final int REQUEST_TRANSFER_ALL = 237;
    /**
     * Shared by every instance, and bumped in sendMessage before any segment is built.
     */
    static int messageSequence = 1;
    static byte concatReference = 0x14;

    final int maxBinaryBytes =  140;
    final int maxSeptets =160 ;
    final int maxSegmentBytes = 140 ;
    /**
     * Per-PDU character limits: 160 septets or 70 UCS2 characters. sendMessage lowers them to 153
     * and 66 for multi-part text.
     */
    final int maxUcs2Chars = 70;

    /**
     * Handler for the send button. It first makes sure a session exists, creating one from the
     * receiver field when needed, and then sends the content field.
     */
    private void sendComposedMessage() {
        EditText edReceiver = (EditText) getView().findViewById(R.id.activity_main_message_fragment_chat_receiver);
        // A new chat has no session yet. A non-empty receiver field is formatted with the
        // account's country code, and findOrCreateSession then supplies the session and contact
        // ids.
        if (sessionId <= 0) {
            String to = edReceiver.getText().toString();
            if (IntParser.isEmpty(to) == false) {
                View receiverLayout = getView().findViewById(R.id.activity_main_message_fragment_chat_layout_receiver);
                // The receiver row is hidden once a session is being set up, so the receiver can't
                // change for the rest of this chat.
                receiverLayout.setVisibility(View.GONE);

                receiver = to;
                receiver = NumberFormatter.formatNumber(receiver, countryCode);
                if (TextUtils.isEmpty(displayName)) {
                    displayName = NumberFormatter.extractNumber(receiver);
                }
                Conversation conversation = findOrCreateSession(localUri, receiver, displayName, contactId);
                remoteContactId = conversation.getRemoteId();
                sessionId = conversation.getConversationId();
            }
            // Both loaders are restarted because each onCreateLoader reads sessionId or
            // remoteContactId, which were just set.
            if (sessionId > 0) {
                LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, messageLoaderId, null, this);
                LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, contactLoaderId, null, this);
            }
        }
        // Content is sent only with a session and a receiver of at least one non-blank character;
        // an empty receiver field leaves sessionId at zero and nothing is sent.
        if (sessionId > 0 && canSendTo(receiver, 1)) {
            EditText etContent = (EditText) getView().findViewById(R.id.activity_main_message_fragment_chat_content);
            String messageContent = etContent.getText().toString();
            if (IntParser.isEmpty(messageContent) == false) {
                // The field is cleared before sending, so its watcher disables the send button
                // again through canSend.
                etContent.setText("");

                String displayName = NumberFormatter.resolveDisplayName(receiver, baseActivity);
                Message message;
                if ("examplecarrier".equals("sms") || "examplecarrier".equals("examplecarrier")) {
                    sendMessage(displayName, this.receiver, messageContent, this.sessionId);
                } else {
                    message = new Message
                            (this.sessionId, displayName, messageContent, Message.MessageStatus.SUCCESS, true);
                    message.setMimeAndContent("text/plain", messageContent.getBytes());
                    message.setMessageId(baseActivity.presenceNotifier.sendTextMessage(this.receiver, messageContent, false, messageContent.length()));
                    ContentValues values = message.toContentValues();
                    baseActivity.getContentResolver().insert(MessageContract.CONTENT_URI, values);
                }
                // After a send the chat has a receiver, so the normal menu group is shown and the
                // no-receiver group is hidden.
                toolbar.getMenu().setGroupVisible(R.id.chat_group_normal, true);
                toolbar.getMenu().setGroupVisible(R.id.chat_group_none, false);
            }
        }
    }

    private void clearPendingState() {
    }

    /**
     * True when the receiver holds at least minLength characters besides blanks.
     */
    private boolean canSendTo(String to, int minLength) {
        return to != null && to.trim().length() >= minLength;
    }

    /**
     * The add item of the no-receiver menu picks the receiver, as the select-contact button does.
     */
    private void handleAddAction() {
        Intent intent = new Intent();
        intent.setClass(baseActivity, PortActivityPhoneNumberSelect.class);
        baseActivity.startActivityForResult(intent, REQUEST_PICK_CONTACT);
    }

    /**
     * Send button rule: the content field must be non-empty, and there must be either a typed
     * receiver or an existing session.
     */
    private boolean canSend() {
        EditText etContent = (EditText) getView().findViewById(R.id.activity_main_message_fragment_chat_content);
        return etContent.length() > 0 && (IntParser.isEmpty(receiver) == false || sessionId > 0);
    }

    /**
     * Switches the list into multi-select mode. Both a long press and the context menu call it, so
     * when the mode is already on it only refreshes the menu and title.
     */
    private void enterSelectionMode(){
        if (messageList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            updateSelectionMenu();
            return;
        }
        // The adapter is refreshed after the mode change so rows can redraw with their checked
        // state.
        messageList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.notifyDataSetChanged();
        baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.getMenu().setGroupVisible(R.id.chat_group_none, false);
        toolbar.getMenu().setGroupVisible(R.id.chat_group_normal, false);
        toolbar.getMenu().setGroupVisible(R.id.chat_group_select, true);

        // The inflated bar has a transfer button on the left and a delete button on the right,
        // both handled in onClick(View). Its root is later found by the id bottom_toolbar.
        View v = LayoutInflater.from(baseActivity).inflate(R.layout.view_bottombar, null);
        TextView tvL = (TextView)v.findViewById(R.id.bottombar_left);
        TextView tvR = (TextView)v.findViewById(R.id.bottombar_right);
        tvL.setText(R.string.chat_transfer);
        tvL.setOnClickListener(this);
        tvR.setOnClickListener(this);
        // The input row is hidden while the selection bar shows; exitSelectionMode makes it
        // visible again.
        bottomBar.findViewById(R.id.activit_chat_inputsend).setVisibility(View.GONE);
        bottomBar.addView(v);

        updateSelectionMenu();
    }

    /**
     * Restores normal mode: menu groups, title, checked state, and the input row in place of the
     * selection bar. Delete and copy from the context menu call it too, since opening that menu
     * turned selection mode on.
     */
    private void exitSelectionMode() {
        messageList.setChoiceMode(ListView.CHOICE_MODE_NONE);

        toolbar.getMenu().setGroupVisible(R.id.chat_group_none, false);
        toolbar.getMenu().setGroupVisible(R.id.chat_group_normal, true);
        toolbar.getMenu().setGroupVisible(R.id.chat_group_select, false);
        // The same title rule as handleLoaderResult: the contact name when known, else the number
        // extracted from receiver.
        if (IntParser.isEmpty(customTitle)) {
            String displayName = NumberFormatter.extractNumber(receiver);

            toolbar.setTitle(displayName);
        } else {
            toolbar.setTitle(customTitle);
        }

        adapter.clearChecked();
        adapter.notifyDataSetChanged();

        // The bar is removed only if present, so this is harmless when selection mode was never
        // entered.
        View v = bottomBar.findViewById(R.id.bottom_toolbar);
        if (v != null){
            bottomBar.removeView(v);
        }
        bottomBar.findViewById(R.id.activit_chat_inputsend).setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the selection toolbar and buttons from the adapter's checked ids; outside
     * multi-select mode it does nothing.
     */
    private void updateSelectionMenu(){
        if (messageList.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE) return;

        // Only one of select-all and clear-all is visible: clear-all once every row is checked,
        // otherwise select-all.
        if (adapter == null || adapter.isAllChecked()){
            toolbar.getMenu().findItem(R.id.menu_chat_clearall).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_chat_selectall).setVisible(false);
        } else {
            toolbar.getMenu().findItem(R.id.menu_chat_selectall).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_chat_clearall).setVisible(false);
        }

        // For example, two checked rows put the count 2 into the select_sum string; zero shows
        // please_select instead.
        int count = adapter.getCheckedIds().size();
        if (count > 0){
            toolbar.setTitle(String.format(getString(R.string.select_sum),count));
        } else {
            toolbar.setTitle(R.string.please_select);
        }

        // Transfer and delete are enabled only when at least one row is checked.
        View v = bottomBar.findViewById(R.id.bottom_toolbar);
        v.findViewById(R.id.bottombar_left).setEnabled(count > 0 ? true : false);
        v.findViewById(R.id.bottombar_right).setEnabled(count > 0 ? true : false);
    }

    /**
     * Builds "_id IN (...)" from selectedIds; for example, [4, 9] gives "_id IN (4,9)". The ids
     * are longs, so they go in unquoted. With nothing selected it is "_id IN ()", which matches no
     * row.
     */
    private String buildIdFilter(){
        String ids = "_id IN ()";
        if (selectedIds.size() > 0){
            ids = "_id IN (";
            int max = selectedIds.size();
            int i = 0;
            for (;i<max;i++){
                ids += String.valueOf(selectedIds.get(i));
                ids += i + 1 != max ? ",":")";
            }
        }
        return ids;
    }

    /**
     * Applies a finished cursor. The message loader feeds the list, scrolls it and marks the
     * session seen. The contact loader sets the toolbar title and the adapter's identity fields
     * from the contacts row.
     */
    public void handleLoaderResult(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case messageLoaderId: {
                // The default scroll target is the last row; an empty cursor gives -1.
                int targetCursorPosition = data.getCount() - 1;
                if (highlightMessageId > 0) {
                    // Scans every row and compares column 0 with the highlight id. The last
                    // matching row wins, and without a match the list still scrolls to the end.
                    while (data.moveToNext()) {
                        if (data.getInt(0) == highlightMessageId) {
                            targetCursorPosition = data.getPosition();
                        }
                    }
                    // The highlight is cleared so later reloads, such as after a send, scroll to
                    // the end, and the cursor is rewound for the adapter.
                    highlightMessageId = -1;
                    data.moveToFirst();
                }
                adapter.swapCursor(data);
                messageList.setSelection(targetCursorPosition);
                if (sessionId > 0) {
                    // mark the session's messages as seen
                    ContentValues values = new ContentValues();
                    // Every row of this session with seen above zero is set to zero; this update
                    // runs each time the message loader delivers.
                    values.put("seen", 0);
                    getActivity().getContentResolver().update(MessageContract.CONTENT_URI, values, "session_id=? AND seen>0", new String[]{"" + sessionId});
                }
                break;
            }
            case (contactLoaderId): {
                // These stay zero and null when the contacts cursor is empty, which sends the code
                // to the lookup-task branch.
                int contactId = 0;
                int conversationId = 0;
                String remoteUri = null;
                if (data.moveToFirst()) {
                    contactId = data.getInt(data.getColumnIndex("rcontact_id"));
                    // Although named conversationId, this is the contacts row _id, because this
                    // loader queries the contacts table.
                    conversationId = data.getInt(data.getColumnIndex("_id"));
                    remoteUri = data.getString(data.getColumnIndex("remote_uri"));
                }
                Bitmap decoratorImage = null;

                // A linked phone contact supplies the photo and title from the contact cache;
                // without a link, ContactLookupTask is started with the contacts row id and
                // number.
                if (contactId > 0) {
                    Contact contact = ContactManager.getInstance().ensureContactCache().get(contactId);
                    if (contact != null) {
                        decoratorImage = contact.getPhoto();
                        customTitle = contact.getDisplayName();
                    }
                } else {
                    new ContactLookupTask().execute(baseActivity, conversationId, remoteUri);
                }

                if (IntParser.isEmpty(customTitle)) {
                    String displayName = NumberFormatter.extractNumber(receiver);
                    toolbar.setTitle(displayName);
                } else {
                    toolbar.setTitle(customTitle);
                }

                // Passes the title and photo to the adapter, with null as the first identity
                // argument, and redraws the rows.
                if (adapter != null) {
                    adapter.setIdentities(null, accountName, decoratorImage, customTitle);
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Wires the list, buttons and watchers. Existing chats read their conversation row and start
     * both loaders; new chats show the receiver field instead.
     */
    void setupViews(View view) {
        LinearLayout receiverLayout = (LinearLayout) view.findViewById(R.id.activity_main_message_fragment_chat_layout_receiver);
        view.findViewById(R.id.activity_main_message_fragment_chat_select_contact).setOnClickListener(this);
        view.findViewById(R.id.activity_main_message_fragment_chat_send).setOnClickListener(this);
        EditText editText = (EditText) getView().findViewById(R.id.activity_main_message_fragment_chat_content);

        // The adapter starts with no cursor; the message loader provides one through swapCursor.
        adapter = new ChatAdapter(baseActivity, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        messageList = (ListView) view.findViewById(R.id.screen_chat_listView);
        messageList.setAdapter(adapter);
        // Always-scroll transcript mode keeps the newest message in view as rows arrive.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The fragment builds the context menu for long-pressed rows; see onCreateContextMenu.
        messageList.setOnCreateContextMenuListener(this);
        messageList.setOnItemClickListener(this);

        if (sessionId > 0) {
            receiverLayout.setVisibility(View.GONE);
            formattedReceiver = NumberFormatter.formatNumber(receiver, countryCode);
            // receiver and remoteContactId come from the conversation row before the loaders
            // restart, because the contact loader's query uses remoteContactId.
            Cursor cursor = CursorHelper.query(getActivity().getContentResolver(), ConversationContract.CONTENT_URI, null, "_id=?", new String[]{"" + sessionId}, null);
            if (CursorHelper.moveToFirst(cursor)) {
                Conversation conversation = Conversation.fromCursor(cursor);
                receiver = conversation.getRemoteUri();
                remoteContactId = conversation.getRemoteId();

            }
            CursorHelper.close(cursor);

            LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, messageLoaderId, null, this);
            LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, contactLoaderId, null, this);
        } else {
            receiverLayout.setVisibility(View.VISIBLE);
            // The fragment watches the receiver field, so afterTextChanged below applies only to
            // it; the content field gets its own watcher.
            CursorEndEditTextView tv = (CursorEndEditTextView) view.findViewById(R.id.activity_main_message_fragment_chat_receiver);
            tv.addTextChangedListener(this);
            // A null receiver from the arguments becomes empty, so the send checks and later
            // formatting never see null. A prefilled receiver moves focus to the content field.
            if (receiver == null) receiver = "";
            if (!TextUtils.isEmpty(receiver)) editText.requestFocus();
            tv.setTextCursorEnd(receiver);

        }
        // Each edit of the content field recomputes the send button's enabled state.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                getView().findViewById(R.id.activity_main_message_fragment_chat_send).setEnabled(canSend());
            }
        });
        // Sets the button's state once for the initial field contents, before any edit.
        getView().findViewById(R.id.activity_main_message_fragment_chat_send).setEnabled(canSend());
    }

    /**
     * Back first leaves selection mode and reports it handled. Otherwise this fragment is removed
     * and the previous one, looked up by targetKey, is shown. It returns false when there is no
     * previous fragment or target id.
     */
    @Override
    public boolean handleBack(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle args) {
        if (messageList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            exitSelectionMode();
            return true;
        }

        // With removeSelf set, the fragment's own entry is dropped from fragmentMap before the
        // removal is committed.
        if (removeSelf) {
            fragmentMap.remove(fragmentKey);
        }
        fm.beginTransaction().remove(this).commit();
        BaseFragment prevFragment = (BaseFragment) fragmentMap.get(targetKey);

        if (targetKey == -1 || prevFragment == null || targetId == -1) return false;
        switchToFragment(getActivity(), fm, fragmentMap, targetId, prevFragment);
        return true;
    }

    /**
     * Watcher for the receiver field. It stores the text as receiver, updates the send button, and
     * gray-highlights each comma-terminated entry.
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Old highlight spans are removed first, so entries that are edited or deleted lose their
        // color.
        GrayHighlightSpan[] oldSpans = s.getSpans(0, s.length(), GrayHighlightSpan.class);
        for (GrayHighlightSpan span : oldSpans) s.removeSpan(span);
        receiver = s.toString();
        getView().findViewById(R.id.activity_main_message_fragment_chat_send).setEnabled(canSend());
        // Walks commas from left to right, and the loop ends when indexOf returns -1. For
        // "123,456,789": start 1 finds the comma at 3 and colors 0 to 3; start 4 finds 7 and
        // colors 4 to 7; start 8 finds none. The last entry, having no comma after it, stays
        // plain.
        for (int index = 0; index >= 0; ) {
            int start = index + 1;
            index = s.toString().indexOf(",", start);
            if (index > 0 && index > start) {
                // The search begins at 1, so the first span is widened to start at 0 to cover the
                // entry's first character.
                if (start == 1) {
                    start = 0;
                }
                s.setSpan(new GrayHighlightSpan(getResources().getColor(R.color.ellazo_color_gray), 30), start, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onActivityResult(int requestCode, int resotCode, Intent data) {
        // Only the new-chat pick makes the picked number the chat's receiver; a forward keeps it
        // to itself. An empty number returns early without calling super.
        if (resotCode == Activity.RESULT_OK) {
            // The picker returns the number, a contact id (0 when missing) and a display name.
            // These locals shadow the fields of the same names, so only the pick case below writes
            // the fields.
            String receiver = data.getStringExtra("number");
            int contactId = data.getIntExtra("contactid", 0);
            String displayName = data.getStringExtra("displayname");
            String messageContent = "";
            if (TextUtils.isEmpty(receiver)) return;
            switch (requestCode)
            {
                case REQUEST_PICK_CONTACT:
                    this.receiver = receiver;
                    this.contactId = contactId;
                    this.displayName = displayName;
                    // Filling the receiver field also triggers afterTextChanged, which sets
                    // receiver again from the field's text.
                    CursorEndEditTextView tv = (CursorEndEditTextView) getView().findViewById(R.id.activity_main_message_fragment_chat_receiver);
                    tv.setTextCursorEnd(receiver);
                    CursorEndEditTextView etContent = (CursorEndEditTextView) getView().findViewById(R.id.activity_main_message_fragment_chat_content);
                    messageContent = etContent.getText().toString();
                    getView().findViewById(R.id.activity_main_message_fragment_chat_send).setEnabled(canSend());
                    break;
                // Forwards the single message chosen from the context menu, which put its id in
                // selectedIds. A missing row shows the failure toast and the loop goes on to the
                // next id.
                case REQUEST_TRANSFER_ONE:
                    {
                        String formattedNumber = NumberFormatter.formatNumber(receiver, countryCode);
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = NumberFormatter.extractNumber(formattedNumber);
                        }
                        Conversation conversation = findOrCreateSession(localUri, formattedNumber, displayName, contactId);
                        // Each message's content bytes become a String in the default charset and
                        // are sent as new text to the picked number's session.
                        for (long id : selectedIds) {
                            Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, id);
                            Cursor c = baseActivity.getContentResolver().query(uri, null, null, null, null, null);
                            if (CursorHelper.moveToFirst(c)) {
                                Message message = Message.fromCursor(c);
                                if ("examplecarrier".equals("sms") || "examplecarrier".equals("examplecarrier")) {
                                    String number = NumberFormatter.extractNumber(formattedNumber);
                                    sendMessage(displayName, number, new String(message.getContent()), conversation.getConversationId());
                                } else {
                                    Message forwarded = new Message
                                            (conversation.getConversationId(), displayName, message.getDescription(), Message.MessageStatus.Failed, true);
                                    forwarded.setMimeAndContent(message.getMimeType(), message.getContent());
                                    forwarded.setMessageId(baseActivity.presenceNotifier.sendDataMessage(formattedNumber, message.getMimeType(), false, message.getContent()));
                                    ContentValues values = forwarded.toContentValues();
                                    baseActivity.getContentResolver().insert(MessageContract.CONTENT_URI, values);
                                }
                            } else {
                                Toast.makeText(baseActivity, getString(R.string.chat_transfer_failed), Toast.LENGTH_LONG).show();
                            }

                            CursorHelper.close(c);
                        }
                    }
                    break;
                // Forwards each checked message separately, through the same steps as the
                // single-message case; the success toast shows once after the loop.
                case REQUEST_TRANSFER_SELECTED:
                {
                    String formattedNumber = NumberFormatter.formatNumber(receiver, countryCode);
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = NumberFormatter.extractNumber(formattedNumber);
                    }
                    Conversation conversation = findOrCreateSession(localUri, formattedNumber, displayName, contactId);
                    // With nothing selected, the filter matches no row.
                    String idFilter = buildIdFilter();
                    // The query uses the IN filter from buildIdFilter with no selection arguments.
                    Cursor c = CursorHelper.query(getActivity().getContentResolver(), MessageContract.CONTENT_URI, null, idFilter, null, null);

                    while (CursorHelper.moveToNext(c)) {
                        Message message = Message.fromCursor(c);
                        if ("examplecarrier".equals("sms") || "examplecarrier".equals("examplecarrier")) {
                            String number = NumberFormatter.extractNumber(formattedNumber);
                            sendMessage(displayName, number, new String(message.getContent()), conversation.getConversationId());
                        } else {
                            Message forwarded = new Message
                                    (conversation.getConversationId(), displayName, message.getDescription(), Message.MessageStatus.Failed, true);
                            forwarded.setMimeAndContent(message.getMimeType(), message.getContent());
                            forwarded.setMessageId(baseActivity.presenceNotifier.sendDataMessage(formattedNumber, message.getMimeType(), false, message.getContent()));
                            ContentValues values = forwarded.toContentValues();
                            baseActivity.getContentResolver().insert(MessageContract.CONTENT_URI, values);
                        }
                    }

                    CursorHelper.close(c);
                    Toast.makeText(baseActivity, getString(R.string.chat_transfer_success), Toast.LENGTH_LONG).show();
                }
                break;
                // Joins every checked message into one text, with "\r\n" after each. For example,
                // "hi" and "ok" become "hi\r\nok\r\n", which is sent once.
                case REQUEST_TRANSFER_ALL:
                {
                    String formattedNumber = NumberFormatter.formatNumber(receiver, countryCode);
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = NumberFormatter.extractNumber(formattedNumber);
                    }
                    Conversation conversation = findOrCreateSession(localUri, formattedNumber, displayName, contactId);
                    // With no rows checked, the joined text stays empty, and sendMessage returns
                    // -1 without sending.
                    String idFilter = buildIdFilter();
                    Cursor c = CursorHelper.query(getActivity().getContentResolver(), MessageContract.CONTENT_URI, null, idFilter, null, null);

                    // all selected messages are joined into one
                    Message message = null;
                    while (CursorHelper.moveToNext(c)) {
                        message = Message.fromCursor(c);
                        messageContent = messageContent + new String(message.getContent()) + "\r\n";
                    }

                    CursorHelper.close(c);
                    if ("examplecarrier".equals("sms") || "examplecarrier".equals("examplecarrier")) {
                        String number = NumberFormatter.extractNumber(formattedNumber);
                        sendMessage(displayName, number, messageContent, conversation.getConversationId());
                    } else {
                        Message forwarded = new Message
                                (conversation.getConversationId(), displayName, message.getDescription(), Message.MessageStatus.Failed, true);
                        forwarded.setMimeAndContent(message.getMimeType(), messageContent.getBytes());
                        forwarded.setMessageId(baseActivity.presenceNotifier.sendDataMessage(formattedNumber, message.getMimeType(), false, messageContent.getBytes()));
                        ContentValues values = forwarded.toContentValues();
                        baseActivity.getContentResolver().insert(MessageContract.CONTENT_URI, values);
                    }
                    Toast.makeText(baseActivity, getString(R.string.chat_transfer_success), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resotCode, data);
    }

    /**
     * Handles the transfer-style dialog opened from the selection bar. The checked ids are copied
     * into selectedIds first, because they are read only after the picker activity returns.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        final int chat_selectall = 0;
        final int chat_select = 1;

        ArrayList<Long> ids = adapter.getCheckedIds();
        selectedIds.clear();
        selectedIds.addAll(ids);

        Intent intent = new Intent();
        intent.setClass(baseActivity, PortActivityPhoneNumberSelect.class);
        // Item 0 starts the joined-forward request and item 1 the one-by-one forward request; any
        // other index starts nothing.
        switch (which){
            case chat_selectall:baseActivity.startActivityForResult(intent, REQUEST_TRANSFER_ALL); break;
            case chat_select:baseActivity.startActivityForResult(intent, REQUEST_TRANSFER_SELECTED); break;
        }
    }

    /**
     * Click handler for the contact picker button, the send button, and the two buttons of the
     * selection bar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_main_message_fragment_chat_select_contact:
                Intent intent = new Intent();
                intent.setClass(baseActivity, PortActivityPhoneNumberSelect.class);
                baseActivity.startActivityForResult(intent, REQUEST_PICK_CONTACT);
                break;
            case R.id.activity_main_message_fragment_chat_send:
                sendComposedMessage();
                break;
            case R.id.bottombar_right:
                    {
                        List<Long> ids = adapter.getCheckedIds();
                        // Deletes the checked rows; for example, ids [3,7] give "_id IN (3,7)".
                        // Selection mode then ends. Nothing is deleted when none are checked, and it stays on.
                        String idFilter = " IN (";
                        int max = ids.size();
                        if (max > 0){
                            int i = 0;
                            for (;i<max;i++){
                                idFilter += ids.get(i);
                                idFilter += i + 1 != max ? ",":")";
                            }
                            idFilter = "_id" + idFilter;
                            baseActivity.getContentResolver().delete(MessageContract.CONTENT_URI, idFilter, null);
                            exitSelectionMode();
                        }
                    }
                    break;

            // Shows the transfer-style list, with this fragment as its listener; the choice
            // arrives in onClick(DialogInterface, int).
            case R.id.bottombar_left:
                    new AlertDialog.Builder(baseActivity).setItems(R.array.transfer, this).setTitle(R.string.chat_transfer_style).show();
                    break;
        }
    }

    /**
     * Handles the long-press menu for the row in info.id. Delete and copy end the selection mode
     * that onCreateContextMenu turned on; transfer and more leave it on. It always returns the
     * superclass result.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.menu_chat_context_delete:{
                Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, info.id);
                // Deletes a single row by appending its id to the messages Uri.
                baseActivity.getContentResolver().delete(uri, null, null);
                exitSelectionMode();
                break;
            }
            case R.id.menu_chat_context_copy:{
                Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, info.id);
                Cursor c = baseActivity.getContentResolver().query(uri, null, null, null, null, null);
                if (CursorHelper.moveToFirst(c)) {
                    Message m = Message.fromCursor(c);
                    ClipboardManager clipboard = (ClipboardManager) baseActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip's label is the message MIME type, and its text is the content bytes
                    // decoded with the default charset.
                    ClipData clip = ClipData.newPlainText(m.getMimeType(), new String(m.getContent()));
                    clipboard.setPrimaryClip(clip);
                }
                CursorHelper.close(c);
                exitSelectionMode();
                break;
            }
            case R.id.menu_chat_context_transfer:
                // The single id replaces any earlier selection, so the forward case sends only
                // this message.
                selectedIds.clear();
                selectedIds.add(info.id);
                Intent intent = new Intent();
                intent.setClass(baseActivity, PortActivityPhoneNumberSelect.class);
                baseActivity.startActivityForResult(intent, REQUEST_TRANSFER_ONE);
                break;
            case R.id.menu_chat_context_more:
                enterSelectionMode();
                break;
            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the row menu, marks the pressed row as checked and enters selection mode, so
     * multi-select is already on when the menu opens.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = new MenuInflater(baseActivity);
        menuInflater.inflate(R.menu.menu_chat_context, menu);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        adapter.setItemChecked(info.targetView, info.id, true);
        enterSelectionMode();
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * Builds the message loader (this session's rows, oldest first) or the contact loader (the one
     * contacts row whose _id is remoteContactId). Both read the fields at the time of the call, so
     * a change requires a restart.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        switch (loaderId) {
            case messageLoaderId: {
                Account account = AccountManager.getDefaultAccount(baseActivity);
                String[] values = {"" + sessionId};
                // With no default account, the message case breaks out and null is returned, so no
                // message loader is created.
                if (account != null) {
                    account.getLocalUri();
                    return new CursorLoader
                            (baseActivity, MessageContract.CONTENT_URI, null, "session_id=?", values, "messagetime ASC");
                }
                break;
            }
            case contactLoaderId: {
                String[] values = {"" + remoteContactId};
                return new CursorLoader
                        (baseActivity, ContactsTable.CONTENT_URI, null, "_id=?", values, null);

            }
        }
        return null;
    }

    /**
     * With a receiver present, the normal group shows with video both hidden and disabled; without
     * one, the no-receiver group is hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_chat_single, menu);
        if (IntParser.isEmpty(receiver) == false) {

            menu.setGroupVisible(R.id.chat_group_normal, true);
            menu.findItem(R.id.menu_chat_video).setVisible(false);
            menu.findItem(R.id.menu_chat_video).setEnabled(false);
        } else {
            menu.setGroupVisible(R.id.chat_group_none, false);
        }
    }

    /**
     * The arguments must hold a Bundle under EXTRA_ARGS. It supplies the session id and highlight
     * id, plus the receiver, name and contact id when there is no session yet. The default account
     * then fills the country code, local number and user name.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Bundle args = getArguments().getBundle("EXTRA_ARGS");
        sessionId = args.getInt(PortActivityChat.EXTRA_SESSION);
        highlightMessageId = args.getLong(PortActivityChat.EXTRA_POSITION);
        // An existing session ignores the argument receiver; setupViews reads the receiver from
        // the conversation row instead.
        if (sessionId <= 0) {
            receiver = args.getString(PortActivityChat.EXTRA_URI);
            displayName = args.getString(PortActivityChat.EXTRA_DEST);
            contactId = args.getInt(PortActivityChat.EXTRA_CONTACT_ID);
        }
        Account account = AccountManager.getDefaultAccount(baseActivity);
        if (account != null) {
            countryCode = account.getCountryCode();
            localUri = account.getLocalUri();
            accountName = account.getUserName();
        }

        // Inflated with a null parent, so the layout is not attached here and the container's
        // layout params don't apply to its root.
        return inflater.inflate(R.layout.activity_main_message_fragment_chat, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Row clicks matter only in multi-select mode, where they toggle the row's checked state and
     * refresh the count and buttons.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (messageList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            adapter.setItemChecked(view, id, !adapter.isItemChecked(id));
            updateSelectionMenu();
        }
    }

    /**
     * Returns false so the list still goes on to open the context menu built in
     * onCreateContextMenu.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        enterSelectionMode();
        return false;
    }

    /**
     * Casts the raw result to Cursor, since the fragment implements the raw LoaderCallbacks type.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        handleLoaderResult(loader, (Cursor) data);
    }

    /**
     * Only the message cursor is held by the adapter, so only that loader's reset swaps it out;
     * the contact cursor is used only while its result is applied.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == messageLoaderId) adapter.swapCursor(null);
    }

    /**
     * Calls need a receiver; select-all and clear-all update the menu before redrawing; home
     * leaves selection mode if it is on, otherwise it defers to the superclass. Every item is
     * reported handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_chat_audio:
                if (IntParser.isEmpty(receiver) == false) {
                    baseActivity.makeCall(remoteContactId, receiver, Call.MEDIA_TYPE_AUDIO);
                }
                break;

            case R.id.menu_chat_add:
                handleAddAction();
                break;

            case R.id.menu_chat_video:
                if (IntParser.isEmpty(receiver) == false) {
                    baseActivity.makeCall(remoteContactId, receiver, Call.MEDIA_TYPE_VIDEO);
                }
                break;

            case R.id.menu_chat_selectall:
                adapter.selectAll();
                updateSelectionMenu();
                adapter.notifyDataSetChanged();

                break;
            case R.id.menu_chat_clearall:
                adapter.clearChecked();
                updateSelectionMenu();
                adapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                if (messageList != null && messageList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
                    exitSelectionMode();
                    break;
                }
                super.onOptionsItemSelected(item);
                break;
            default:
                break;
        }
        clearPendingState();
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * toolbar and bottomBar are assigned before setupViews starts the loaders whose results set
     * the toolbar title. bottomBar comes from the activity's view tree, not the fragment's.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bottomBar = (FrameLayout) baseActivity.findViewById(R.id.activity_chat_bottombar);
        toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        setupToolbar(view, null, true);
        setupViews(view);
    }
}
