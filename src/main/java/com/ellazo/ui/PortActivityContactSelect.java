package com.ellazo.ui;

import android.os.Bundle;

import com.sms.telecomniue.R;

public class PortActivityContactSelect extends EllaZoBaseActivity{
	ContactSelectFragment  selectFragment;

	void initFragment(){ 
		selectFragment = new ContactSelectFragment();

		getFragmentManager().beginTransaction()
			.add(R.id.conten_fragment, selectFragment)
			.show(selectFragment)
			.commit();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initFragment, which adds the fragment into this layout's
		// conten_fragment container. A recreated activity keeps the fragment the system restored.
		setContentView(R.layout.activity_contact_select);	
		selectFragment = (ContactSelectFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		if (selectFragment == null) initFragment();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
