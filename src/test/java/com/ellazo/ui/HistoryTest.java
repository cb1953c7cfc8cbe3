/*
 * Robolectric tests that drive the signed-in main screen through its history tab, a history
 * group's detail, the contact picker and editor, and the recordings list and player. Setup signs
 * in, dials 1001 twice and then misses a call from Carol, so every test starts with those three
 * calls stored in that order. Helpers select the history tab, read each row's name from its
 * adapter, read the stored calls in insertion order, and open a group's detail through the
 * activity's fragment cache. CallManager is a singleton, so @After clears its calls to keep them
 * out of the next test.
 */
package com.ellazo.ui;

import static com.ellazo.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.TestSupport;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.PreferenceManager;
import com.sms.telecomniue.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The history tab, a group's detail, and the recordings, from the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    Activity main;

    @Before
    public void signInAndMakeThreeCalls() {
        // Loaders and tasks run their background part at once, their results come with idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactsTest.freshContactManager();
        main = TestSupport.signIn("bob", "secret", "pbx.example.com");
        // The order matters: the list shows Carol in row 0 and the 1001 group in row 1, which is
        // why most tests open row 1.
        dialledCall("1001");
        dialledCall("1001");
        missedCall("sip:carol@pbx.example.com", "Carol");
    }

    /** A number dialled on the dial pad, answered by the stand-in, hung up on the in-call screen. */
    void dialledCall(String number) {
        // Each digit clicks the button whose id name is "activity_main_fragment_dial_" plus that
        // digit, found by name at run time; for "1001" that is _1, _0, _0, _1, so only characters
        // with such an id can be dialled.
        for (char c : number.toCharArray()) {
            main.findViewById(main.getResources().getIdentifier("activity_main_fragment_dial_" + c, "id",
                    main.getPackageName())).performClick();
        }
        // The audio button places the call, and idle() lets the in-call screen be started.
        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        idle();
        // startNextActivity launches the in-call screen that was asked for; hanging up ends the
        // call so it is stored, and the second idle() lets that finish.
        TestSupport.startNextActivity().findViewById(R.id.incall_hangup).performClick();
        idle();
    }

    @After
    public void dropCalls() {
        // Without this, calls held by the singleton would carry over into later tests.
        CallManager.getInstance().clearCalls();
    }

    /** A call comes in and is hung up on the in-call screen before it is answered. */
    void missedCall(String from, String name) {
        // Hanging up before answering leaves this stored under the name given here, as "Carol".
        PortSipClient.getInstance().reportIncomingCall(from, name, false);
        idle();
        TestSupport.startNextActivity().findViewById(R.id.incall_hangup).performClick();
        idle();
    }

    /**
     * Tab 3 is history; executePendingTransactions attaches its fragment at once and idle()
     * delivers the loaded rows, so the list is filled when returned.
     */
    ListView historyTab() {
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(3).select();
        main.getFragmentManager().executePendingTransactions();
        idle();
        return (ListView) main.findViewById(R.id.history_list);
    }

    /**
     * Each row is built fresh with getView(i, null, list), with no recycled view, and its name
     * text is read; a group of two calls to one number reads "1001(2)".
     */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.history_detail_call_name)).getText().toString());
        }
        return names;
    }

    /**
     * Sorting by _id gives insertion order, and each row's displayname column is read, which holds
     * the dialled number for calls made from the dial pad.
     */
    List<String> storedCalls() {
        List<String> rows = new ArrayList<String>();
        Cursor c = main.getContentResolver().query(DatabaseContract.CallsTable.CONTENT_URI, null, null, null, "_id");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("displayname")));
        }
        c.close();
        return rows;
    }

    @Test
    public void callsOfOneNumberShowAsOneRowWithTheirCount() {
        // Three calls yield two rows: the two calls to 1001 fold into one row with their count,
        // and Carol's missed call sits above them.
        assertEquals("[Carol, 1001(2)]", names(historyTab()).toString());
    }

    @Test
    public void detailOfAGroupListsItsCallsAndCallsBack() {
        HistoryDetailFragment detail = openDetail(1);
        assertTrue(detail.isVisible());
        assertEquals("1001", ((TextView) detail.getView()
                .findViewById(R.id.activity_main_contact_fragment_detail_username)).getText().toString());
        // One group holding two children, the two calls to 1001.
        ExpandableListAdapter calls = detail.callDetailAdapter;
        assertEquals(1, calls.getGroupCount());
        assertEquals(2, calls.getChildrenCount(0));
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(4).select();
        historyTab(); // back on the detail, its loader hands over the same cursor again
        // The count must stay at two after the reload, neither doubled nor emptied.
        assertEquals(2, detail.callDetailAdapter.getChildrenCount(0));

        detail.getView().findViewById(R.id.fragment_detail_video).performClick();
        idle();
        // Only "call(" entries from the PortSipSdk tag are counted: two from the setup dials plus
        // this call back make three.
        List<String> engineCalls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PortSipSdk")) {
            if (item.msg.startsWith("call(")) {
                engineCalls.add(item.msg);
            }
        }
        assertEquals(3, engineCalls.size());
        // The call back goes to 1001 at the signed-in domain, with the two flags shown.
        assertTrue(engineCalls.get(2), engineCalls.get(2).startsWith("call(sip:1001@pbx.example.com, true, true"));
        // The call back is stored as a fourth row after the three from setup.
        assertEquals("[1001, 1001, Carol, 1001]", storedCalls().toString());

        // Back returns to the list.
        main.onBackPressed();
        // Applies the back stack pop before the list's visibility is checked.
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.findViewById(R.id.history_list).isShown());
    }

    /**
     * Clicks the row with its own item id, applies the transaction and lets loaders deliver, then
     * takes the detail from the activity's fragment cache under HistoryFragment.KEY_DETAIL.
     */
    HistoryDetailFragment openDetail(int row) {
        ListView list = historyTab();
        list.performItemClick(null, row, list.getItemIdAtPosition(row));
        main.getFragmentManager().executePendingTransactions();
        idle();
        return (HistoryDetailFragment) ((EllaZoBaseActivity) main).getFragmentCache().get(HistoryFragment.KEY_DETAIL);
    }

    @Test
    public void detailAddsTheNumberToAPickedContact() {
        // Ann with number 1002 is inserted before the detail opens, so the picker has exactly one
        // contact to list.
        Contact ann = new Contact(-1, "Ann");
        Contact.StructuredName name = new Contact.StructuredName(-1, null, 0, null);
        name.setGivenName("Ann");
        ann.addName(name);
        ann.addPhone(new Contact.Phone(-1, "1002", 2, null));
        ContactManager.insertContact(main, ann, null);
        HistoryDetailFragment detail = openDetail(1);
        detail.getView().findViewById(R.id.hisroty_fragment_detail_addtocontact).performClick();
        // getNextStartedActivity hands back the intent rather than launching it, so the picker is
        // built by hand from that same intent below.
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityContactSelect.class.getName(), pick.getComponent().getClassName());
        // The picker lists Ann with her number, again after a rotation hands it the same rows; finish closes it.
        ActivityController<PortActivityContactSelect> picker = Robolectric.buildActivity(PortActivityContactSelect.class, pick).setup();
        idle();
        ContactSelectFragment select = (ContactSelectFragment) picker.get().getFragmentManager().findFragmentById(R.id.conten_fragment);
        assertEquals("1002", ((Contact.CheckableEntry) select.contacts.get(0).getPhones().get(0)).getAddress());
        // recreate() stands for a rotation; the list must still show Ann afterwards.
        picker.recreate();
        idle();
        ExpandableListView contacts = (ExpandableListView) picker.get().findViewById(R.id.contacts_listView);
        assertEquals(1, contacts.getExpandableListAdapter().getGroupCount());
        assertEquals("Ann", ((Contact) contacts.getExpandableListAdapter().getChild(0, 0)).getDisplayName());
        shadowOf(picker.get()).clickMenuItem(R.id.menu_contact_select_finish);
        assertTrue(picker.get().isFinishing());
        // Delivers the picker's answer to the main screen as if it had returned, with the contact
        // id under "contact_select".
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("contact_select", 7));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityContactEdit.class.getName(), edit.getComponent().getClassName());
        // The edit screen receives that same id under "contactid" and the group's number 1001
        // under "contactphone".
        assertEquals(7, edit.getIntExtra("contactid", 0));
        assertEquals("1001", edit.getStringExtra("contactphone"));
    }

    @Test
    public void contactSavedFromTheDetailStaysLinkedWithItsFooterUntilTheNumberLeavesIt() {
        HistoryDetailFragment detail = openDetail(1);
        // Starts a new contact for 1001 from the detail; the name Ivy is saved through the edit
        // screen's toolbar menu.
        detail.getView().findViewById(R.id.hisroty_fragment_detail_newcontact).performClick();
        Activity edit = TestSupport.startNextActivity();
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Ivy");
        ((Toolbar) edit.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.menu_contact_save, 0);
        idle();
        // The link to Ivy is written once; a link reset and written again by each lookup fails here.
        int[] changes = {0};
        // Counts every change under the contacts table; the fifth one fails the assertion, so
        // repeated lookups must not keep rewriting the link. The count sits in an array because
        // the anonymous class can only capture effectively final locals.
        main.getContentResolver().registerContentObserver(DatabaseContract.ContactsTable.CONTENT_URI, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        assertTrue(++changes[0] < 5);
                    }
                });
        detail = openDetail(1);
        assertEquals("Ivy", ((TextView) detail.getView()
                .findViewById(R.id.activity_main_contact_fragment_detail_username)).getText().toString());
        // The favorite box showing means the detail found Ivy linked to 1001.
        assertTrue(detail.getView().findViewById(R.id.fragment_detail_favorite).isShown()); // her footer
        main.onBackPressed();
        // Finds Ivy's id by her display name, taking the first matching row.
        Cursor c = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id"},
                "display_name=?", new String[] {"Ivy"}, null);
        c.moveToFirst();
        int ivy = c.getInt(0);
        ContactManager.setStarred(main, ivy, true); // her contact screen's star
        // Waits until the contact cache reports her starred, so the next detail reads the new
        // value.
        TestSupport.waitFor(() -> ContactManager.getInstance().ensureContactCache().get(ivy).getStarred() == 1);
        detail = openDetail(1);
        assertTrue(((CheckBox) detail.getView().findViewById(R.id.fragment_detail_favorite)).isChecked());
        ContentValues moved = new ContentValues();
        moved.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "1009");
        // data1 is the number column of phone data rows, so this moves every 1001 number to 1009.
        main.getContentResolver().update(ContactsContract.Data.CONTENT_URI, moved, "data1=?", new String[] {"1001"});
        main.onBackPressed();
        detail = openDetail(1); // 1001 is no longer Ivy's: the detail lists none of her numbers
        assertEquals("1001", ((TextView) detail.getView()
                .findViewById(R.id.activity_main_contact_fragment_detail_username)).getText().toString());
        // With 1001 no longer on any contact, the detail falls back to the bare number and lists
        // no contact entries.
        assertEquals(0, detail.contactItems.size());
    }

    @Test
    public void callRecordedWithTheSwitchOnIsListedAndPlaysFromTheDetail() {
        PreferenceManager.getInstance().setBoolean(main, "ytryrey", true);
        // A fourth call, made with the preference set just before it, so it is recorded.
        dialledCall("1001");
        PortActivityRecords records = (PortActivityRecords) TestSupport.startActivity(new Intent(main, PortActivityRecords.class));
        assertEquals(1, records.records.size());

        // After this new call the 1001 group is the most recent, so it is row 0.
        HistoryDetailFragment detail = openDetail(0);
        ExpandableListView calls = (ExpandableListView) detail.getView()
                .findViewById(R.id.activity_main_history_fragment_call_detail);
        // Flat position 1 is the first call under the group header at position 0.
        calls.performItemClick(null, 1, 0);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PortActivityRecordPlayer.class.getName(), play.getComponent().getClassName());
        // The player is given exactly one path, the one recording listed by the records screen.
        assertEquals("[" + records.records.get(0).getValue().getAbsolutePath() + "]",
                play.getStringArrayListExtra("play_set").toString());
    }

    @Test
    public void deletingACheckedRowRemovesItsCalls() {
        ListView list = historyTab();
        // A long click on row 0, Carol's call, switches the list into multiple choice with the
        // bottom bar showing Cancel on the left and the delete action on the right.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
        assertEquals(main.getString(android.R.string.cancel),
                ((TextView) main.findViewById(R.id.bottombar_left)).getText().toString());
        main.findViewById(R.id.bottombar_right).performClick();
        idle();
        // Only Carol's call is removed from the table, and the list then shows the group alone.
        assertEquals("[1001, 1001]", storedCalls().toString());
        assertEquals("[1001(2)]", names(list).toString());
        // Deleting also leaves multiple choice mode.
        assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
    }

    @Test
    public void recordingsAreListedDeletedAndPlayed() throws Exception {
        // Both recordings go into the default recording folder that the records screen lists.
        File folder = main.getExternalFilesDir(main.getString(R.string.prefrence_record_filepath_default));
        File first = record(folder, "first.wav", 1000000L);
        File second = record(folder, "second.wav", 2000000L);
        // Only second.wav gets media info, a 5000 ms duration, which the player shows as 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(second.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(5000, 0));

        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(4).select();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.activity_main_setting_advance).performClick();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(R.id.activity_main_fragment_setting_advance_recdirectory).performClick();
        PortActivityRecords records = (PortActivityRecords) TestSupport.startNextActivity();
        ListView list = (ListView) records.findViewById(R.id.recordfiles_listview);
        assertEquals(2, list.getCount());
        // Binding rows leaves no record file open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            list.getAdapter().getView(1, null, list);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);

        // Row 0 is first.wav, as the check that follows confirms; the right bottom bar button
        // deletes the checked row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        records.findViewById(R.id.bottombar_right).performClick();
        assertFalse(first.exists());
        assertEquals(1, list.getCount());

        // The one remaining row, second.wav, opens in the player, which starts playing it.
        list.performItemClick(null, 0, 0);
        Activity player = TestSupport.startNextActivity();
        idle();
        assertEquals("second.wav", ((TextView) player.findViewById(R.id.player_name)).getText().toString());
        assertEquals("00:00 / 00:05", ((TextView) player.findViewById(R.id.player_position)).getText().toString());
        assertTrue(((PortActivityRecordPlayer) player).player.isPlaying());
    }

    /**
     * Writes a 44-byte file of zeros and fixes its modified time, so tests control the files'
     * times instead of relying on when they were written.
     */
    static File record(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[44]);
        out.close();
        file.setLastModified(modified);
        return file;
    }
}
