/*
 * Runs a LIKE query on the message descriptions each time the search text changes or is submitted,
 * and refills a list that the adapter shares. Each result carries its session id and row id, which
 * open the chat at that message.
 */
package com.ellazo.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellazo.adapter.MessageSearchAdapter;
import com.ellazo.database.DatabaseContract.MessageContract;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.Message;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the stored messages whose text contains the typed query, newest first. A tap opens the
 * chat of the message's session at that message.
 */
public class PortActivityMessageSearch extends EllaZoBaseActivity implements
		SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

	/**
	 * The adapter holds this same list, so it is refilled in place.
	 */
	List<Message> results = new ArrayList<Message>();
	/**
	 * Built on the results list in onCreate, so notifyDataSetChanged is enough after search
	 * refills that list.
	 */
	MessageSearchAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_search);
		adapter = new MessageSearchAdapter(this, results);
		ListView listView = (ListView) findViewById(R.id.message_search_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		SearchView searchView = (SearchView) findViewById(R.id.message_search_view);
		searchView.setIconified(false);
		searchView.setOnQueryTextListener(this);
	}

	void search(String query) {
		// Clearing first means an empty or null query leaves an empty list rather than the
		// previous matches.
		results.clear();
		if (query != null && query.length() > 0) {
			Cursor cursor = CursorHelper.query(getContentResolver(), MessageContract.CONTENT_URI, null,
					"description LIKE ?", new String[] { "%" + query + "%" }, "messagetime DESC");
			while (CursorHelper.moveToNext(cursor)) {
				results.add(Message.fromCursor(cursor));
			}
			CursorHelper.close(cursor);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		search(query);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Searching on every keystroke queries the provider again for each change.
		search(newText);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Message message = (Message) adapter.getItem(position);
		// The message row id is passed so the chat opens at this message and not only at the
		// session.
		PortActivityChat.startBySession(this, message.getSessionId(), message.getRowId());
	}
}
