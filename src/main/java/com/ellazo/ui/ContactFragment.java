/*
 * Shows the device's contacts as an expandable list grouped by index label, read through a
 * CursorLoader over the Contacts provider and matched against an in-memory contact cache. A
 * submitted search or a change in the cache restarts the loader with the current keyword as a name
 * filter, and onCursorLoaded rebuilds the shared contacts list the adapter was built on. A long
 * press on a contact row enters a multi-select mode that hides the tabs, adds a bottom bar and
 * swaps the toolbar's menu groups. exitSelectMode undoes each of these and clears the checks. In
 * that mode the bottom bar either starts a chat with a checked contact or deletes every checked
 * contact, while outside it a tap opens the contact's detail screen.
 */
package com.ellazo.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ellazo.adapter.ContactIndexAdapter;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactDetailItem;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.ContactViewHolderHolder;
import com.ellazo.view.HintSideBar;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes the contact cache only between onViewCreated and onDestroyView, so cache changes
 * trigger reloads only while the view exists.
 */
public class ContactFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener,
        View.OnClickListener, AdapterView.OnItemLongClickListener,
        ExpandableListView.OnChildClickListener,
        ContactSideBar.TouchLetterListener, Observer,
        LoaderManager.LoaderCallbacks {

    private AllExpandListView contactListView;
    /**
     * onCreateLoader and onCursorLoaded ignore any loader whose id differs from this one.
     */
    final int LOADER_ID = 2100;
    ContactIndexAdapter adapter = null;
    /**
     * Kept so that a new chooser or onDestroyView can dismiss the one still showing.
     */
    Dialog dialog = null;
    /**
     * Set by showChatChooser and read later inside the dialog's click listener, so each new
     * chooser overwrites the id used by the previous one.
     */
    int contactId = 0;
    /**
     * Last submitted query, reused by update() so reloads triggered by the cache keep the same
     * filter; empty means no filter.
     */
    private String keyword = "";
    final String QUERY_KEY = "Constrain";

    /**
     * The list instance handed to the adapter in initView; onCursorLoaded and onLoaderReset clear
     * and refill it in place rather than reassigning it.
     */
    List<Contact> contacts = new ArrayList<>();

    /**
     * Refreshes the select-all title on each toolbar item, then in multi-choice mode sets the
     * title and bottom buttons from the checked count: delete (right) needs at least one check and
     * chat (left) exactly one, so 1 checked enables both and 2 enable only delete.
     */
    void updateBottomBar() {

        Toolbar toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.toolBar);
        int itemCount = toolbar.getMenu().size();

        for (int i = 0; i < itemCount; i++) {
            updateSelectTitle(toolbar.getMenu().getItem(i));
        }

        // Outside select mode only the menu title is refreshed.
        if (contactListView.getChoiceMode() != ExpandableListView.CHOICE_MODE_MULTIPLE)
            return;

        int count = adapter.getCheckedIds().size();
        FrameLayout bottom_bar = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
        // The bottom bar view may be absent, hence the null checks before each enable call.
        View vi_toolbar = bottom_bar.findViewById(R.id.bottom_toolbar);

        if (adapter.getCheckedIds().size() > 0) {
            toolbar.setTitle(String.format(getString(R.string.contact_selected_contact), count));
            if (vi_toolbar != null)
                vi_toolbar.findViewById(R.id.bottombar_right).setEnabled(true);
        } else {
            if (vi_toolbar != null)
                vi_toolbar.findViewById(R.id.bottombar_right).setEnabled(false);
            toolbar.setTitle(getString(R.string.contact_select_contact));
        }

        if (adapter.getCheckedIds().size() == 1) {
            if (vi_toolbar != null)
                vi_toolbar.findViewById(R.id.bottombar_left).setEnabled(true);
        } else {
            if (vi_toolbar != null)
                vi_toolbar.findViewById(R.id.bottombar_left).setEnabled(false);
        }

    }

    /**
     * Called by the contact cache when it changes; reloads with the stored keyword so an active
     * search survives the refresh.
     */
    @Override
    public void update(Observable o, Object arg) {
        Bundle bundle = new Bundle();
        bundle.putString(QUERY_KEY, keyword);
        LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, LOADER_ID, bundle, this);
    }

    @Override
    public boolean onQueryTextChange(String keyWord) {
        return super.onQueryTextChange(keyWord);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the query before restarting, so later cache-driven reloads filter by it too; returns
     * true to report the submission as handled.
     */
    @Override
    public synchronized boolean onQueryTextSubmit(String query) {
        Bundle args = new Bundle();
        keyword = query;
        args.putString(QUERY_KEY, keyword);
        LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, LOADER_ID, args, this);
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        ((Toolbar) getParentFragment().getView().findViewById(R.id.toolBar)).setOnMenuItemClickListener(this);
        // Paired with deleteObserver in onDestroyView.
        baseActivity.contactManager.ensureContactCache().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the returned view is attached by the fragment framework.
        return inflater.inflate(R.layout.activity_main_contact_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops cache changes from restarting the loader once the view is
        // gone, and any open chooser is closed with it.
        baseActivity.contactManager.ensureContactCache().deleteObserver(this);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Queries Contacts.CONTENT_URI for id, name, photo id and the index-label column, sorted
     * ascending by that label. With a keyword such as "an", the selection becomes DISPLAY_NAME
     * LIKE ? with argument "%an%", matching any name containing it; null args or an empty keyword
     * load every contact.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Any other id gets no loader.
        if (loaderId != LOADER_ID)
            return null;
        String selection = null;
        String[] filterValue = null;

        if (args != null) {
            String filterString = args.getString(QUERY_KEY);
            if (!TextUtils.isEmpty(filterString)) {
                selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
                filterValue = new String[]{"%" + filterString + "%"};
            }
        }

        // The label column is SORT_KEY_PRIMARY before KitKat and "phonebook_label" from KitKat on;
        // it is both the sort key and the fourth projected column.
        String order = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            order = "phonebook_label";
        String sort = order + " ASC";

        // Column order matters: onCursorLoaded reads _ID at index 0 and the label at index 3 by
        // position.
        return new CursorLoader(
                this.getActivity(),
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{
                        ContactsContract.Contacts._ID,
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID,
                        order,}, selection,
                filterValue,
                sort);
    }

    /**
     * Creates the adapter over the emptied contacts list and wires list clicks and the side bar to
     * this fragment.
     */
    private void initView(View view) {
        contactListView = (AllExpandListView) view.findViewById(R.id.contacts_listView);
        contacts.clear();
        adapter = new ContactIndexAdapter(baseActivity, contacts);
        // After every data change all groups are expanded again, so a reload never leaves sections
        // collapsed.
        adapter.registerDataSetObserver(
                new DataSetObserver() {

                    @Override
                    public void onChanged() {
                        if (contactListView != null) {
                            contactListView.expandAllGroups(adapter);
                        }
                    }
                });
        contactListView.setAdapter(adapter);

        contactListView.setOnChildClickListener(this);
        contactListView.setOnItemLongClickListener(this);
        // Letter touches on the side bar arrive in onTouchingLetter.
        HintSideBar hintSideBar = (HintSideBar) view
                .findViewById(R.id.quick_searchbar);
        hintSideBar.setOnChooseLetterChangedListener(this);

    }

    /**
     * Converts the flat list position to a packed expandable position so only contact rows react;
     * long presses on group headers return false and are not consumed.
     */
    @Override
    public boolean onItemLongClick(
            AdapterView<?> parent,
            View view,
            int position,
            long id) {
        long elm_position = contactListView.getExpandableListPosition(position);
        int elm_type = ExpandableListView.getPackedPositionType(elm_position);
        int group_pos = ExpandableListView
                .getPackedPositionGroup(elm_position);
        int child_pos = ExpandableListView
                .getPackedPositionChild(elm_position);
        if (elm_type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // The first long press switches to select mode, and the same press then checks the
            // pressed row.
            if (contactListView.getChoiceMode() != ExpandableListView.CHOICE_MODE_MULTIPLE)
                enterSelectMode();
            if (contactListView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
                Contact data = (Contact) adapter.getChild(group_pos,
                        child_pos);

                // The row id from the click, narrowed to int, is what the adapter marks checked.
                adapter.setChecked(view, (int) id, true);
                // Updates the title count and button states for the new selection.
                updateBottomBar();
            }
            return true;
        }
        return false;
    }

    /**
     * In select mode a tap toggles the row, reading its current state by the tagged contact id;
     * otherwise it opens the detail screen for that id. Always returns true so the list does no
     * default handling.
     */
    @Override
    public boolean onChildClick(
            ExpandableListView parent,
            View v,
            int groupPosition,
            int childPosition,
            long id) {
        ContactViewHolderHolder.ChildViewHolder holder = (ContactViewHolderHolder.ChildViewHolder) v.getTag();
        // The contact id comes from the tag on the row's check box, not from the click arguments.
        int contactId = (Integer) holder.checkBox.getTag();
        if (contactListView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
            adapter
                    .setChecked(v, (int) id, !adapter.isChecked(contactId));
            updateBottomBar();
        } else {
            Intent intent = new Intent();
            intent.putExtra("contact_id", contactId);
            intent.setClass(baseActivity, PortActivityContactDetail.class);
            baseActivity.startActivity(intent);
        }
        return true;
    }

    /**
     * Replaces any open chooser, then lists the given addresses; picking one starts a chat with
     * that address for the contact stored in the field.
     */
    private void showChatChooser(final String[] items, int contactId) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        this.contactId = contactId;
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        getActivity()).setItems(
                        items,
                        new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface iface,
                                            int which) {
                                        adapter.getCheckedIds();
                                        Contact contact = baseActivity.contactManager.ensureContactCache().get(ContactFragment.this.contactId);
                                        String displayName;
                                        // The contact may have left the cache since the chooser
                                        // opened, in which case the chat gets an empty display
                                        // name.
                                        if (contact != null) {
                                            displayName = contact.getDisplayName();
                                        } else {
                                            displayName = "";
                                        }
                                        PortActivityChat.startByUri(ContactFragment.this.getActivity(), items[which], ContactFragment.this.contactId, displayName);
                                    }
                                });
        // show() returns the dialog, kept so it can be dismissed later.
        dialog = builder.show();
    }

    /**
     * Scans group titles in order and selects the first one containing the touched letter; with
     * groups "A", "B", "C", touching "B" selects group 1, and no match leaves the list where it
     * is.
     */
    @Override
    public void onTouchingLetter(String s) {
        int position = -1;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            String group = (String) adapter.getGroup(i);
            if (group.contains(s)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            contactListView.setSelectedGroup(position);
        }
    }

    /**
     * Nothing to do on release; the list stays on the selected group.
     */
    @Override
    public void onTouchReleased() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null args mean the first load has no name filter.
        LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager, LOADER_ID, null, this);
    }

    /**
     * The callbacks are declared without a type parameter, so the data arrives as Object and is
     * cast here.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's cursor is no longer usable, so the contacts built from it are dropped.
        contacts.clear();

    }

    /**
     * Only the select item changes: it reads "clear" when every row is checked and "all"
     * otherwise, matching the toggle in onMenuItemClick.
     */
    private void updateSelectTitle(MenuItem item) {
        if (item.getItemId() == R.id.menu_contact_select) {
            item.setTitle(adapter.isAllChecked() ? getString(R.string.contact_clear) : getString(R.string.contact_all));
        }
    }

    /**
     * Adds a freshly inflated bottom bar over the hidden tabs and wires both its buttons to
     * onClick; updateBottomBar and exitSelectMode later find it by the bottom_toolbar id.
     */
    private void enterSelectMode() {
        View vi_bottom = LayoutInflater.from(baseActivity).inflate(R.layout.view_bottombar, null);
        vi_bottom.findViewById(R.id.bottombar_right).setOnClickListener(this);
        vi_bottom.findViewById(R.id.bottombar_left).setOnClickListener(this);
        vi_bottom.findViewById(R.id.bottombar_left).setEnabled(true);
        FrameLayout bottom_bar = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);

        View Vi_tabs = bottom_bar.findViewById(R.id.activity_main_tabs);
        // INVISIBLE keeps the tabs' space in the layout while the bottom bar covers it.
        Vi_tabs.setVisibility(View.INVISIBLE);

        bottom_bar.addView(vi_bottom);

        Toolbar toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.toolBar);

        toolbar.setOnMenuItemClickListener(this);

        TabLayout tabs = (TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout);

        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            // The back arrow is the toolbar's way out of select mode besides the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSelectMode();
                }
            });
            // Swaps the normal menu group for the select group.
            toolbar.getMenu().setGroupVisible(R.id.group_normal, false);
            toolbar.getMenu().setGroupVisible(R.id.group_select, true);
            toolbar.invalidate();
            toolbar.setTitle(getString(R.string.contact_select_contact));
        }

        // This choice mode is the flag every other method checks to tell whether select mode is
        // on.
        contactListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The tab strip is taken as the TabLayout's first child, and each tab inside it is made
        // unclickable so pages can't switch during a selection.
        LinearLayout linearLayout = (LinearLayout) tabs.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (child != null) {
                child.setClickable(false);
            }

        }

    }

    /**
     * Add opens the edit screen with contactid set to -1, select toggles between all and none, and
     * home leaves select mode; every branch ends in updateBottomBar so the title and buttons match
     * the new state.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                Intent intent = new Intent();
                intent.putExtra("contactid", -1);
                intent.setClass(baseActivity, PortActivityContactEdit.class);
                baseActivity.startActivity(intent);
                break;
            case R.id.menu_contact_select:
                if (adapter != null && adapter.isAllChecked()) {
                    adapter.clearChecked();
                } else {
                    adapter.checkAll();
                }
                adapter.notifyDataSetChanged();
                break;
            case android.R.id.home: {

                exitSelectMode();
                break;
            }
        }
        updateBottomBar();
        return true;
    }

    /**
     * Reverses enterSelectMode step by step; when no bottom bar is present the removal is skipped,
     * so a second call in a row finds nothing to remove.
     */
    private void exitSelectMode() {
        FrameLayout bottom_bar = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
        View vi_delete = bottom_bar.findViewById(R.id.bottom_toolbar);
        if (vi_delete != null) {
            bottom_bar.removeView(vi_delete);
        }
        View Vi_tabs = bottom_bar.findViewById(R.id.activity_main_tabs);
        Vi_tabs.setVisibility(View.VISIBLE);

        Toolbar toolbar = (Toolbar) getParentFragment().getView().findViewById(R.id.toolBar);

        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);

        if (toolbar != null) {
            toolbar.getMenu().setGroupVisible(R.id.group_normal, true);
            toolbar.getMenu().setGroupVisible(R.id.group_select, false);
            toolbar.invalidate();
            toolbar.setTitle(R.string.ellazo_title_contact);
        }

        TabLayout tabs = (TabLayout) getParentFragment().getView().findViewById(R.id.tabLayout);

        LinearLayout linearLayout = (LinearLayout) tabs.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (child != null) {
                child.setClickable(true);
            }

        }

        // Leaving multi-choice mode is what the other methods read as select mode being off.
        contactListView.setChoiceMode(
                ExpandableListView.CHOICE_MODE_NONE);
        if (adapter != null) {
            // Clears the checks so the next select mode starts empty.
            adapter.clearChecked();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * In select mode back only leaves that mode and returns true to consume it; otherwise, if
     * removeSelf is set, this fragment's entry is dropped from the map and false lets the caller
     * handle the back press.
     */
    @Override
    public boolean handleBack(FragmentManager fm, Map<Integer, Fragment> fragmentMap, Bundle outState) {
        if (contactListView.getChoiceMode() == ExpandableListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        }
        if (removeSelf) {
            fragmentMap.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Chat: the left button is enabled only with exactly one contact checked, so this
            // normally looks at a single id.
            case R.id.bottombar_left:
                List<Integer> ids = adapter.getCheckedIds();
                Contact contact;
                for (Integer id : ids) {
                    contact = ContactManager.getInstance().ensureContactCache().get(id);
                    if (contact != null) {
                        List<ContactDetailItem> contactDetailItems = contact.getCallEntries();

                        if (contactDetailItems != null) {
                            // collect the addresses of the contact's entries to chat with
                            String[] phoneNumbers = new String[contactDetailItems.size()];
                            int index = 0;
                            for (ContactDetailItem contactDetailItem : contactDetailItems) {
                                if (contactDetailItem != null &&
                                        contactDetailItem instanceof Contact.CheckableEntry) {
                                    Contact.CheckableEntry checkableEntry = (Contact.CheckableEntry) contactDetailItem;
                                    phoneNumbers[index] = checkableEntry.getAddress();
                                    index++;
                                }
                            }
                            // One address opens the chat straight away; with several the user
                            // picks one from the chooser.
                            if (phoneNumbers.length == 1) {
                                String uri = phoneNumbers[0];
                                PortActivityChat.startByUri(getActivity(), uri, id, contact.getDisplayName());
                            } else if (contactDetailItems.size() > 1 &&
                                    phoneNumbers.length > 1) {
                                showChatChooser(phoneNumbers, id);
                            }
                            exitSelectMode();
                            break;
                        }
                    }
                }
                // Also leaves select mode when no checked contact produced a chat.
                exitSelectMode();
                break;

            // Delete: removes every checked contact through ContactManager with both the contacts
            // and raw contacts URIs, skipping the call when nothing is checked.
            case R.id.bottombar_right:
                List<Integer> list = adapter.getCheckedIds();

                if (list.size() > 0) {
                    ContactManager.deleteContacts(getActivity(), ContactsContract.AUTHORITY,
                            list, ContactsContract.Contacts.CONTENT_URI,
                            ContactsContract.RawContacts.CONTENT_URI);
                }
                exitSelectMode();
                break;
            case android.R.id.home:
                exitSelectMode();
                break;
        }

    }

    /**
     * Rebuilds the contact list from the cursor: each row's _ID is looked up in the cache, and
     * rows without a cached contact are skipped, so only contacts known to both appear.
     */
    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor data) {
        if (cursorLoader.getId() != LOADER_ID)
            return;
        List<Contact> temp = new ArrayList<>();
        // Rewinds to before the first row so the loop starts at row 0 even if this cursor was read
        // before.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            int id = data.getInt(0);
            Contact contact = baseActivity.contactManager.ensureContactCache().get(id);
            if (contact != null) {
                // The index label projected as the fourth column is the group key the adapter reads.
                contact.setSummary(data.getString(3));
                temp.add(contact);
            }
        }

        // The list is filled into temp first and swapped in only after the whole cursor is read.
        contacts.clear();
        contacts.addAll(temp);

        // Also fires the observer from initView, which expands all groups.
        adapter.notifyDataSetChanged();
    }


}
