/*
 * Shows AboutFragment in the conten_fragment container of the activity_chat layout, adding it in
 * onCreate.
 */
package com.ellazo.ui;

import android.os.Bundle;

import com.sms.telecomniue.R;

/**
 * Hosts AboutFragment.
 */
public class PortActivityAbout extends EllaZoBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		getFragmentManager().beginTransaction()
			.add(R.id.conten_fragment, new AboutFragment())
			.commit();
	}
}
