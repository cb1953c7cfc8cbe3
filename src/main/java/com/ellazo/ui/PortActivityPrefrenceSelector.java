/*
 * Shows a title and a single-choice list of strings from the intent extras, and returns the index
 * tapped as the result.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sms.telecomniue.R;

/**
 * Lets the user pick one of the choices in CONTENT_DATA, titled SELECT_TITLE, with the one at
 * SELECT_ID checked; the index picked comes back as SELECT_ID.
 */
public class PortActivityPrefrenceSelector extends EllaZoBaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prefrence_selector);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.selector_title)).setText(intent.getStringExtra("SELECT_TITLE"));
		ListView list = (ListView) findViewById(R.id.selector_list);
		// The choices come straight from the CONTENT_DATA string array, so the list's positions
		// are the indices the caller gave.
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				intent.getStringArrayExtra("CONTENT_DATA")));
		// When SELECT_ID is absent, the first choice is checked.
		list.setItemChecked(intent.getIntExtra("SELECT_ID", 0), true);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A tap returns RESULT_OK with the position; leaving with back sets no result, so the
		// caller sees RESULT_CANCELED.
		setResult(Activity.RESULT_OK, new Intent().putExtra("SELECT_ID", position));
		finish();
	}
}
