/*
 * Lets the user pick one phone number or SIP address from the device contacts and returns it to
 * the calling activity. A CursorLoader reads the contacts table, filtered by the search text when
 * there is some and sorted by a phonebook column. loadContacts turns each row into a Contact keyed
 * by contact id, attaches SIP addresses and phone numbers from two further synchronous queries,
 * then refreshes the shared list behind the expandable adapter. A child click toggles the checked
 * entry and records its number, name and contact id in fields, which the finish menu item puts
 * into the result intent. The side bar scrolls to the first group whose sort key starts with the
 * touched letter.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.ellazo.adapter.ContactSectionAdapter;
import com.ellazo.manager.Contact;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.HintSideBar;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and must cast it
 * to Cursor before passing it to loadContacts.
 */
public class ContactSelectFragment2 extends BaseFragment implements LoaderManager
        .LoaderCallbacks, ExpandableListView
        .OnChildClickListener,
        ContactSideBar.TouchLetterListener {

    /**
     * Used for initLoader and restartLoader, and checked in onCreateLoader and loadContacts so
     * that callbacks for any other loader id are ignored.
     */
    final int loaderId = 152;
    private ExpandableListView listView;
    ContactSectionAdapter adapter = null;
    /**
     * Bundle key that onQueryTextChange writes and onCreateLoader reads; the two must stay
     * identical or the filter is silently lost.
     */
    final String constraintKey = "Constrain";
    /**
     * The same list instance is handed to the adapter in bindViews, so loaders refill it in place
     * rather than replacing it, and the adapter sees changes after notifyDataSetChanged.
     */
    List<Contact> groups = new ArrayList<Contact>();
    /**
     * Current selection, set and cleared by onChildClick; contactId 0 means nothing is chosen, and
     * the finish item refuses to return in that case.
     */
    String phoneNumber;
    String displayName;
    int contactId;

    /**
     * Runs from onViewCreated, before onActivityCreated starts the loader, so adapter and listView
     * exist when loadContacts first runs.
     */
    private void bindViews(View view) {
        listView = (ExpandableListView) view.findViewById(R.id.contacts_listView);
        groups.clear();
        listView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
        adapter = new ContactSectionAdapter(baseActivity, groups);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);

        HintSideBar quickSearchBar = (HintSideBar) view.findViewById(R.id.quick_searchbar);
        quickSearchBar.setOnChooseLetterChangedListener(this);
    }


    /**
     * Called from onLoadFinished on the main thread; the SIP and phone queries below also run
     * there, synchronously, before the list is refreshed.
     */
    public void loadContacts(Loader<Cursor> cursorLoader, Cursor data) {
        if (cursorLoader.getId() == loaderId) {
            long began = System.currentTimeMillis();
            // Keyed by the contact id; insertion order keeps the loader's sort order, and a
            // repeated id replaces the contact while keeping its first position.
            Map<Integer, Contact> rowToContact = new LinkedHashMap<Integer, Contact>();
            Contact contact;
            // Placeholder shown for contacts whose display name is null or empty.
            String noDataString = getString(R.string.activity_main_contact_no_name);
            int contactId;
            String name;
            String emailAddress;
            int photoId;
            int rowId;
            // Column indexes follow the projection in onCreateLoader; reordering that projection
            // breaks these reads. A cursor delivered again is read from its first row.
            if (data != null)
                data.moveToPosition(-1);
            while (CursorHelper.moveToNext(data)) {
                // Index 3 is the sort column from the projection (phonebook_label or sort_key), so
                // the summary set below holds that value; index 4 is the name raw contact id.
                contactId = data.getInt(0);
                name = data.getString(1);
                photoId = data.getInt(2);
                emailAddress = data.getString(3);
                rowId = data.getInt(4);
                if (TextUtils.isEmpty(name))
                    name = noDataString;
                contact = new Contact(contactId, name);
                contact.setSummary(emailAddress);
                // A photo id of 0 means no photo, so only positive ids are set.
                if (photoId > 0) {
                    contact.setPhotoSize(photoId);
                }
                rowToContact.put(contactId, contact);
            }
            // Reads every SIP address data row on the device, selected by mimetype; columns are
            // found by name, so this projection's order does not matter.
            Cursor sipAddress = CursorHelper.query(getActivity().getContentResolver(), ContactsContract
                    .Data.CONTENT_URI,
                    new String[]{ContactsContract.Data._ID,
                            ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                            ContactsContract.CommonDataKinds.SipAddress.TYPE,
                            ContactsContract.CommonDataKinds.SipAddress.LABEL,
                            ContactsContract.Data.CONTACT_ID}, ContactsContract
                            .CommonDataKinds.SipAddress.MIMETYPE + " =? ",
                    new
                            String[]{ContactsContract.CommonDataKinds.SipAddress
                            .CONTENT_ITEM_TYPE}, null);
            String sipAddr;
            String label;
            int sipAddressId;
            int sipType;
            while (CursorHelper.moveToNext(sipAddress)) {
                sipAddressId = sipAddress.getInt(sipAddress.getColumnIndex(ContactsContract.Data
                        ._ID));
                sipAddr = sipAddress.getString(sipAddress.getColumnIndex(ContactsContract
                        .CommonDataKinds.SipAddress.SIP_ADDRESS));
                sipType = sipAddress.getInt(sipAddress.getColumnIndex(ContactsContract
                        .CommonDataKinds.SipAddress.TYPE));
                rowId = sipAddress.getInt(sipAddress.getColumnIndex(ContactsContract.Data
                        .CONTACT_ID));
                label = null;
                if (sipType == ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM) {
                    // custom type: use the label column
                    label = sipAddress.getString(sipAddress.getColumnIndex(ContactsContract
                            .CommonDataKinds.SipAddress.LABEL));
                } else {
                    label = null;
                }
                contact = rowToContact.get(rowId);
                // Rows whose contact is not in the map, because the search filtered it out, are
                // dropped; those of every raw contact of a listed contact are kept.
                if (contact != null) {
                    contact.addSipAddress(new Contact.SipAddress(sipAddressId, sipAddr, sipType,
                            label));
                }
            }
            CursorHelper.close(sipAddress);
            // Reads every phone row with no selection; the reads below use the projection's
            // indexes: 0 row id, 1 type, 2 number, 3 label, 4 contact id.
            Cursor phone = CursorHelper.query(getActivity().getContentResolver(), ContactsContract
                    .CommonDataKinds.Phone
                    .CONTENT_URI, new
                    String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone
                    .LABEL, ContactsContract.Data.CONTACT_ID},
                    null, null, null);
            String phoneNumber;
            while (CursorHelper.moveToNext(phone)) {
                int id = phone.getInt(0);
                phoneNumber = phone.getString(2);
                int type = phone.getInt(1);
                String phoneLabel = phone.getString(3);
                rowId = phone.getInt(4);
                // As with SIP rows, phones are matched by contact id, and rows of contacts outside
                // the current search result are skipped.
                contact = rowToContact.get(rowId);
                if (contact != null) {
                    contact.addPhone(new Contact.Phone(id, phoneNumber, type, phoneLabel));
                }
            }
            CursorHelper.close(phone);
            // The list is replaced only after both queries have finished, then the adapter is told
            // once.
            groups.clear();
            groups.addAll(rowToContact.values());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean handleBack(FragmentManager manager, Map<Integer, Fragment> containers, Bundle savedInstanceState) {
        // Drops this fragment's entry from the containers map when removeSelf is set, and returns
        // false in every case.
        if (removeSelf) {
            containers.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return super.onQueryTextSubmit(query);
    }

    @Override
    public void onTouchReleased() {

    }

    /**
     * Each change of the search text restarts the loader with the new constraint, which
     * onCreateLoader turns into a LIKE filter; an empty query loads all contacts.
     */
    @Override
    public synchronized boolean onQueryTextChange(String query) {
        Bundle bundle = new Bundle();
        bundle.putString(constraintKey, query);
        LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, loaderId, bundle, this);
        return true;
    }

    @Override
    public void onTouchingLetter(String character) {
        // Linear scan in the loader's sort order; the first group whose sort key starts with the
        // letter is selected. With keys "A", "Ma", "Mo", touching "M" selects index 1; no match
        // leaves the list where it is.
        int groupCount = adapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            Contact contact = (Contact) adapter.getGroup(i);
            String key = contact.getSortKey();
            if (!TextUtils.isEmpty(key) && key.startsWith(character)) {
                listView.setSelectedGroup(i);
                break;
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null arguments make the first load unfiltered.
        LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager, loaderId, null, this);
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int
            childPosition, long id) {
        // The click toggles the entry by the child id: clicking the checked entry clears all three
        // selection fields, and any other click overwrites them with the clicked entry.
        if (adapter.isChecked(id)) {
            adapter.setChecked(id, false);
            phoneNumber = null;
            displayName = null;
            this.contactId = 0;
        } else {
            adapter.setChecked(id, true);
            Contact contact = (Contact) adapter.getGroup(groupPosition);
            // The child is a phone or SIP entry; getAddress gives the number or address that is
            // returned to the caller.
            Contact.CheckableEntry phone = (Contact.CheckableEntry) adapter.getChild(groupPosition,
                    childPosition);
            phoneNumber = phone.getAddress();
            displayName = contact.getDisplayName();
            this.contactId = contact.getContactId();
        }
        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id != loaderId) {
            return null;
        }
        String selection = null;
        String constraint = null;
        String[] selectionArgs = null;
        if (args != null) {
            constraint = args.getString(constraintKey);
            // The constraint is wrapped in wildcards, so "an" becomes "%an%" and matches names
            // such as "Joanna" and "Andrew"; a % or _ typed by the user acts as a wildcard too.
            if (!TextUtils.isEmpty(constraint)) {
                selection = ContactsContract.Data.DISPLAY_NAME + " LIKE ?";
                selectionArgs = new String[1];
                selectionArgs[0] = "%" + constraint + "%";
            }
        }
        // From KitKat on, rows are sorted by phonebook_label, and by sort_key on older versions;
        // the same column sits at projection index 3.
        String sort = "phonebook_label";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            sort = "sort_key";
        }
        String[] projection = {
                ContactsContract.Contacts._ID,                      // 0
                ContactsContract.Contacts.DISPLAY_NAME,             // 1
                ContactsContract.Contacts.PHOTO_ID,                 // 2
                sort,     // 3
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID//4
        };

        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
                projection, selection, selectionArgs, sort + " ASC");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the finish item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_phone_select, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_main_phoneselect_fragment, null);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        loadContacts(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the shared list when the loader's cursor is reset; the adapter is not notified
        // here.
        groups.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The same empty intent is the cancel result; on finish it is filled with extras first.
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case android.R.id.home:
                baseActivity.setResult(Activity.RESULT_CANCELED, intent);
                baseActivity.finish();
                break;
            case R.id.menu_phone_select_finish:

                // Finish needs a contact id above 0 and a non-empty number; otherwise a toast is
                // shown and the screen stays open.
                if (contactId <= 0 || TextUtils.isEmpty(phoneNumber)) {
                    Toast.makeText(baseActivity, R.string.invalidate_phone_number,
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                // These keys are the ones DialpadFragment.onActivityResult reads back.
                intent.putExtra("contactid", contactId);
                intent.putExtra("displayname", displayName);
                intent.putExtra("number", phoneNumber);
                baseActivity.setResult(Activity.RESULT_OK, intent);
                baseActivity.finish();
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setToolbarTitle(view, getString(R.string.phone_selected));
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        toolbar.setNavigationIcon(R.drawable.nav_back_ico);
        setHasOptionsMenu(true);
        // Making the toolbar the action bar routes its back arrow to the android.R.id.home case in
        // onOptionsItemSelected.
        baseActivity.setSupportActionBar(toolbar);
        baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
