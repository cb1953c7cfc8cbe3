/*
 * Loads the own account's grouped call history through a CursorLoader, turns each cursor row into
 * a CallItem carrying its group count and cached contact, and lists them. The list's choice mode
 * serves as the select-mode flag. Entering select mode swaps the main tab bar for a cancel/delete
 * bar and adds a back arrow; leaving it undoes each step. A detail opens by adding
 * HistoryDetailFragment in the same container and hiding this fragment, with the detail's back
 * target set to this fragment's own key.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellazo.adapter.CallHistoryAdapter;
import com.ellazo.database.DatabaseContract.CallLogUri;
import com.ellazo.database.DatabaseContract.CallsTable;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallItem;
import com.ellazo.manager.CallRecord;
import com.ellazo.manager.ContactManager;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The history tab: the own account's calls from view_history, one row per group of like calls
 * (CallRecord.updateGroup) with the group's count, newest first. A tap opens the group in
 * HistoryDetailFragment; a long press starts multi-select, whose delete removes the checked
 * groups' calls.
 */
public class HistoryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * The detail's cache key; each open overwrites the entry, so the cache holds at most one
	 * detail.
	 */
	static final int KEY_DETAIL = 30;
	final int historyLoaderId = 0x4853;
	final List<CallItem> calls = new ArrayList<CallItem>();
	CallHistoryAdapter adapter;
	ListView listView;
	Toolbar toolbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.history_fragment, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.toolBar);
		setToolbarTitle(view, getString(R.string.tab_history));
		adapter = new CallHistoryAdapter(getActivity(), calls, this);
		listView = (ListView) view.findViewById(R.id.history_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with this id instead of creating a new one, and
		// delivers its data if it already has some.
		loaderManager.initLoader(historyLoaderId, null, this);
	}

	/**
	 * The grouped view gives one row per _group; MAX(_id) makes SQLite take the row's other
	 * columns from the group's newest call, and _count is the number of calls in the group.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Account account = AccountManager.getDefaultAccount(baseActivity);
		String[] projection = new String[]{"*", "MAX(_id) AS last_id", "COUNT(*) AS " + BaseColumns._COUNT};
		return new CursorLoader(baseActivity, CallLogUri.CONTENT_URI, projection, "localparty=?",
				new String[]{account == null ? "" : account.getUserName()}, "starttime DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		calls.clear();
		// Rewinds first, because a cursor delivered again may already be at its end.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext()) {
			CallRecord record = CallRecord.fromCursor(getActivity(), cursor);
			CallItem item = new CallItem(record);
			// The index holds the group's call count, which openDetail passes on as detail_count.
			item.setIndex(cursor.getInt(cursor.getColumnIndex(BaseColumns._COUNT)));
			// A contact id of 0 or less means no device contact, so the item gets no detail.
			if (record.getContactId() > 0) {
				item.setDetail(ContactManager.getInstance().ensureContactCache().get(record.getContactId()));
			}
			calls.add(item);
		}
		adapter.notifyDataSetChanged();
		// Checked rows may have disappeared after a reload, so the select title and the delete
		// button are recomputed.
		refreshSelectMode();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		calls.clear();
		adapter.notifyDataSetChanged();
	}

	/** Shows the detail of item's group in place of this tab; back returns here. */
	void openDetail(CallItem item) {
		CallRecord call = item.getCall();
		Bundle args = new Bundle();
		args.putInt("detail_remote", call.getRemoteId());
		args.putInt("detail_count", item.getIndex());
		args.putInt("detail_id", call.getRecordId());
		// A missed call is one that came in and never connected.
		args.putBoolean("detail_mis", !call.isCallOut() && !call.isConnected());
		Bundle arguments = new Bundle();
		arguments.putBundle("EXTRA_ARGS", args);
		HistoryDetailFragment detail = new HistoryDetailFragment();
		detail.setArguments(arguments);
		detail.fragmentKey = KEY_DETAIL;
		// removeSelf drops KEY_DETAIL from the cache when back leaves the detail, and targetKey is
		// this fragment's own key, so back shows this hidden tab again.
		detail.removeSelf = true;
		detail.targetKey = fragmentKey;
		detail.targetId = R.id.activity_main_content;
		baseActivity.getFragmentCache().put(KEY_DETAIL, detail);
		// This tab is hidden, not removed, so its list and loader survive and switchToFragment
		// later only shows it again.
		getFragmentManager().beginTransaction().hide(this).add(R.id.activity_main_content, detail).commit();
	}

	boolean isSelectMode() {
		return listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
	}

	/** Puts the select bar (cancel, delete) in place of the main tabs. */
	void enterSelectMode() {
		// exitSelectMode finds this bar by R.id.bottom_toolbar, so the view_bottombar root must
		// carry that id or the bar is never removed.
		View bottombar = LayoutInflater.from(baseActivity).inflate(R.layout.view_bottombar, null);
		((TextView) bottombar.findViewById(R.id.bottombar_left)).setText(android.R.string.cancel);
		bottombar.findViewById(R.id.bottombar_left).setOnClickListener(this);
		bottombar.findViewById(R.id.bottombar_right).setOnClickListener(this);
		FrameLayout frameLayout = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
		frameLayout.findViewById(R.id.activity_main_tabs).setVisibility(View.INVISIBLE);
		frameLayout.addView(bottombar);
		toolbar.setNavigationIcon(R.drawable.nav_back_ico);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitSelectMode();
			}
		});
		// isSelectMode tests this mode; the checked rows themselves are kept by the adapter.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter.notifyDataSetChanged();
	}

	/** Title and delete button follow the number of checked rows. */
	void refreshSelectMode() {
		if (!isSelectMode()) {
			return;
		}
		// For example, two checked rows give the select_sum title formatted with 2 and enable
		// delete; zero gives please_select and disables delete.
		int checked = adapter.getCheckedItemIds().size();
		// The bar is looked up through the activity because it lives in the activity's bottom
		// frame, not in this fragment's view.
		baseActivity.findViewById(R.id.bottombar_right).setEnabled(checked > 0);
		if (checked > 0) {
			toolbar.setTitle(String.format(getString(R.string.select_sum), checked));
		} else {
			toolbar.setTitle(R.string.please_select);
		}
	}

	void exitSelectMode() {
		FrameLayout frameLayout = (FrameLayout) baseActivity.findViewById(R.id.activity_main_bottombar);
		View bottombar = frameLayout.findViewById(R.id.bottom_toolbar);
		if (bottombar != null) {
			frameLayout.removeView(bottombar);
		}
		frameLayout.findViewById(R.id.activity_main_tabs).setVisibility(View.VISIBLE);
		// Removes the back arrow that exists only for select mode.
		toolbar.setNavigationIcon(null);
		toolbar.setNavigationOnClickListener(null);
		toolbar.setTitle(R.string.tab_history);
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Clears the checks so the next select mode starts with none.
		adapter.clearSelection();
		adapter.notifyDataSetChanged();
	}

	/** Deletes the calls of each checked row's group. */
	void deleteChecked() {
		Account account = AccountManager.getDefaultAccount(baseActivity);
		// These ids are compared with record ids, so the adapter's row ids, which onItemClick
		// checks rows by, must be record ids.
		List<Integer> ids = adapter.getCheckedItemIds();
		for (CallItem item : new ArrayList<CallItem>(calls)) {
			CallRecord call = item.getCall();
			if (ids.contains(call.getRecordId())) {
				// Deletes every call in the group by _group, not just the newest row shown, and
				// only among the own account's rows.
				baseActivity.getContentResolver().delete(CallsTable.CONTENT_URI, "_group=? AND localparty=?",
						new String[]{"" + call.getGroup(), account == null ? "" : account.getUserName()});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.history_detail_more:
				openDetail((CallItem) v.getTag());
				break;
			case R.id.bottombar_left:
				exitSelectMode();
				break;
			case R.id.bottombar_right:
				// Delete has to run before the exit, because exitSelectMode clears the checks that
				// deleteChecked reads.
				deleteChecked();
				exitSelectMode();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (isSelectMode()) {
			// In select mode, a tap toggles the row by its id instead of opening it.
			adapter.setItemChecked((int) id, !adapter.isItemChecked((int) id));
			refreshSelectMode();
		} else {
			openDetail(calls.get(position));
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press already in select mode is consumed without a change; outside select mode it
		// enters the mode with the pressed row checked.
		if (!isSelectMode()) {
			enterSelectMode();
			adapter.setItemChecked((int) id, true);
			refreshSelectMode();
		}
		// Returning true consumes the long press, so onItemClick does not also fire.
		return true;
	}

	/** Back in select mode leaves it; otherwise as any tab. */
	@Override
	public boolean handleBack(FragmentManager fragmentManager, Map<Integer, Fragment> fragments, Bundle bundle) {
		if (isSelectMode()) {
			exitSelectMode();
			return true;
		}
		return super.handleBack(fragmentManager, fragments, bundle);
	}
}
