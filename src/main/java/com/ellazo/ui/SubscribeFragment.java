/*
 * Shows subscription requests read from the subscribe table through a cursor loader, keeps them in
 * a map keyed by row id, and lets the user accept, reject or batch-delete them. Each load rebuilds
 * that map in place and carries over each surviving row's checked flag, and the adapter reads the
 * same map. A long press toggles a multi-select mode that shows the bottom toolbar and the select
 * menu item; the right bottom button deletes every checked row in one batch, and back leaves the
 * mode. Accepting creates a contact and, when a pending signal exists for the row, answers it
 * through the activity's presence notifier.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellazo.adapter.SubscribeAdapter;
import com.ellazo.database.DatabaseContract;
import com.ellazo.database.DatabaseContract.SubscribeTable;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Contact;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.manager.Subscription;
import com.ellazo.view.SlideMenuListView;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubscribeFragment extends BaseFragment implements LoaderManager.LoaderCallbacks, Toolbar.OnMenuItemClickListener,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SubscribeAdapter.OnActionListener
{
    /**
     * Loader id passed to initLoaderOnUiThread and matched in onCreateLoader; any other id gets no
     * loader.
     */
    final private int loaderId = 0x24;

    /**
     * The adapter is built over this same instance, so it is cleared and refilled in place rather
     * than replaced; keys are the row _id widened to long.
     */
    HashMap<Long, Subscription> subscriptions = new HashMap<Long, Subscription>();
    View bottomToolbar = null;

    private SlideMenuListView listView;
    private SubscribeAdapter adapter;
    private Toolbar toolbar;
    /**
     * Made visible only when the last load produced no rows.
     */
    View emptyView = null;

    /**
     * Reads one cursor row by column name, so the query has to return all six of these columns;
     * the session string is passed through unchanged as the subscription's first argument.
     */
    private Subscription createSubscription(Cursor cursor, String session){
        String subscriber = cursor.getString(cursor.getColumnIndex("subdisname"));
        String subid = cursor.getString(cursor.getColumnIndex("subremote"));
        String subdesc = cursor.getString(cursor.getColumnIndex("subdesc"));
        int action = cursor.getInt(cursor.getColumnIndex("subaction"));
        long occurtime = cursor.getLong(cursor.getColumnIndex("subtime"));
        int uid = cursor.getInt(cursor.getColumnIndex("_id"));

        Subscription subscription = new Subscription(session, subid, subscriber, subdesc, occurtime, uid);
        subscription.setAction(action);
        return subscription;
    }

    /**
     * Changes only the model objects; the list shows the change after the next
     * notifyDataSetChanged.
     */
    private void setAllChecked(boolean checked){
        Iterator<Map.Entry<Long, Subscription>> entries = subscriptions.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<Long, Subscription> entry = entries.next();
            entry.getValue().setChecked(checked);
        }
    }

    /**
     * Also returns true for an empty map, so with no rows a press on the select item takes the
     * clear branch and sets the select-all title.
     */
    private boolean isAllChecked(){
        Iterator<Map.Entry<Long, Subscription>> entries = subscriptions.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry<Long, Subscription> entry = entries.next();
            if (entry.getValue().isChecked() == false)
                return false;
        }
        return true;
    }

    /**
     * The adapter and the list share the subscriptions map; this runs from onViewCreated before
     * the toolbar is looked up.
     */
    void initList(View rootView){
        adapter = new SubscribeAdapter(baseActivity, subscriptions, this);
        listView = (SlideMenuListView)rootView.findViewById(R.id.subscribe_listView);
        emptyView = rootView.findViewById(R.id.subscrib_no_friend);
        listView.setOnItemLongClickListener(this);
        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bottombar_left:
                break;

            case R.id.bottombar_right:
            {
                // Builds one delete per checked row, addressed by appending the row id to the
                // table URI; unchecked rows are left out.
                Iterator<Map.Entry<Long, Subscription>> entries = subscriptions.entrySet().iterator();
                ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
                while (entries.hasNext())
                {
                    Map.Entry<Long, Subscription> entry = entries.next();
                    Subscription sub = entry.getValue();
                    if (sub.isChecked())
                    {
                        Uri appendedUri = Uri.withAppendedPath(SubscribeTable.CONTENT_URI, sub.getId()+"");
                        ContentProviderOperation op = ContentProviderOperation.newDelete(appendedUri).build();
                        opts.add(op);
                    }
                }
                // Multi-select mode is left before the batch runs, whether or not anything was
                // checked.
                MenuItem selectItem = toolbar.getMenu().findItem(R.id.menu_subscribe_select);
                selectItem.setVisible(false);
                bottomToolbar.setVisibility(View.GONE);
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

                // The batch is skipped when nothing is checked. The map is not edited here, so
                // deleted rows stay in it until onSubscriptionsLoaded next rebuilds it.
                if (opts.size() > 0)
                    try {
                        // Failures are only printed; by this point the selection mode has already
                        // been left.
                        Activity activity = getActivity();
                        activity.getContentResolver().applyBatch(DatabaseContract.AUTHORITY, opts);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with no parent, so layout params from the container are not applied to the root
        // view.
        return inflater.inflate(R.layout.activity_main_subscribe_fragment, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader is started only once the activity exists, through the helper on the UI
        // thread, using the loaderManager field of the base class.
        LoaderUtils.initLoaderOnUiThread(baseActivity,
                this.loaderManager,
                loaderId, null, this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The left bottom button is hidden; only the right one, which deletes checked rows, gets
        // the click listener.
        bottomToolbar = view.findViewById(R.id.bottom_toolbar);
        View v = bottomToolbar.findViewById(R.id.bottombar_left);
        v.setVisibility(View.GONE);
        v = bottomToolbar.findViewById(R.id.bottombar_right);
        v.setOnClickListener(this);

        initList(view);
        toolbar = (Toolbar)view.findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.menu_subscribe);
        toolbar.setOnMenuItemClickListener(this);
        setToolbarTitle(view, getString(R.string.subscribe_title));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Cast is needed because the callbacks interface is used raw; onCreateLoader only ever
        // returns cursor loaders.
        onSubscriptionsLoaded(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // Home finishes the hosting activity. The select item flips on the current state: with 3
        // rows and 1 checked, all become checked and the title turns to clear all; pressing again
        // unchecks all and shows select all.
        if (itemId == android.R.id.home)
            getActivity().finish();
        else if (itemId == R.id.menu_subscribe_select){
            if (isAllChecked() == true){
                setAllChecked(false);
                item.setTitle(R.string.select_all);
            }
            else{
                setAllChecked(true);
                item.setTitle(R.string.clear_all);
            }
            adapter.notifyDataSetChanged();
        }

        // Every menu click is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until onViewCreated has run, so the refresh is guarded.
        if (adapter != null)
           adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Subscription s = (Subscription)adapter.getItem(position);
        // Outside multi-select a tap only refreshes the list. Inside it the tap toggles the row
        // and recomputes the select title, so checking the last unchecked row switches it to clear
        // all.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            s.toggle();
            MenuItem selectItem = toolbar.getMenu().findItem(R.id.menu_subscribe_select);
            selectItem.setTitle(isAllChecked() ? R.string.clear_all : R.string.select_all);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press toggles multi-select. When leaving, the bottom toolbar is made INVISIBLE
        // here, so it keeps its layout space.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            bottomToolbar.setVisibility(View.INVISIBLE);
            MenuItem selectItem = toolbar.getMenu().findItem(R.id.menu_subscribe_select);
            selectItem.setVisible(false);
            // Clears every check so the next entry into the mode starts with nothing selected.
            setAllChecked(false);
        }
        else{
            MenuItem selectItem = toolbar.getMenu().findItem(R.id.menu_subscribe_select);
            selectItem.setVisible(true);
            bottomToolbar.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }

        adapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public boolean handleBack(FragmentManager fragmentManager, Map<Integer, Fragment> fragmentMap, Bundle bundle) {
        // Back first leaves multi-select and reports the event handled; only outside the mode is
        // it passed to the base class.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE){
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            bottomToolbar.setVisibility(View.GONE);
            MenuItem selectItem = toolbar.getMenu().findItem(R.id.menu_subscribe_select);
            selectItem.setVisible(false);
            setAllChecked(false);
            return true;
        }

        return super.handleBack(fragmentManager, fragmentMap, bundle);
    }

    @Override
    public void onAction(long subid, SubscribeAdapter.RequestAction action) {
        // The id comes from the adapter and must be present in the map. Pending signals are looked
        // up under the row id plus 5000.
        ContentResolver contentResolver =  baseActivity.getContentResolver();
        Subscription subscription = subscriptions.get(subid);
        int uid = subscription.getId();
        String sipaddress = subscription.getRemote();
        String member = subscription.getDisplayName();
        Uri uri = ContentUris.withAppendedId(SubscribeTable.CONTENT_URI, uid);
        ContentValues values = new ContentValues(1);
        // Reject answers and removes the pending signal if there is one, then, for a positive row
        // id, writes subaction 2 to the row.
        if (action == SubscribeAdapter.RequestAction.REJECT){
            Long signal = baseActivity.pendingSubscriptions.get(uid + 5000);
            if (signal != null){
                baseActivity.presenceNotifier.rejectSubscription(signal);
                baseActivity.pendingSubscriptions.remove(uid + 5000);
            }

            if (uid > 0)
            {
                values.put("subaction", 2);
                contentResolver.update(uri, values, null, null);
            }
        }
        else{
            //Add friend first
            Contact contact = new Contact(-1, member);
            // The name, SIP address and custom-protocol IM entry are all built from the
            // subscription's display name and remote address before the contact is inserted.
            Contact.StructuredName name = new Contact.StructuredName(-1,null, 0, null);
            name.setGivenName(member);
            contact.addName(name);

            Contact.SipAddress contactSipAddress = new Contact.SipAddress(-1, sipaddress, ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME, null);
            contact.addSipAddress(contactSipAddress);

            Contact.InstantMessage im = new Contact.InstantMessage(-1, sipaddress, ContactsContract.CommonDataKinds.Im.TYPE_HOME, null);
            im.setProtocol(ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
            im.setCustomProtocol("ellazo_sip");
            contact.addInstantMessage(im);

            // After inserting the contact, a positive row id gets subaction 1 written to its row.
            int contactId = ContactManager.insertContact(baseActivity, contact, null);
            if (uid > 0)
            {
                values.put("subaction", 1);
                contentResolver.update(uri, values, null, null);
            }

            // On accept the pending entry is re-keyed: the row-based key is removed and the signal
            // itself becomes the key, mapped to the new contact id.
            Long signal = baseActivity.pendingSubscriptions.get(uid + 5000);
            if (signal != null){
                baseActivity.pendingSubscriptions.remove(uid + 5000);
                baseActivity.pendingSubscriptions.put(signal, contactId);
                // Presence is subscribed only when acceptSubscription returns 0 and the new
                // contact has a SIP account; the status string falls back to offline when there is
                // no default account.
                if (baseActivity.presenceNotifier.acceptSubscription(signal) == 0){
                    Contact.InstantMessage imaddress = contact.findSipAccount();
                    if (imaddress != null)
                    {
                        Account account = AccountManager.getDefaultAccount(baseActivity);
                        int presenceId = R.string.cmd_presence_offline;
                        if (account != null)
                            presenceId = account.getPresenceStatusRes();
                        baseActivity.presenceNotifier.subscribePresence(imaddress.getHandle(), getString(presenceId));
                        baseActivity.presenceNotifier.setPresenceStatus(signal, getString(presenceId));
                    }
                }
            }
        }
    }

    public void onSubscriptionsLoaded(Loader<Cursor> loader, Cursor data){

        // The default account is dereferenced without a check, so one must exist; its namespace
        // becomes each subscription's session.
        Account account = AccountManager.getDefaultAccount(baseActivity);
        String namespace = account.getNamespace();

        HashMap<Long, Subscription> holder = new HashMap<Long, Subscription>();
        // Rewinds to before the first row so a cursor delivered again is read from the start.
        data.moveToPosition(-1);
        while (data.moveToNext()){
            Subscription entity = createSubscription(data, namespace);
            // Keeps the checked flag of a row whose id is still present: if row 7 was checked and
            // is in the new cursor, it stays checked, while rows missing from the cursor are
            // dropped.
            Subscription existedSubscriber = subscriptions.get((long)entity.getId());
            if (existedSubscriber != null)
                entity.setChecked(existedSubscriber.isChecked());
            holder.put((long)entity.getId(), entity);
        }
        // Refilled in place because the adapter holds a reference to this map.
        subscriptions.clear();
        subscriptions.putAll(holder);
        holder.clear();
        this.emptyView.setVisibility(subscriptions.size() > 0 ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loadId, Bundle bundle) {

        switch(loadId)
        {
            case loaderId:
                // All columns, sorted by subaction ascending, so rows marked rejected (2) come
                // after those marked accepted (1).
                return new CursorLoader(getActivity(), SubscribeTable.CONTENT_URI, null, null, null, "subaction ASC");
        }

        // Reached for any id other than loaderId.
        return null;
    }
}
