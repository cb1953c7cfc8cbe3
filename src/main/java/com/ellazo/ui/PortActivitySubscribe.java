/*
 * Hosts the presence-request list in conten_fragment and clears the related notification on open.
 * A back key press goes to the fragment's handleBack, with the base activity's fragment cache,
 * before the activity's default handling.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ellazo.manager.SubscribeManager;
import com.sms.telecomniue.R;

import java.util.Map;

/**
 * Hosts one SubscribeFragment, the list of presence requests. Opening it clears the request
 * notification.
 */
public class PortActivitySubscribe extends EllaZoBaseActivity {

	/**
	 * The fragment in the container, either restored by the system or added here; onKeyDown sends
	 * back presses to it.
	 */
	SubscribeFragment subscribeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Cleared on every creation, so the notification goes away however the screen was reached.
		SubscribeManager.getInstance(this).clearNotification(this);

		// After a recreation the restored fragment is kept instead of adding a second one.
		subscribeFragment = (SubscribeFragment) getFragmentManager().findFragmentById(R.id.conten_fragment);
		if (subscribeFragment == null) {
			subscribeFragment = new SubscribeFragment();
			// The fragment gets an empty arguments bundle instead of none.
			subscribeFragment.setArguments(new Bundle());
			getFragmentManager().beginTransaction()
				.add(R.id.conten_fragment, subscribeFragment)
				.show(subscribeFragment)
				.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment first leaves its select mode; otherwise back closes the screen.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// The base activity's cache of root fragments is passed as the roots handleBack works
			// with.
			Map<Integer, Fragment> roots = getFragmentCache();
			if ((null != subscribeFragment) && subscribeFragment.handleBack(getFragmentManager(), roots, null)) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
