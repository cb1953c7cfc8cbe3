/*
 * Shows ContactSelectFragment2 in the conten_fragment container, adding it only when no restored
 * instance is already there.
 */
package com.ellazo.ui;

import android.os.Bundle;

import com.sms.telecomniue.R;

/**
 * Hosts ContactSelectFragment2, which returns the picked number with the extras contactid,
 * displayname and number to the caller's request code.
 */
public class PortActivityPhoneNumberSelect extends EllaZoBaseActivity {
	/**
	 * Either the fragment restored by the system or the one created below.
	 */
	ContactSelectFragment2 selectFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		// A recreated activity keeps the fragment the system restored.
		selectFragment = (ContactSelectFragment2) getFragmentManager().findFragmentById(R.id.conten_fragment);
		if (selectFragment == null) {
			selectFragment = new ContactSelectFragment2();
			getFragmentManager().beginTransaction()
				.add(R.id.conten_fragment, selectFragment)
				.commit();
		}
	}
}
