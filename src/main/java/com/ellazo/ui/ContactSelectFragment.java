/*
 * Shows the device's contacts grouped in an expandable list and returns the tapped contact's id to
 * the calling activity. A cursor loader queries the Contacts provider, filtered by name when a
 * search is submitted. On each result, bindContacts builds Contact objects, then runs two more
 * queries to attach SIP addresses and phone numbers by contact id, swaps the shared list and
 * notifies the adapter, whose observer re-expands all groups. The loader is started in
 * onActivityCreated, after onViewCreated has built the adapter that bindContacts notifies.
 * Touching a letter on the side bar selects the first group whose title contains it.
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
import android.database.DataSetObserver;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.ellazo.adapter.ContactIndexAdapter;
import com.ellazo.manager.Contact;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.view.AllExpandListView;
import com.ellazo.view.ContactSideBar;
import com.ellazo.view.ContactViewHolderHolder;
import com.ellazo.view.HintSideBar;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactSelectFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks,ExpandableListView.OnChildClickListener,ContactSideBar.TouchLetterListener 
{
	/**
	 * One id for both the initial load and restarts, so a submitted search replaces the running
	 * load instead of adding a second loader.
	 */
	final int LOADER_ID=0x445;
	ContactIndexAdapter adapter=null;
	/**
	 * Bundle key that carries the search text from onQueryTextSubmit to onCreateLoader.
	 */
	final String CONSTRAIN_KEY="Constrain";
	/**
	 * The adapter is built on this list, and bindContacts refills it in place rather than
	 * replacing it.
	 */
	List<Contact> contacts= new ArrayList<Contact>();
	/**
	 * Id-to-contact lookup used only while bindContacts attaches SIP addresses and phones; it is
	 * emptied at the end of each bind.
	 */
	HashMap<Integer,Contact> contactsById=new LinkedHashMap<Integer,Contact>();
	private AllExpandListView listView;
	
	private void initViews(View v) 
	{
	    listView=(AllExpandListView) v.findViewById(R.id.contacts_listView);
	    adapter=new ContactIndexAdapter(baseActivity,contacts);
	  //update the view once the data be change
        adapter.registerDataSetObserver(new DataSetObserver(){
					@Override
					public void onChanged() {
						if (listView != null) {
							// Runs after every notifyDataSetChanged, so groups created by a new
							// bind also show expanded.
							listView.expandAllGroups(adapter);
						}
					}
				});
	    
	        listView.setAdapter(adapter);
	        listView.setOnChildClickListener(this);
		
		HintSideBar contactSideBar = (HintSideBar)v.findViewById(R.id.quick_searchbar);
		contactSideBar.setOnChooseLetterChangedListener(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view);
		setupToolbar(view, getString(R.string.contact_select_contact), true);
	}
	
	public void bindContacts(Loader<Cursor> loader,Cursor cur){
		List<Contact> contactsRetrieve=new ArrayList<Contact>();
		String contactNoName= getString(R.string.activity_main_contact_no_name);
		// Rewinds to before the first row, so all rows are read even if this cursor was walked
		// before.
		cur.moveToPosition(-1);
		while(cur.moveToNext()){
			// Column indexes follow the projection in onCreateLoader: id, display name, index
			// label or sort key, alternative sort key, photo id, raw contact id.
			int contactId=cur.getInt(0);
			String contactName=cur.getString(1);
			String contactFirstLetterName=cur.getString(2);
			String sortKeyAlternative=cur.getString(3);
			int contactPhotoId=cur.getInt(4);
			int rawContactId=cur.getInt(5);
			if(TextUtils.isEmpty(contactName)){
				contactName=contactNoName;
			}
			Contact contact=new Contact(contactId,contactName);
			// Only positive photo ids are stored; zero or negative leaves the photo unset.
			if(contactPhotoId>0){
				contact.setPhotoSize(contactPhotoId);
			}
			// The index label or sort key from column 2 is kept as the contact's summary.
			contact.setSummary(contactFirstLetterName);
			contactsRetrieve.add(contact);
			// A repeated contact id replaces the earlier map entry, though both contacts stay in
			// the list.
			contactsById.put(contactId, contact);
		}
		// Rows of SIP address type are matched to contacts by contact id, so those of each of a
		// contact's raw contacts count. Rows with no matching entry in contactsById are skipped.
		cur=CursorHelper.query(getActivity().getContentResolver(),
				ContactsContract.Data.CONTENT_URI, 
				new String[]{
					        ContactsContract.Data._ID,
							ContactsContract.Data.MIMETYPE,
							ContactsContract.Data.DATA1,
							ContactsContract.Data.DATA2,
							ContactsContract.Data.DATA3,
                            ContactsContract.Data.CONTACT_ID
						}, //column to retrive
						ContactsContract.Data.MIMETYPE +" =? ",
						new String[]{ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE},//String where param
						null);
		
		while (CursorHelper.moveToNext(cur)) {			
			int sipAddressId=cur.getInt(cur.getColumnIndex(ContactsContract.Data._ID));
			String sipAddressData=cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
			int sipAddressType=cur.getInt(cur.getColumnIndex(ContactsContract.Data.DATA2));
			int sipContactId=cur.getInt(cur.getColumnIndex(ContactsContract.Data.CONTACT_ID));
			String sipAddressLabel=null;
			// DATA3 holds a label only for custom-typed addresses; other types keep a null label.
			if(sipAddressType ==ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM){
				sipAddressLabel=cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
			}
			Contact contact=contactsById.get(sipContactId);
			if(contact!=null){		
				Contact.SipAddress address=new Contact.SipAddress(sipAddressId,sipAddressData,sipAddressType,sipAddressLabel);
				contact.addSipAddress(address);
			}
			 
				
		}
		CursorHelper.close(cur);

		// No selection, so every phone row on the device is read; rows whose contact is not in the
		// current, possibly filtered, set are dropped by the lookup below.
		cur= CursorHelper.query(getActivity().getContentResolver(), 
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
				new String[]{
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				}, null, null, null);
		while (CursorHelper.moveToNext(cur)) {
			// Indexes follow this query's projection: id, type, number, label, contact id.
			int phoneId=cur.getInt(0);
			int phoneType=cur.getInt(1);
			String phoneNumber=cur.getString(2);
			String phoneLabel=cur.getString(3);
            int phoneContactId=cur.getInt(4);
            Contact contact=contactsById.get(phoneContactId);
            if(contact!=null){
                Contact.Phone phone= new Contact.Phone(phoneId,phoneNumber,phoneType,phoneLabel);
                contact.addPhone(phone);
            }
        };
		CursorHelper.close(cur);
		
		// The list is swapped in one step after both extra queries finish, so it never holds
		// contacts still missing their phones.
		contactsById.clear();
		synchronized(contacts) {
			contacts.clear();
			contacts.addAll(contactsRetrieve);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextChange(String queryText) {
		return super.onQueryTextChange(queryText);
	}
	
	@Override
	public boolean onQueryTextSubmit(String queryText) {
		Bundle args = new Bundle();
		args.putString(CONSTRAIN_KEY,queryText);
		try {
			// Restarting under the same id drops the current load and calls onCreateLoader with
			// the search text; an IllegalStateException is swallowed and the old list stays.
			// Returning true marks the submit handled.
			LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, LOADER_ID,args, this);
		} catch (IllegalStateException e) {
		}
		return true;
	}
	
	
	@Override
	public boolean handleBack(FragmentManager fm,
			Map<Integer, Fragment> fragments, Bundle extraData) {
		// Do not pop fragment when user is making multi-selection
		if(listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			return true;
		}
			
		
		// This fragment's map entry is dropped only when removeSelf is set; the fragment itself is
		// removed from the manager either way.
		if (removeSelf) {
			fragments.remove(fragmentKey);
		}
		fm.beginTransaction().remove(this).commit();

		BaseFragment previousFragment = (BaseFragment) fragments.get(targetKey);
		// Back is left unhandled when there is no target key, no fragment stored under it or no
		// target container id; otherwise the previous fragment is shown and back is consumed.
		if (targetKey == -1 || previousFragment == null || targetId == -1) {
			// cant switch
			return false;
		}
		switchToFragment(getActivity(), fm, fragments,
				targetId, previousFragment);
		return true;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Null args mean the first load lists every contact, unfiltered.
        LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager, LOADER_ID, null, this);
    }

    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String select=null;
		String[] selectArgs=null;
		// An empty or absent search text loads all contacts. Text "an" becomes DISPLAY_NAME LIKE
		// '%an%', matching names that contain "an" anywhere.
		if(args!=null&&!TextUtils.isEmpty(args.getString(CONSTRAIN_KEY))){
			select=ContactsContract.Contacts.DISPLAY_NAME+" LIKE ?";
			selectArgs=new String[]{'%'+args.getString(CONSTRAIN_KEY)+'%'};
		}
		// From KitKat the phonebook_label column is used, before it sort_key. The same column is
		// projected third and orders the rows ascending.
		String sort = "phonebook_label";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
		    sort = "sort_key";
		}
		return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID,
				               ContactsContract.Contacts.DISPLAY_NAME,
				               sort,
							   ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
							   ContactsContract.Contacts.PHOTO_ID, //retrieve with that is ok!
                               ContactsContract.Contacts.NAME_RAW_CONTACT_ID}, select,
				selectArgs, sort + " ASC");
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		bindContacts(loader,(Cursor)data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// Only empties the list; the adapter is not notified here.
		contacts.clear();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		// Inflating with a null parent means the container's layout params are not applied to the
		// root view.
		return inflater.inflate(R.layout.activity_contact_select_fragment, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		ContactViewHolderHolder.ChildViewHolder viewHolder=(ContactViewHolderHolder.ChildViewHolder) v.getTag();
		// The check box's tag holds the contact id as an Integer. It is returned under
		// "contact_select" with RESULT_OK.
		int selectedId=(Integer) viewHolder.checkBox.getTag();
		Intent intent=new Intent();
		intent.putExtra("contact_select", selectedId);
		this.getActivity().setResult(Activity.RESULT_OK,intent);
		// Finishing right after setResult returns the id to the caller, so a single tap ends
		// selection.
		this.getActivity().finish();
		return true;
	}

	@Override
	public void onTouchingLetter(String letter) {
		int groupCount=adapter.getGroupCount();
		boolean selected=false;
		// The loop runs over all groups, but the flag lets only the first group containing the
		// letter be selected. With groups "A", "B", "C", touching "B" selects group 1.
		for(int i=0;i<groupCount;i++){
			if(!selected){
    			String g=(String) adapter.getGroup(i);//Find the current letters position in group
    			if(g.contains(letter) ){
    				listView.setSelectedGroup(i);  
    				selected=true;
    			}
			}
		}
		
	}

	@Override
	public void onTouchReleased() {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   // The finish item closes the activity without setting a result here. True is returned for
	   // every item, handled or not.
	   switch(item.getItemId()) {
	     case R.id.menu_contact_select_finish:
	       getActivity().finish();
	       break;
	   }
	   return true;
	}

}
