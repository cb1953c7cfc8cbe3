/*
 * Shows the history detail for one remote party: its contact data, its phone entries and its past
 * calls grouped by day, with actions to call, chat, play call recordings and create or extend a
 * contact. onCreateView reads the arguments and queries the remote's row directly to fill
 * contactId, remoteUri and remoteDisplayName. onViewCreated then builds the views through
 * initViews, and onActivityCreated starts two loaders. Their results reach handleCursorLoaded,
 * which fills the contact section through bindContact and the calls section through
 * groupCallsByDate. The limitText field links the show-more and show-less footer to the call
 * query: clicks change it and restart the call loader, and onCreateLoader reads it.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellazo.adapter.CallDetailAdapter;
import com.ellazo.adapter.ContactPhoneAdapter;
import com.ellazo.database.DatabaseContract.CallsTable;
import com.ellazo.database.DatabaseContract.ContactsTable;
import com.ellazo.database.DatabaseContract.RecordsTable;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.Call;
import com.ellazo.manager.Contact;
import com.ellazo.manager.Contact.CheckableEntry;
import com.ellazo.manager.Contact.Organization;
import com.ellazo.manager.Contact.StructuredName;
import com.ellazo.manager.ContactDetailItem;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.LoaderUtils;
import com.ellazo.util.ContactLookupTask;
import com.ellazo.util.IntParser;
import com.ellazo.util.NumberFormatter;
import com.ellazo.view.ExpandListView;
import com.ellazo.view.MeasureExpandListView;
import com.ellazo.view.RoundedImageView;
import com.sms.telecomniue.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryDetailFragment extends BaseFragment  implements LoaderManager.LoaderCallbacks, View.OnClickListener, CompoundButton.OnCheckedChangeListener, ExpandableListView.OnChildClickListener {
	/**
	 * Lists the contact's phone entries through phoneAdapter, with contactFooter attached below
	 * them while a known contact is shown.
	 */
	ExpandListView historyList;
	CallDetailAdapter callDetailAdapter;
	ContactPhoneAdapter phoneAdapter;
	/**
	 * Row id in the contacts table, read from the "detail_remote" argument; it selects the rows
	 * for both loader queries and is passed to makeCall.
	 */
	int remoteId;
	/**
	 * rcontact_id of the remote row, filled in onCreateView; handleCursorLoaded declares locals of
	 * the same names, so loader results never update this field, remoteId or remoteUri.
	 */
	int contactId;
	String remoteUri;
	String remoteDisplayName;
	/**
	 * Upper bound on the call row _id, so calls with a larger _id are left out of the list.
	 */
	int historyId;
	/**
	 * When true, the call query also requires connected=0.
	 */
	boolean isMissed;
	MeasureExpandListView callDetailList;
	View footerView;
	View contactFooter;
	/**
	 * Handed to phoneAdapter; bindContact and onLoaderReset clear and refill this same list and
	 * then notify the adapter, so it is never reassigned.
	 */
	List<CheckableEntry> contactItems = new ArrayList<CheckableEntry>();
	ArrayList<CallRecord> callRecords = new ArrayList<CallRecord>();
	/**
	 * The two loader ids let onCreateLoader, handleCursorLoaded and onLoaderReset tell the contact
	 * query from the call query.
	 */
	final int contactLoaderId = 3245;
	final int callLoaderId = 3246;
	/**
	 * Number of calls from the "detail_count" argument; the initial 1 is replaced in onCreateView
	 * before any use.
	 */
	int totalCount = 1;
	boolean hasMore = false;
	/**
	 * Number of calls listed before the user asks for more.
	 */
	final int previewLimit = 4;
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	final int contactSelectRequest = 843;
	
	/**
	 * Passed in the sort-order slot of the call query, formatted from a string resource with the
	 * number of calls to list.
	 */
	String limitText="";
	Contact contact = null;
	RoundedImageView avatarImage = null;
	TextView avatarText = null;
	/**
	 * Day keys use month-day for calls in the current year and year-month-day for older ones, so
	 * days in different years cannot collide.
	 */
	SimpleDateFormat fullDateFormat  = new SimpleDateFormat ("yyyy-MM-dd");
	SimpleDateFormat shortDateFormat  = new SimpleDateFormat ("MM-dd");
	/**
	 * Handed to callDetailAdapter; groupCallsByDate clears and refills this same map, and each
	 * list keeps the order in which the cursor returned its calls.
	 */
	HashMap<String,List<CallRecord>> callsByDate= new HashMap<String,List<CallRecord>>();	
	/**
	 * When a recording is looked up, the .wav file is tried before the .avi file.
	 */
	final String wavExtension = ".wav";
	final String aviExtension = ".avi";
	
	/**
	 * Wires the quick links, the avatar and both lists; it runs from onViewCreated, so hasMore has
	 * already been set in onCreateView.
	 */
	private void initViews(View root) {
		historyList =(ExpandListView)root.findViewById(R.id.activity_main_history_fragment_phones);
		avatarImage = (RoundedImageView)root.findViewById(R.id.user_avatar_image);
		root.findViewById(R.id.fragment_detail_audio).setOnClickListener(this);
		root.findViewById(R.id.fragment_detail_video).setOnClickListener(this);
		root.findViewById(R.id.fragment_detail_message).setOnClickListener(this);
		LinearLayout llquicklink = (LinearLayout)root.findViewById(R.id.llquicklink);
		
		// Video is always hidden, messaging is always on
		root.findViewById(R.id.fragment_detail_message).setEnabled(true);
		root.findViewById(R.id.fragment_detail_video).setVisibility(View.GONE);
		root.findViewById(R.id.fragment_detail_video).setEnabled(false);
		// The weight sum is set to 2 once the video link is hidden.
		llquicklink.setWeightSum(2);
		
		avatarText = (TextView)root.findViewById(R.id.user_avatar_text);
		avatarText.setOnClickListener(this);
		avatarText.setTextSize(TypedValue.COMPLEX_UNIT_SP,getResources().getInteger(R.integer.detail_avatar_textsize));
		avatarImage.setOnClickListener(this);
		phoneAdapter = new ContactPhoneAdapter(baseActivity,contactItems);
        phoneAdapter.setClickListener(this);
        callDetailList = (MeasureExpandListView)root.findViewById(R.id.activity_main_history_fragment_call_detail);
        callDetailAdapter = new CallDetailAdapter(baseActivity,callsByDate);
        footerView = LayoutInflater.from(baseActivity).inflate(R.layout.activity_main_history_fragment_detail_foot, null);
        // With four or fewer calls both toggles stay hidden and get no listener; with more, the
        // initial visibility of each toggle comes from the layout.
        if (!hasMore) {
        	footerView.findViewById(R.id.history_detail_show_more).setVisibility(View.GONE);
            footerView.findViewById(R.id.history_detail_show_less).setVisibility(View.GONE);
        } else {
        	footerView.findViewById(R.id.history_detail_show_more).setOnClickListener(this);
            footerView.findViewById(R.id.history_detail_show_less).setOnClickListener(this);
        }
        footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setOnClickListener(this);
        footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setOnClickListener(this);
        callDetailList.addFooterView(footerView);
        callDetailList.setOnChildClickListener(this);
        callDetailList.bindAdapter(callDetailAdapter, true,true);
        // The contact footer is attached here in every case; updateContactFooter later detaches it
        // or attaches it again, depending on whether a known contact was found.
        contactFooter= createContactFooter();
        historyList.addFooterView(contactFooter);
        historyList.bindAdapter(phoneAdapter, true);
	}

	/**
	 * Null or empty text is shown as an empty string; a null root or a view id not found under it
	 * leaves everything unchanged.
	 */
	private void setTextById(View root,int viewId,String text) {
		if(root == null) {
			return;
		}
		TextView textView = (TextView)root.findViewById(viewId);
		if(textView != null) {   textView.setText(TextUtils.isEmpty(text)?"":text);
		}
	}

	/**
	 * Rebuilds callsByDate from scratch, filing each call under its day key; the first call for a
	 * key creates its list and later calls with that key are appended.
	 */
	private void groupCallsByDate(List<CallRecord> calls) {
		Date currentTime = new Date();
		callsByDate.clear();
		for (CallRecord cr:calls) {
			long time= cr.getStartTime();
			Date currentDate = new Date(time);
			SimpleDateFormat format = null;
			// Both sides of the comparison come from the same Date.getYear call, so they share one
			// basis and only calls whose year equals the current year get the short key.
			int year = currentDate.getYear();
			if (year == currentTime.getYear()) {
				format = shortDateFormat;
			} else {
				format = fullDateFormat;
			}
			String dateKey = format.format(currentDate);
			List<CallRecord> list = callsByDate.get(dateKey);
			if (list == null) {
				list = new ArrayList<CallRecord>();
				list.add(cr);
				callsByDate.put(dateKey, list);
			} else {
				list.add(cr);
			}
		}
	}

	private View createContactFooter() {
		LayoutInflater inflater = (LayoutInflater)baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contactFooter = inflater.inflate(R.layout.activity_main_contact_fragment_detail_footer, null,false);
		return contactFooter;
	}

	/**
	 * With no contact, or a contact id of -1, the footer is detached; the only footer added to
	 * historyList in this class is contactFooter, so a count above zero means it is attached.
	 */
	private void updateContactFooter(Contact contact) {
		if (contact == null || contact.getContactId() == -1) {
			if (historyList.getFooterViewsCount() > 0) {
				historyList.removeFooterView(contactFooter);
			}
			return;
		}
		if(historyList.getFooterViewsCount() == 0) {
			historyList.addFooterView(contactFooter);
		}
		CheckBox favoriteCheck =(CheckBox)contactFooter.findViewById(R.id.fragment_detail_favorite);
		// The checkbox is display only: disabled, and checked exactly when starred equals 1.
		favoriteCheck.setEnabled(false);
		if (contact.getStarred() ==1) {
			setTextById(contactFooter,R.id.fragment_detail_favorite_description,getString(R.string.history_fragment_detail_in_favorite));
			favoriteCheck.setChecked(true);
		} else {
			setTextById(contactFooter,R.id.fragment_detail_favorite_description,getString(R.string.history_fragment_detail_not_favorite));
			favoriteCheck.setChecked(false);
		}
		// Only the first Organization entry fills the department, company and title fields; if the
		// list has none, those fields keep their previous text. Names are handled the same way
		// below.
		List<ContactDetailItem> organizationLists = contact.getOrganizations();
		if (organizationLists != null) {
			for (ContactDetailItem organization:organizationLists) {
				if (organization == null||(!(organization instanceof Organization))) {
					continue;
				} else {
					Organization org = (Organization)organization;
					setTextById(contactFooter,R.id.fragment_detail_department,org.getDepartment());
					setTextById(contactFooter,R.id.fragment_detail_compony,org.getCompany());
					setTextById(contactFooter,R.id.fragment_detail_job,org.getTitle());
					break;
				}				
			}
		}
		List<ContactDetailItem> structuredNameLists = contact.getNames();
		if (structuredNameLists != null) {
			for (ContactDetailItem structuredName:structuredNameLists) {
				if (structuredName == null||(!(structuredName instanceof StructuredName))) {
					continue;
				} else {
					StructuredName nameItem = (StructuredName)structuredName;
					setTextById(contactFooter,R.id.fragment_detail_familyname,nameItem.getFamilyName());
					setTextById(contactFooter,R.id.fragment_detail_givingname,nameItem.getGivenName());
					break;
				}				
			}
		}
	}

	/**
	 * Dispatches by loader id. The contact branch reads the first row; the call branch turns every
	 * row into a CallRecord and regroups them.
	 */
	public void handleCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
		switch(loader.getId()) {
			case contactLoaderId:
				Contact contact = null;
				String remoteUri = null;
				int contactId = 0;
				int remoteId = 0;
				// With an empty cursor, contactId stays 0, so the cache is not consulted and
				// bindContact receives null, which shows the number-only view.
				if(cursor.moveToFirst()) {
					contactId = cursor.getInt(cursor.getColumnIndex("rcontact_id"));
					remoteId = cursor.getInt(cursor.getColumnIndex("_id"));
					remoteUri = cursor.getString(cursor.getColumnIndex("remote_uri"));
				}
				if (contactId > 0) {
					contact = ContactManager.getInstance().ensureContactCache().get(contactId);
				}	
				// The lookup task starts on every contact load, even when no row was found, in
				// which case remoteId is 0 and remoteUri is null.
				new ContactLookupTask().execute(baseActivity, remoteId, remoteUri);
				bindContact(contact);
				break;
			case callLoaderId:
				callRecords.clear();
				// The cursor is reset before the first row so that every row is read, even if the
				// cursor was moved earlier.
				cursor.moveToPosition(-1);
				while(cursor.moveToNext()) {
					CallRecord callRecord = CallRecord.fromCursor(cursor);
					callRecords.add(callRecord);
				}
				groupCallsByDate(callRecords);
				// The adapter is bound again and notified so the list remeasures for the new
				// number of days.
				callDetailList.bindAdapter(callDetailAdapter,true,true);
				callDetailAdapter.notifyDataSetChanged();
				break;
		}
	}

	/**
	 * Switches the header between an unknown number and a known contact. It uses getView(), so it
	 * needs the view created in onViewCreated. updateContactFooter runs after both branches.
	 */
	void bindContact(Contact contact) {
		String username = null;
		if (contact == null || contact.getContactId()==-1) {
			// remoteUri here is the field set in onCreateView; the displayed name is the number
			// taken from it, and the avatar letter is derived from that number.
			username = NumberFormatter.extractNumber(remoteUri);
			if(footerView != null) {
				footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setVisibility(View.VISIBLE);
				footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setVisibility(View.VISIBLE);
			}
			getView().findViewById(R.id.user_avatar_image).setVisibility(View.GONE);
			TextView userAvatarText = (TextView)getView().findViewById(R.id.user_avatar_text);
			userAvatarText.setVisibility(View.VISIBLE);
			String usernameFirstChar = IntParser.getAvatarText(username);
			userAvatarText.setText(usernameFirstChar);
			TextView usernameText = (TextView)getView().findViewById(R.id.activity_main_contact_fragment_detail_username);
			usernameText.setText(username);
			// An unknown number has no phone entries, so the list is emptied.
			contactItems.clear();
			phoneAdapter.notifyDataSetChanged();
		} else {
			username = contact.getDisplayName();
			if(footerView != null) {
				footerView.findViewById(R.id.hisroty_fragment_detail_newcontact).setVisibility(View.GONE);
				footerView.findViewById(R.id.hisroty_fragment_detail_addtocontact).setVisibility(View.GONE);
			}
			contactItems.clear();
			// Only CheckableEntry items are kept, and null items are skipped; any other kind of
			// detail item returned by getPhones is not listed.
			List<ContactDetailItem> items = contact.getPhones();
			if (items != null) {
				for(ContactDetailItem item:items) {
					if (item != null && item instanceof CheckableEntry) {
						contactItems.add((CheckableEntry)item);
					}
				}
			}
			phoneAdapter.notifyDataSetChanged();
			// The photo, when present, replaces the avatar letters; otherwise the contact's own
			// avatar text is shown.
			Bitmap photo = contact.getPhoto();
			if (photo != null) {
				ImageView userImage = (ImageView)getView().findViewById(R.id.user_avatar_image);
				View userAvatarText = getView().findViewById(R.id.user_avatar_text);
				userAvatarText.setVisibility(View.GONE);
				userImage.setVisibility(View.VISIBLE);
				userImage.setImageBitmap(photo);
			} else {
				View userImage = getView().findViewById(R.id.user_avatar_image);
				userImage.setVisibility(View.GONE);
				TextView userAvatarText = (TextView)getView().findViewById(R.id.user_avatar_text);
				userAvatarText.setVisibility(View.VISIBLE);
				userAvatarText.setText(contact.getAvatarText());
			}
			if(username != null) {
				TextView usernameText = (TextView)getView().findViewById(R.id.activity_main_contact_fragment_detail_username);	
				usernameText.setText(username);
			}
			
		}
		updateContactFooter(contact);
	}

	@Override
	public boolean handleBack(FragmentManager fragmentManager,Map<Integer, Fragment> indexedFragments,Bundle intentExtra) {
		// The entry under fragmentKey is dropped before returning, so it is not shown again.
		if(removeSelf) {
			indexedFragments.remove(fragmentKey);			
		}
		fragmentManager.beginTransaction().remove(this).commit();
		BaseFragment lastFragment = (BaseFragment)indexedFragments.get(targetKey);
		if (targetKey != -1 && lastFragment != null && targetId != -1) {
			switchToFragment(getActivity(),fragmentManager, indexedFragments,targetId, lastFragment);
		} else {
			return false;			
		}
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Both loaders start only after onCreateView has set remoteId, historyId, isMissed and
		// limitText, which onCreateLoader reads.
		LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager,contactLoaderId, null, this);
		LoaderUtils.initLoaderOnUiThread(baseActivity, loaderManager,callLoaderId, null, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a contact is picked, opens the contact editor for that contact, with the remote's
		// number as both name and phone; a result without the "contact_select" extra gives id -1.
		if (requestCode == contactSelectRequest && resultCode == Activity.RESULT_OK) {
			int selectedId = data.getIntExtra("contact_select", -1);
			Intent editIntent= new Intent();
			editIntent.putExtra("contactid", selectedId);
			editIntent.putExtra("contactname", NumberFormatter.extractNumber(remoteUri));
			editIntent.putExtra("contactphone", NumberFormatter.extractNumber(remoteUri));
			editIntent.setClass(baseActivity, PortActivityContactEdit.class);
			baseActivity.startActivity(editIntent);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
		CallRecord callRecord = (CallRecord) callDetailAdapter.getChild(groupPosition, childPosition);
		if (callRecord.hasRecords()) {
			String selection = "sessionid=" + callRecord.getCallId();
			ArrayList<String> fileList = new ArrayList<String>();
			Cursor allRecords = CursorHelper.query(getActivity().getContentResolver(), RecordsTable.CONTENT_URI, null, selection, null, null);
			while (CursorHelper.moveToNext(allRecords)) {
				int colNum = allRecords.getColumnIndex("filename");
				if (colNum >-1) {
					String filePath = allRecords.getString(colNum);
					File recordFile = new File(filePath + wavExtension);
					if (!recordFile.exists()) {
						recordFile = new File(filePath + aviExtension);
						if (!recordFile.exists()) {
							continue;
						}
					}
					fileList.add(recordFile.getAbsolutePath());
				}
			}
			// The cursor is closed after the loop, whether or not any file was found.
			CursorHelper.close(allRecords);
			if (fileList.size() > 0) {
				Intent intent = new Intent(getActivity(),PortActivityRecordPlayer.class);
				intent.putExtra("play_set", fileList);
				startActivity(intent);
			} else {
				Toast.makeText(getActivity(), R.string.record_cannot_find, Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// The first three cases are buttons in the phone rows and carry their number as a String
		// tag. The quick links act only when callDetailAdapter has at least one day group, that
		// is, when at least one call has loaded.
		switch(v.getId()) {
			case R.id.activity_main_contact_fragment_detail_audiocall: {
				String remote = (String)v.getTag();
				baseActivity.makeCall(remoteId,remote,Call.MEDIA_TYPE_AUDIO);
				break;
			}
			case R.id.activity_main_contact_fragment_detail_videocall:{
				String remote = (String)v.getTag();
				baseActivity.makeCall(remoteId,remote,Call.MEDIA_TYPE_VIDEO);
				break;
			}
			case R.id.activity_main_contact_fragment_detail_sendmsg:{
				String remote = (String)v.getTag();
				PortActivityChat.startByUri(baseActivity, remote, contactId, remoteDisplayName);
				break;
			}
			case R.id.history_detail_show_more: {
			    // Show more widens the limit to totalCount and restarts the call loader, which
			    // rebuilds the query with the new limitText; the two toggles swap visibility.
			    limitText = String.format(getString(R.string.history_fragment_detail_limit), totalCount);
			    v.setVisibility(View.GONE);
			    footerView.findViewById(R.id.history_detail_show_less).setVisibility(View.VISIBLE);
			    LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, callLoaderId, null, this);
			    break;
			}
			case R.id.history_detail_show_less:	{
			    // Example: with totalCount 10 the limit goes back to 4, and with totalCount 3 it
			    // would stay at 3.
			    limitText = String.format(getString(R.string.history_fragment_detail_limit), (totalCount>previewLimit?previewLimit:totalCount));
			    v.setVisibility(View.GONE);
			    footerView.findViewById(R.id.history_detail_show_more).setVisibility(View.VISIBLE);
			    LoaderUtils.restartLoaderOnUiThread(baseActivity, loaderManager, callLoaderId, null, this);
			    break;
			}
			case R.id.hisroty_fragment_detail_addtocontact:	{
			    Intent intent= new Intent();
			    intent.setClass(baseActivity, PortActivityContactSelect.class);
			    // The picker result comes back through onActivityResult with contactSelectRequest.
			    this.baseActivity.startActivityForResult(intent, contactSelectRequest);
			    break;
			}
			case R.id.hisroty_fragment_detail_newcontact: {
			    Intent intent= new Intent();
			    // An id of -1 opens the editor for a new contact, prefilled with the remote's
			    // number as name and phone.
			    intent.putExtra("contactid", -1);
			    intent.putExtra("contactname", NumberFormatter.extractNumber(remoteUri));
			    intent.putExtra("contactphone", NumberFormatter.extractNumber(remoteUri));
			    intent.setClass(baseActivity, PortActivityContactEdit.class);
			    this.baseActivity.startActivity(intent);
			    break;
			}
			case R.id.fragment_detail_audio: {
				if (callDetailAdapter.getGroupCount() > 0) {
				    baseActivity.makeCall(remoteId, NumberFormatter.extractNumber(remoteUri), Call.MEDIA_TYPE_AUDIO);
				}
				break;
			}
			case R.id.fragment_detail_message: {
				if (callDetailAdapter.getGroupCount() > 0) {
					PortActivityChat.startByUri(baseActivity, remoteUri,contactId,remoteDisplayName);
				}
				break;
			}
			case R.id.fragment_detail_video: {
				if (callDetailAdapter.getGroupCount() > 0) {
				    baseActivity.makeCall(remoteId, NumberFormatter.extractNumber(remoteUri), Call.MEDIA_TYPE_VIDEO);
				}
				break;
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String selection = null;
		String[] selectionArgs = null;
		switch(id) {
			case contactLoaderId:
				selection = "_id=?";
				selectionArgs = new String[1];
				selectionArgs[0] = "" +remoteId;
				return new CursorLoader(baseActivity, ContactsTable.CONTENT_URI, null, selection, selectionArgs, null);
			case callLoaderId:
				Account account = AccountManager.getDefaultAccount(baseActivity);
				if (account != null) {
					String accountName = account.getUserName();
					selection = "remoteid=? AND localparty=? AND _id <= " + historyId;
					if(isMissed) {
						selection = selection + " AND connected=0";
					} 
					selectionArgs = new String[2];
					selectionArgs[0] = ""+remoteId;
					selectionArgs[1] = accountName;
					return new CursorLoader(baseActivity, CallsTable.CONTENT_URI, null, selection, selectionArgs, limitText);
				}	
		}
		return null;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Every value comes from the nested "EXTRA_ARGS" bundle. Example: 10 calls set hasMore and
		// a limit of 4, while 3 calls leave hasMore false and a limit of 3.
		remoteId = getArguments().getBundle("EXTRA_ARGS").getInt("detail_remote");
		totalCount = getArguments().getBundle("EXTRA_ARGS").getInt("detail_count");
		historyId = getArguments().getBundle("EXTRA_ARGS").getInt("detail_id");
		isMissed = getArguments().getBundle("EXTRA_ARGS").getBoolean("detail_mis");
		if(totalCount>previewLimit) {
			hasMore = true;
		}
		limitText = String.format(getString(R.string.history_fragment_detail_limit), totalCount>previewLimit?previewLimit:totalCount);
		String selection = "_id=?";
		String[] selectionArgs = new String[1];
		selectionArgs[0] = ""+remoteId;
		// This query runs directly rather than through a loader, so remoteUri and contactId exist
		// before any click or loader result needs them; if no row matches, they keep their
		// defaults of null and 0.
		Cursor cursor = CursorHelper.query(getActivity().getContentResolver(), ContactsTable.CONTENT_URI, null, selection, selectionArgs, null);
		if (CursorHelper.moveToFirst(cursor)) {
			contactId = cursor.getInt(cursor.getColumnIndex("rcontact_id"));
			remoteUri = cursor.getString(cursor.getColumnIndex("remote_uri"));
			remoteDisplayName = cursor.getString(cursor.getColumnIndex("remote_display_name"));
		}
		CursorHelper.close(cursor);
		
		return inflater.inflate(R.layout.activity_main_history_fragment_detail, null);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		this.handleCursorLoaded(loader,(Cursor)cursor);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch(loader.getId()) {
			case contactLoaderId:
				contactItems.clear();
				phoneAdapter.notifyDataSetChanged();
				break;
			case callLoaderId:
				callRecords.clear();
				callDetailAdapter.notifyDataSetChanged();
				break;
			
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId()==android.R.id.home) {
			baseActivity.onBackPressed();
		}
		// Every menu item is reported as handled; home goes back as the back key does.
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
		initViews(view);
		setupToolbar(view,getString(R.string.title_historydetail),true);
	}
	
}
