/*
 * Shows a contact's details for the id in the "contact_id" extra, or -1 when that extra is absent.
 * The screen is a ContactDetailFragment placed in conten_fragment, with the id nested under
 * "EXTRA_ARGS". Activity results are passed on to that fragment.
 */
package com.ellazo.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ellazo.manager.Account;
import com.sms.telecomniue.R;

import java.util.List;

public class PortActivityContactDetail extends EllaZoBaseActivity{
	int contactId; 
	ContactDetailFragment detailFragment;
	private List<Account> contacts = null;
	
	private void initFragment(){
		detailFragment = new ContactDetailFragment();

		Bundle bundleArgument = new Bundle();
		// Uses the same literal key "contact_id" that onCreate reads from the intent.
		bundleArgument.putInt("contact_id", contactId);
		Bundle bundle = new Bundle();
		bundle.putBundle("EXTRA_ARGS", bundleArgument);
		detailFragment.setArguments(bundle);
		
		getFragmentManager().beginTransaction()
			.add(R.id.conten_fragment, detailFragment)
			.show(detailFragment)
			.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(detailFragment != null){
			// With no fragment attached, the result is ignored.
			detailFragment.onActivityResult(requestCode,resultCode,data);
		}	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intentHome = getIntent();
		// An intent without the extra yields -1, and that value is still passed to the fragment.
		contactId = intentHome.getIntExtra("contact_id",-1);	
		// Set before initFragment, whose fragment goes into this layout's conten_fragment
		// container. A recreated activity keeps the fragment the system restored there.
		setContentView(R.layout.activity_chat);
		detailFragment = (ContactDetailFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		if (detailFragment == null) initFragment();
	}
}
