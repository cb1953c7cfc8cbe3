/*
 * Lists device contacts that have an IM data row with a custom protocol, matched against their
 * status-update rows, and lets the user open, add or bulk-delete them. onViewCreated builds the
 * adapter over the shared contacts list and subscribes to the contact cache, and onActivityCreated
 * then starts the loader. onContactsLoaded walks the joined cursors, keeps cached Contact objects
 * whose display name contains filterText, sorts them by presence and swaps them into that list. A
 * long press enters a multi-select mode that takes over the parent's toolbar, tab strip and bottom
 * bar until exitSelectMode restores them. A submitted search or any cache change restarts the same
 * loader.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ellazo.adapter.FriendListAdapter;
import com.ellazo.database.ContactRowMapper;
import com.ellazo.database.JoinCursor;
import com.ellazo.database.JoinedCursorLoader;
import com.ellazo.database.QueryResult;
import com.ellazo.manager.Contact;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.view.ContactViewHolderHolder;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows contacts that have an IM entry with the custom protocol "ellazo_sip". It keeps only those
 * whose display name contains the search text, sorted by presence. A long press switches it into
 * multi-select mode for deletion.
 */
public class ContactListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, Toolbar.OnMenuItemClickListener,
    View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, Observer {
    /**
     * Identifies the one loader this fragment starts and restarts through LoaderUtils.
     */
    final int loaderId = 4835;
    List items = new ArrayList();
    FriendListAdapter adapter = null;
    /**
     * Backing list handed to the adapter; it is only cleared and refilled, never reassigned, so
     * the adapter keeps seeing the current list object.
     */
    List<Contact> contacts = new ArrayList<Contact>();
    private ListView listView;
    /**
     * 搜索关键字（用于筛选联系人）
     */
    private String filterText = "";

    /**
     * Loader参数关键字
     */
    final String constrainKey = "Constrain";

    /**
     * Must run before the first load finishes, because onContactsLoaded and onLoaderReset call the
     * adapter without a null check.
     */
    private void setupListView(View v) {
        listView = (ListView) v.findViewById(R.id.friend_listView);
        adapter = new FriendListAdapter(baseActivity, contacts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    /**
     * Only the select-all item gets a new title: "clear all" when every row is checked, "select
     * all" otherwise; other items are left as they are.
     */
    private void updateMenuItemTitle(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_contact_select:
                item.setTitle(getString(adapter.isAllChecked() ? R.string.clear_all : R.string.select_all));
        }
    }

    int selectionActive = 0;

    /**
     * Swaps the parent's normal UI for selection UI: a bottom bar with only its right (delete)
     * button visible, a back arrow and the select menu group in the toolbar, and non-clickable
     * tabs.
     */
    private void enterSelectMode() {
        View ll = LayoutInflater.from(baseActivity).inflate(R.layout.view_bottombar, null);
        ll.findViewById(R.id.bottombar_right).setOnClickListener(this);
        ll.findViewById(R.id.bottombar_left).setVisibility(View.INVISIBLE);
        FrameLayout bottombar = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
        bottombar.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
        // The inflated bar is stacked over the now-invisible tabs in the same FrameLayout;
        // exitSelectMode removes it again.
        bottombar.addView(ll);

        Toolbar toolbar = (Toolbar) (getParentFragment().getView()).findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.nav_back_ico);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitSelectMode();
                }
            });
            toolbar.setOnMenuItemClickListener(this);
            toolbar.getMenu().setGroupVisible(R.id.group_normal, false);
            toolbar.getMenu().setGroupVisible(R.id.group_select, true);
            toolbar.invalidate();
            toolbar.setTitle(getString(R.string.contact_select_contact));
        }

        // CHOICE_MODE_MULTIPLE is the flag the rest of the class reads to decide whether it is in
        // select mode.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Child 0 of the TabLayout is cast to the LinearLayout holding the tab views; making them
        // non-clickable stops a tab switch while rows are checked.
        LinearLayout linearLayout = (LinearLayout)((TabLayout)getParentFragment().getView().findViewById(R.id.tabLayout)).getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            if (view != null) {
                view.setClickable(false);
            }
        }
    }

    /**
     * Undoes enterSelectMode step by step and also clears every check, so the next selection
     * starts empty.
     */
    private void exitSelectMode() {
        FrameLayout bottombar = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
        View ll = bottombar.findViewById(R.id.bottom_toolbar);
        if (ll != null) {
            // If the view is absent, for example when select mode was never entered, nothing is
            // removed and the rest still runs.
            bottombar.removeView(ll);
        }
        bottombar.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);
        Toolbar toolbar = (Toolbar) (getParentFragment().getView()).findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
            toolbar.getMenu().setGroupVisible(R.id.group_normal, true);
            toolbar.getMenu().setGroupVisible(R.id.group_select, false);
            toolbar.invalidate();
            toolbar.setTitle(R.string.ellazo_title_contact);
        }

        LinearLayout linearLayout = (LinearLayout)((TabLayout)getParentFragment().getView().findViewById(R.id.tabLayout)).getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View view = linearLayout.getChildAt(i);
            if (view != null) {
                view.setClickable(true);
            }
        }

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        if (adapter != null) {
            adapter.clearChecked();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the list from scratch on every load, filtering and sorting in memory; the query
     * itself has no name filter.
     */
    public void onContactsLoaded(Loader<QueryResult> loader, QueryResult queryResult) {

        JoinCursor joinCursor = queryResult.getJoin();
        Cursor left = queryResult.getLeft();
        Cursor right = queryResult.getRight();
        int sdkInt = android.os.Build.VERSION.SDK_INT;

        int statusId, presenceMode, statusLabel, statusIcon;
        String statusText, imAddress, displayName;
        int contactId = -1;
        List<Contact> contacts_temp = new ArrayList<Contact>();
        Contact itemData = null;
        // Rewinds the join so a result delivered again is walked from its first row.
        joinCursor.reset();
        while (joinCursor.hasNext()) {
            JoinCursor.RowType state = joinCursor.nextRow();
            switch (state) {
                // A Data row with no matching status row: the contact is kept if it passes the
                // filter, but its presence is left at whatever the cached object already holds.
                case RIGHT:
                    contactId = right.getInt(right.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    itemData = baseActivity.contactManager.ensureContactCache().get(contactId);
                    // Contacts missing from the contact cache are skipped; this applies to both
                    // row types.
                    if (itemData != null) {
                        // An empty filter keeps everything; otherwise the match is a
                        // case-sensitive substring, so "An" keeps "Anna" but not "anna".
                        if (TextUtils.isEmpty(filterText)
                            || (itemData.getDisplayName() != null && itemData.getDisplayName().contains(filterText))) {
                            contacts_temp.add(itemData);
                        }
                    }
                    break;
                // A status row joined to its IM row: the left cursor supplies the StatusUpdates
                // columns and the right cursor the Data columns.
                case BOTH:
                    displayName = getString(R.string.activity_main_contact_no_name);
                    statusId = left.getInt(left.getColumnIndex(ContactsContract.StatusUpdates.DATA_ID));
                    statusText = left.getString(left.getColumnIndex(ContactsContract.StatusUpdates.STATUS));
                    presenceMode = left.getInt(left.getColumnIndex(ContactsContract.StatusUpdates.PRESENCE));
                    statusLabel = left.getInt(left.getColumnIndex(ContactsContract.StatusUpdates.STATUS_LABEL));
                    statusIcon = left.getInt(left.getColumnIndex(ContactsContract.StatusUpdates.STATUS_ICON));
                    imAddress = right.getString(right.getColumnIndex(ContactsContract.Data.DATA1));
                    contactId = right.getInt(right.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    TextUtils.isEmpty(imAddress);

                    itemData = baseActivity.contactManager.ensureContactCache().get(contactId);
                    if (itemData != null) {
                        if (TextUtils.isEmpty(filterText)
                            || (itemData.getDisplayName() != null && itemData.getDisplayName().contains(filterText))) {
                            // The presence is written into the shared cached Contact, so the value
                            // stays on that object after this load.
                            itemData.setPresenceMode(presenceMode);// 用于排序
                            itemData.setIcon(statusIcon);
                            itemData.setStatusText(statusLabel);
                            itemData.setStatusText(statusText);
                            contacts_temp.add(itemData);
                        }
                    }
                    break;
                // Any other row type, such as a status row with no matching IM row, adds nothing.
                default:
                    break;
            }
        }

        // 按在线状态降序排序
        Collections.sort(contacts_temp, new Comparator<Contact>() {
            public int compare(Contact src, Contact dest) {
                if (src == null || dest == null) {
                    return 1;
                }
                // Subtracting in reverse order puts higher presence first: src 2 and dest 5 give
                // 3, so src sorts after dest.
                return dest.getPresenceMode() - src.getPresenceMode();
            }
        });
        // The list is filled in a temporary list and then copied in, so the adapter never sees a
        // half-built or unsorted list.
        contacts.clear();
        contacts.addAll(contacts_temp);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean handleBack(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle savedInstanceState) {
        // In select mode Back only leaves that mode and reports the event handled.
        if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            exitSelectMode();
            return true;
        }
        // Otherwise the fragment optionally drops itself from the caller's map and returns false
        // so the caller goes on with its normal back handling.
        if (removeSelf) {
            fragments.remove(fragmentKey);
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_contact_add:
                intent = new Intent();
                // A contact id of -1 opens the edit screen with no existing contact; "friend" is
                // passed as true.
                intent.putExtra("contactid", -1);
                intent.putExtra("friend", true);
                intent.setClass(baseActivity, PortActivityContactEdit.class);
                baseActivity.startActivity(intent);
                break;
            case R.id.menu_contact_select:
                // Toggles between all checked and none checked; a partial selection becomes all
                // checked.
                if (adapter.isAllChecked()) {
                    adapter.clearChecked();
                } else {
                    adapter.checkAll();
                }
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        // Runs after every item, including add, so the select-all title and selection count stay
        // current.
        refreshSelectionUi();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return super.onQueryTextChange(query);
    }

    /**
     * Syncs the toolbar and bottom bar with the adapter's checked ids; outside select mode only
     * menu titles change.
     */
    void refreshSelectionUi() {
        Toolbar toolbar = (Toolbar) (getParentFragment().getView()).findViewById(R.id.toolBar);
        for (int i = 0, size = toolbar.getMenu().size(); i < size; i++) {
            updateMenuItemTitle(toolbar.getMenu().getItem(i));
        }

        if (this.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            int checkedCount = adapter.getCheckedIds().size();
            View view = ((FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar)).findViewById(R.id.bottom_toolbar);
            // With 3 rows checked, the title is the formatted string filled with 3 and the delete
            // button is enabled; with 0 the plain title returns and delete is disabled.
            if (adapter.getCheckedIds().size() > 0) {
                toolbar.setTitle(String.format(getString(R.string.contact_selected_contact), checkedCount));
                if (view != null) {
                    view.findViewById(R.id.bottombar_right).setEnabled(true);
                }
            } else {
                if (view != null) {
                    view.findViewById(R.id.bottombar_right).setEnabled(false);
                }
                toolbar.setTitle(R.string.contact_select_contact);
            }
            // The left button is enabled only for exactly one checked row.
            if (adapter.getCheckedIds().size() == 1) {
                if (view != null) {
                    view.findViewById(R.id.bottombar_left).setEnabled(true);
                }
            } else {
                if (view != null) {
                    view.findViewById(R.id.bottombar_left).setEnabled(false);
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle bundleSearch = new Bundle();
        // filterText must be set before the restart, since onContactsLoaded reads the field when
        // the new result arrives.
        filterText = query;
        bundleSearch.putString(constrainKey, filterText);
        LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, loaderId, bundleSearch, this);
        return true;
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        // First load with no arguments; filterText is still empty here, so every matching contact
        // is shown.
        LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager, loaderId, null, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bottombar_right:
                List<Integer> ids = adapter.getCheckedIds();
                if (ids.size() > 0) {
                    // Deletes the checked contacts through the contact manager by their checked
                    // ids.
                    baseActivity.contactManager.deleteContacts(getActivity(), ContactsContract.AUTHORITY, ids, ContactsContract.Contacts.CONTENT_URI,
                        ContactsContract.RawContacts.CONTENT_URI);
                }
                // Runs even when nothing was checked, so the delete button always leaves select
                // mode.
                exitSelectMode();
                break;
        }
    }

    @Override
    public Loader<QueryResult> onCreateLoader(int id, Bundle bundle) {
        // Queries every status-update row, and only the IM data rows picked by the selection
        // below, for the loader to join.
        Uri contact = ContactsContract.StatusUpdates.CONTENT_URI;
        Uri phone = ContactsContract.Data.CONTENT_URI;
        String[] phoneProjection = new String[] {ContactsContract.Data._ID, ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DATA1};
        // 只查询自定义协议为portgo_sip的IM数据
        String phoneSelect = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DATA6
            + "=? AND " + ContactsContract.Data.DATA5 + "=?";
        // DATA5 is Im.PROTOCOL and DATA6 is Im.CUSTOM_PROTOCOL. "-1" is Im.PROTOCOL_CUSTOM, so
        // only rows with the custom "ellazo_sip" protocol match.
        String[] phoneSelectArgs = new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
            "ellazo_sip", "-1"};

        // Both cursors are sorted ascending on the columns given in the last two arrays:
        // StatusUpdates.DATA_ID, which holds the _ID of the Data row a status belongs to, and
        // Data._ID.
        String sortOrderPinYin = ContactsContract.Data._ID + " ASC";
        String[] status = new String[] {ContactsContract.StatusUpdates.DATA_ID};
        String[] presenceSortProjection = new String[] {ContactsContract.Data._ID};

        return new JoinedCursorLoader(baseActivity, contact, null, null, null,
            ContactsContract.StatusUpdates.DATA_ID + " ASC", phone, phoneProjection, phoneSelect, phoneSelectArgs,
            sortOrderPinYin, status, presenceSortProjection, new ContactRowMapper()
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A null root means the layout's root layout params are not applied against the container.
        return inflater.inflate(R.layout.activity_main_friend_fragment, null);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver in onViewCreated, so cache changes after the view is gone no
        // longer restart the loader.
        baseActivity.contactManager.ensureContactCache().deleteObserver(this);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactViewHolderHolder.ContactViewHolder holder = (ContactViewHolderHolder.ContactViewHolder) view.getTag();
        // The checkbox tag is an Integer used both as the adapter's check key and as the contact
        // id sent to the detail screen.
        int checkIndex = (Integer) holder.checkBox.getTag();
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            // In select mode a tap flips that row's check and updates the checkbox directly
            // instead of rebinding the whole list.
            adapter.setChecked(checkIndex, !adapter.isChecked(checkIndex));
            holder.checkBox.setChecked(adapter.isChecked(checkIndex));
            refreshSelectionUi();
        } else {
            Intent intent;
            intent = new Intent();
            intent.putExtra("contact_id", checkIndex);
            intent.setClass(baseActivity, PortActivityContactDetail.class);
            baseActivity.startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The first long press turns select mode on; later long presses only check more rows.
        if (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)
            enterSelectMode();

        ContactViewHolderHolder.ContactViewHolder holder = (ContactViewHolderHolder.ContactViewHolder) view.getTag();
        int checkIndex = (Integer) holder.checkBox.getTag();
        // This always holds: select mode was on already or enterSelectMode has just set it.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            // A long press always checks the row and never unchecks it, unlike a tap.
            adapter.setChecked(checkIndex, true);
            refreshSelectionUi();
        }
        // Returning true consumes the long press, so onItemClick does not also fire for it.
        return true;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The cast holds because onCreateLoader returns a loader of QueryResult.
        onContactsLoaded(loader, (QueryResult) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the shared list so the adapter stops showing contacts from the released result.
        contacts.clear();
        adapter.notifyDataSetChanged();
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
        setupListView(view);
        // Any change in the contact cache calls update, which reloads with the current filter.
        baseActivity.contactManager.ensureContactCache().addObserver(this);
        ((Toolbar) getParentFragment().getView().findViewById(R.id.toolBar)).setOnMenuItemClickListener(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        Bundle bundleSearch = new Bundle();
        bundleSearch.putString(constrainKey, filterText);
        LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, loaderId, bundleSearch, this);
    }

}
