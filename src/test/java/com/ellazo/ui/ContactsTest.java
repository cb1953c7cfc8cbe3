/*
 * UI tests of the contacts tab on the signed-in main screen. Contacts are added through the editor
 * activity, which writes them to the contacts provider. The tab's pages are read through their
 * adapters: device contacts at index 0 and SIP friends at index 1. Loading is asynchronous, so the
 * tests poll with waitFor instead of checking once. The helpers lay out the window at a fixed size
 * so list rows exist, find rows by their text, and click or long-click them as a tap would. Before
 * each sign-in, freshContactManager puts a new manager singleton in place.
 */
package com.ellazo.ui;

import static com.ellazo.TestSupport.idle;
import static com.ellazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.TestSupport;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.util.ContactLookupTask;
import com.sms.telecomniue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Device contacts and SIP friends, from the main screen's contacts tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactsTest {
    Activity main;
    ContactsTabFragment tab;

    @Before
    public void openContactsTab() {
        // This must run before sign-in, so the new manager is the one the signed-in screens use.
        freshContactManager();
        main = TestSupport.signIn("100", "secret", "example.com");
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_CONTACT).select();
        idle();
        // Selecting the tab creates its fragment, which the activity keeps in its fragment cache
        // under the tab index.
        tab = (ContactsTabFragment) ((EllaZoBaseActivity) main).getFragmentCache().get(PortActivityMain.TAB_CONTACT);
    }

    /**
     * The contact manager as after a process start: the singleton outlives Robolectric's
     * application, with its cache and raw-contact versions of the previous test.
     */
    static void freshContactManager() {
        // Stops the old instance, then sets the static field to a new instance made through the
        // private constructor.
        ContactManager.getInstance().stop();
        try {
            Field instance = ContactManager.class.getDeclaredField("instance");
            Constructor<ContactManager> create = ContactManager.class.getDeclaredConstructor();
            instance.setAccessible(true);
            create.setAccessible(true);
            instance.set(null, create.newInstance());
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes a test failure and is not skipped.
            throw new AssertionError(e);
        }
    }

    static void menu(View root, int itemId) {
        ((Toolbar) root.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Menu add on the page shown, then the editor filled with a name and its first number. */
    Activity addInEditor(String name, String number) {
        menu(tab.getView(), R.id.menu_contact_add);
        Activity edit = TestSupport.startNextActivity();
        ((EditText) edit.findViewById(R.id.edit_name)).setText(name);
        ((EditText) edit.findViewById(R.id.activity_main_contact_fragment_lvitem_phone)).setText(number);
        // Saving must finish the editor; the assertion below checks that.
        menu(edit.getWindow().getDecorView(), R.id.menu_contact_save);
        assertTrue(edit.isFinishing());
        return edit;
    }

    /** Index letter -> names, as the contacts page groups them. */
    List<String> contactGroups() {
        ExpandableListView list = (ExpandableListView) tab.pages[0].getView().findViewById(R.id.contacts_listView);
        List<String> groups = new ArrayList<String>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Each entry is the group key followed by its children's display names, for example "A
            // Anna".
            StringBuilder group = new StringBuilder((String) list.getExpandableListAdapter().getGroup(g));
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                group.append(' ').append(((Contact) list.getExpandableListAdapter().getChild(g, c)).getDisplayName());
            }
            groups.add(group.toString());
        }
        return groups;
    }

    /** The laid-out row showing the text. */
    static View row(ListView list, String name) {
        View root = list.getRootView();
        // Measuring and laying out the root at 720 × 1280 makes the list create its child rows.
        // Without this, getChildCount is 0 and no row is found.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<View>();
            // Android matches this text ignoring case and by containment, so the first child row
            // whose text contains the name is returned.
            list.getChildAt(i).findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void click(ListView list, View row) {
        int position = list.getPositionForView(row);
        // The position and id come from the row itself, so the click listener gets the same
        // arguments a tap would give.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    static void longClick(ListView list, View row) {
        int position = list.getPositionForView(row);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        // The registered long-click listener is called directly with the row's position and id.
        listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** A second raw contact holding the number, joined to the named contact as a linked account is. */
    void linkedNumber(String name, String number) {
        // An empty raw contact is created, and its phone row is written to the data table.
        long raw = ContentUris.parseId(main.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
        SQLiteOpenHelper store = ReflectionHelpers.getField(main.getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY).getLocalContentProvider(), "helper");
        // Moves the raw contact under the named contact. The delete below then removes the contact
        // row created for it, whose id is taken to equal the raw id.
        store.getWritableDatabase().execSQL("UPDATE raw_contacts SET contact_id = (SELECT _id FROM contacts"
                + " WHERE display_name=?) WHERE _id=?", new Object[]{name, raw});
        store.getWritableDatabase().execSQL("DELETE FROM contacts WHERE _id=?", new Object[]{raw});
    }

    Cursor phonesOf(String name) {
        return main.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, "display_name=?", new String[]{name}, null);
    }

    @Test
    public void addedContactsShowUnderIndexLettersAndSearchNarrowsThem() {
        addInEditor("Bob", "200");
        addInEditor("Anna", "100");
        // The later-added name sorts first: groups follow the index letters, not the order of
        // insertion.
        waitFor(() -> contactGroups().toString().equals("[A Anna, B Bob]"));

        SearchView search = (SearchView) ((Toolbar) tab.getView().findViewById(R.id.toolBar)).getMenu()
                .findItem(R.id.menu_contact_search).getActionView();
        // Submits the query. Only names matching "Bo" remain, and their index letters with them.
        search.setQuery("Bo", true);
        waitFor(() -> contactGroups().toString().equals("[B Bob]"));
    }

    @Test
    public void detailCallsFavouritesAndEditsTheContact() {
        addInEditor("Carl", "300");
        waitFor(() -> contactGroups().size() == 1);
        ExpandableListView list = (ExpandableListView) tab.pages[0].getView().findViewById(R.id.contacts_listView);
        click(list, row(list, "Carl"));
        Activity detail = TestSupport.startNextActivity();

        ListView phones = (ListView) detail.findViewById(R.id.detail_phones);
        assertEquals("300", ((Contact.CheckableEntry) phones.getAdapter().getItem(0)).getAddress());
        // Clears the log, so the call check only sees log lines written after the tap.
        ShadowLog.clear();
        phones.getAdapter().getView(0, null, phones)
                .findViewById(R.id.activity_main_contact_fragment_detail_audiocall).performClick();
        idle();
        // The call shows up as an engine log line that starts with "call(" and contains the
        // number.
        assertTrue(ShadowLog.getLogsForTag("PortSipSdk").stream().anyMatch(l -> l.msg.startsWith("call(") && l.msg.contains("300")));

        // Checking the favourite box stores starred = 1 on the contact.
        shadowOf((View) detail.findViewById(R.id.fragment_detail_favorite)).checkedPerformClick();
        Cursor starred = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, "display_name='Carl'", null, null);
        assertTrue(starred.moveToFirst());
        assertEquals(1, starred.getInt(0));

        // A note and a website are no organization; an organization holding only a job
        // description survives a save.
        Cursor carlId = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, "display_name='Carl'", null, null);
        assertTrue(carlId.moveToFirst());
        int carl = carlId.getInt(0);
        for (String kind : new String[]{Organization.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE}) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.RAW_CONTACT_ID, carl);
            row.put(ContactsContract.Data.MIMETYPE, kind);
            // All three rows carry the same text. The organization keeps it in its job description
            // field; the note and the website keep it in data1. The contact id is used as the raw
            // contact id.
            row.put(kind.equals(Organization.CONTENT_ITEM_TYPE) ? Organization.JOB_DESCRIPTION : "data1", "Buyer");
            main.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
        // Loading the contact finds exactly one organization: the note and the website are not
        // counted as organizations.
        assertEquals(1, ContactManager.loadContact(main, ContactsContract.Contacts.CONTENT_URI, carl).getOrganizations().size());

        menu(detail.getWindow().getDecorView(), R.id.menu_contact_edit);
        Activity edit = TestSupport.startNextActivity();
        EditText number = (EditText) edit.findViewById(R.id.activity_main_contact_fragment_lvitem_phone);
        assertEquals("300", number.getText().toString());
        number.setText("301");
        menu(edit.getWindow().getDecorView(), R.id.menu_contact_save);
        Cursor stored = phonesOf("Carl");
        // After the edit there is still a single phone row, now holding the new number; the number
        // is replaced, not added.
        assertEquals(1, stored.getCount());
        assertTrue(stored.moveToFirst());
        assertEquals("301", stored.getString(0));
        // The save keeps the organization row that holds only a job description.
        assertEquals(1, main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "mimetype=?",
                new String[]{Organization.CONTENT_ITEM_TYPE}, null).getCount());
    }

    @Test
    public void multiSelectLeavesOnBackOpensAChatAndDeletesTheContact() {
        addInEditor("Dora", "400");
        addInEditor("Emil", "401");
        waitFor(() -> contactGroups().size() == 2);
        ExpandableListView list = (ExpandableListView) tab.pages[0].getView().findViewById(R.id.contacts_listView);
        longClick(list, row(list, "Dora"));
        longClick(list, row(list, "Emil"));
        // Back with a selection ends multi-select and removes the bottom bar. The activity does
        // not finish.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertNull(main.findViewById(R.id.bottom_toolbar));
        // With one contact selected, the left button reads "Message" and opens a chat whose URI is
        // that contact's number.
        longClick(list, row(list, "Dora"));
        TextView message = (TextView) main.findViewById(R.id.bottombar_left);
        assertEquals("Message", message.getText().toString());
        message.performClick();
        Intent chat = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals("400", chat.getStringExtra(PortActivityChat.EXTRA_URI));

        longClick(list, row(list, "Dora"));
        // The right button deletes the selected contact. The other contact keeps its phone row,
        // and the main tabs are shown again.
        main.findViewById(R.id.bottombar_right).performClick();
        idle();

        assertEquals(0, phonesOf("Dora").getCount());
        assertEquals(1, phonesOf("Emil").getCount());
        waitFor(() -> contactGroups().toString().equals("[E Emil]"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.activity_main_tabs).getVisibility());
    }

    @Test
    public void initialsTakeEveryWordOfTheName() {
        Contact contact = new Contact(1, "Ann Marie Lee");
        // Each word of the name gives its first letter, so a three-word name gives three initials.
        contact.setInitialsFrom("Ann Marie Lee");
        assertEquals("AML", contact.getAvatarText());
    }

    @Test
    public void friendAddedByNameIsSubscribedOnTheAccountDomainAndShowsPresence() {
        ((TabLayout) tab.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        Activity edit = addInEditor("Fay", "fay");
        assertTrue(edit.getIntent().getBooleanExtra("friend", false));
        // A bare name is subscribed as a sip URI on the account's domain.
        assertEquals(1, TestSupport.engine("subscribePresence(sip:fay@example.com,").size());

        ListView friends = (ListView) tab.pages[1].getView().findViewById(R.id.friend_listView);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        TextView presence = row(friends, "Fay").findViewById(R.id.friend_item_textView_presence);
        // A friend shows as offline until presence is reported.
        assertEquals(main.getString(R.string.status_offline), presence.getText().toString());
        longClick(friends, row(friends, "Fay"));
        longClick(friends, row(friends, "Fay"));
        // After two long clicks on the same row, back leaves no bottom bar.
        main.onBackPressed();
        assertNull(main.findViewById(R.id.bottom_toolbar));

        // A presence report for the friend's URI updates the row's text to online.
        PortSipClient.getInstance().reportPresence("sip:fay@example.com", "Fay", "Online", true);
        waitFor(() -> ((TextView) row(friends, "Fay").findViewById(R.id.friend_item_textView_presence))
                .getText().toString().equals(main.getString(R.string.status_online)));
    }

    @Test
    public void listsKeepTheirRowsAfterATabChange() {
        // An incoming message creates a session, so the messages tab has one row.
        PortSipClient.getInstance().reportMessage("sip:1002@example.com", "Ann", "text", "plain", "hi".getBytes());
        addInEditor("Anna", "100");
        ((TabLayout) tab.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        idle();
        addInEditor("Fay", "fay");
        waitFor(() -> ((ListView) tab.pages[1].getView().findViewById(R.id.friend_listView)).getCount() == 1);
        TabLayout tabs = main.findViewById(R.id.activity_main_tabs);
        tabs.getTabAt(PortActivityMain.TAB_MESSAGE).select();
        idle();
        ListView sessions = ((EllaZoBaseActivity) main).getFragmentCache().get(PortActivityMain.TAB_MESSAGE)
                .getView().findViewById(R.id.messages_listView);
        waitFor(() -> sessions.getCount() == 1);

        // Switching to another tab and back must leave every list with its rows.
        tabs.getTabAt(PortActivityMain.TAB_HISTORY).select();
        idle();
        tabs.getTabAt(PortActivityMain.TAB_CONTACT).select();
        idle();
        waitFor(() -> contactGroups().toString().equals("[A Anna, F Fay]"));
        waitFor(() -> ((ListView) tab.pages[1].getView().findViewById(R.id.friend_listView)).getCount() == 1);
        tabs.getTabAt(PortActivityMain.TAB_MESSAGE).select();
        idle();
        waitFor(() -> ((ListView) ((EllaZoBaseActivity) main).getFragmentCache().get(PortActivityMain.TAB_MESSAGE)
                .getView().findViewById(R.id.messages_listView)).getCount() == 1);
    }

    @Test
    public void editedFriendAddressFollowsToItsEntryAndIsSubscribed() {
        ((TabLayout) tab.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        addInEditor("Hana", "hana");
        ListView friends = (ListView) tab.pages[1].getView().findViewById(R.id.friend_listView);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        click(friends, row(friends, "Hana"));
        Activity detail = TestSupport.startNextActivity();
        menu(detail.getWindow().getDecorView(), R.id.menu_contact_edit);
        Activity edit = TestSupport.startNextActivity();
        EditText address = edit.findViewById(R.id.activity_main_contact_fragment_lvitem_phone);
        // Replacing through the Editable runs the field's input filters, as typing does.
        address.getText().replace(0, address.length(), "hana"); // typed, so through the field's filters
        // Text put in from a part of a longer one, as autocorrect does, adds only that part.
        address.getText().append("12", 1, 2);
        menu(edit.getWindow().getDecorView(), R.id.menu_contact_save);

        // The edited address is expanded on the account domain and subscribed.
        assertEquals(1, TestSupport.engine("subscribePresence(sip:hana2@example.com,").size());
        Cursor entries = main.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                "display_name='Hana' AND data1 LIKE 'sip:%'", null, "data1");
        // Both sip rows under this contact hold the new address, so the entry follows the edit.
        assertEquals(2, entries.getCount());
        while (entries.moveToNext()) {
            assertEquals("sip:hana2@example.com", entries.getString(0));
        }
    }

    @Test
    public void numberPickerReturnsThePickedNumber() {
        addInEditor("Gus", "500");
        linkedNumber("Gus", "501");
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(PortActivityMain.TAB_DIAL).select();
        idle();
        main.findViewById(R.id.dialpad_selectnumber).performClick();
        // The request intent is kept so the picker's result can be fed back to the main screen
        // later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity picker = TestSupport.startNextActivity();

        ExpandableListView list = (ExpandableListView) picker.findViewById(R.id.contacts_listView);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Groups are expanded so each number appears as a child row that row can find.
            list.expandGroup(g);
        }
        // The linked raw contact's number must also be listed, or row fails.
        row(list, "501");
        View number = row(list, "500");
        click(list, number);
        shadowOf(picker).clickMenuItem(R.id.menu_phone_select_finish);
        // The finish item returns the picked number and the contact's display name.
        Intent result = shadowOf(picker).getResultIntent();
        assertNotNull(result);
        assertEquals("500", result.getStringExtra("number"));
        assertEquals("Gus", result.getStringExtra("displayname"));

        // Feeding the result back puts the picked number into the dial pad's field.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        idle();
        assertEquals("500", ((TextView) main.findViewById(R.id.dialpad_phonenumber)).getText().toString());
    }

    @Test
    public void lookupLinksAStoredRemoteToTheDeviceContactWithItsSipAddress() {
        ((TabLayout) tab.getView().findViewById(R.id.tabLayout)).getTabAt(1).select();
        // A friend saved with a full sip URI keeps it as its address.
        addInEditor("Hal", "sip:hal@example.com");
        assertLinked("sip:hal@example.com", "Hal");
    }

    @Test
    public void lookupLinksAPlainNumberAndASipUriToTheContactWhosePhoneMatchesThem() {
        addInEditor("Gus", "500");
        assertLinked("500", "Gus");
        // Each pair matches on user and host (and port); only the second also on the scheme.
        addInEditor("Ida", "ida@example.com");
        addInEditor("Ivo", "sip:ida@example.com");
        assertLinked("sip:ida@example.com", "Ivo");
        addInEditor("Jan", "jo@example.com:5070");
        addInEditor("Jo", "sip:jo@example.com:5070");
        assertLinked("sip:jo@example.com:5070", "Jo");
    }

    /** A stored remote row for remoteUri, looked up, ends linked to the device contact named name. */
    void assertLinked(String remoteUri, String name) {
        ContentValues values = new ContentValues();
        values.put("remote_uri", remoteUri);
        values.put("remote_display_name", name);
        // Inserts a remote row for the URI. Its id is what the lookup task links to a device
        // contact.
        Uri remote = main.getContentResolver().insert(DatabaseContract.ContactsTable.CONTENT_URI, values);

        // The task runs asynchronously, so the link is awaited with waitFor.
        new ContactLookupTask().execute(main, (int) ContentUris.parseId(remote), remoteUri);
        Cursor contact = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, "display_name=?", new String[]{name}, null);
        assertTrue(contact.moveToFirst());
        waitFor(() -> {
            Cursor row = main.getContentResolver().query(remote, new String[]{"rcontact_id"}, null, null, null);
            // The remote row is linked when its rcontact_id equals the device contact's id.
            return row.moveToFirst() && row.getInt(0) == contact.getInt(0);
        });
    }
}
