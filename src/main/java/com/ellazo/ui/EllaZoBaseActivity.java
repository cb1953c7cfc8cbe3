/*
 * Supplies every screen with the app-wide manager singletons, a per-activity fragment cache that
 * fragments use for their back chain, and makeCall, which builds a call through the account's
 * rules and holds any other calls. The activity registers with PortApplication in onCreate and
 * unregisters in onDestroy, so application is set only after this onCreate has run.
 * pendingSubscriptions is static and shared by all activities.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.widget.Toast;

import com.ellazo.PortApplication;
import com.ellazo.error.LengthException;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.PreferenceManager;
import com.ellazo.manager.SipEngine;
import com.sms.telecomniue.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: the shared managers, the engine client, the fragment cache of the
 * screen, and placing a call. Registers with PortApplication while it exists.
 */
public class EllaZoBaseActivity extends AppCompatActivity {
	/**
	 * Engine subscribe ids of presence requests not yet answered, keyed by subscribe row id + 5000.
	 * One store for the whole app: PortSipService fills it, the screens answer from it.
	 */
	public static final PendingSubscriptions pendingSubscriptions = new PendingSubscriptions();

	/**
	 * Every method is synchronized on the store, so the service and the screens never use the
	 * HashMap at the same time.
	 */
	public static class PendingSubscriptions {
		private final Map<Long, Long> values = new HashMap<Long, Long>();

		/**
		 * Returns null when no request is pending under key.
		 */
		public synchronized Long get(long key) {
			return values.get(key);
		}

		public synchronized void put(long key, long value) {
			values.put(key, value);
		}

		/**
		 * Returns the removed engine id, or null if none was stored, so a caller can remove and
		 * test in one step.
		 */
		public synchronized Long remove(long key) {
			return values.remove(key);
		}
	}

	public PreferenceManager preferences = PreferenceManager.getInstance();
	/** The engine client: presence, forwarding, do-not-disturb, messages. */
	public PortSipClient presenceNotifier = PortSipClient.getInstance();
	public ContactManager contactManager = ContactManager.getInstance();
	public CallManager callManager = CallManager.getInstance();
	public PortApplication application;

	/**
	 * Belongs to this activity instance and is not saved, so it starts empty again after the
	 * activity is recreated.
	 */
	private final Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (PortApplication) getApplication();
		application.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before super so the application's list never holds a destroyed activity.
		application.removeActivity(this);
		super.onDestroy();
	}

	/** The fragments of this screen by key; a fragment's back target is looked up here. */
	public Map<Integer, Fragment> getFragmentCache() {
		return fragmentCache;
	}

	public void setToolbar(Toolbar toolbar) {
		setSupportActionBar(toolbar);
	}

	/**
	 * Places an outgoing call to number; id is the remote contact id, media a Call.MEDIA_TYPE_*.
	 */
	public void makeCall(int id, String number, int media) {
		// The account's prefix rules rewrite the number, the call is logged and placed on the
		// account's domain, and the in-call screen opens; over the call limit it is refused.
		Account account = AccountManager.getDefaultAccount(this);
		// With no default account or an empty number, nothing happens and no message is shown.
		if (account == null || TextUtils.isEmpty(number)) {
			return;
		}
		try {
			Call call = callManager.createCallByRule(this,
					SipEngine.getInstance(), account.getId(), number, account.getDomain(),
					id, number, media);
			// Other calls are put on hold before the new call's uuid is handed to the application.
			callManager.holdOtherCalls(call);
			application.sendPendingId(call.getUuid());
		} catch (LengthException e) {
			Toast.makeText(this, R.string.call_limit_reached, Toast.LENGTH_SHORT).show();
		}
	}
}
