/*
 * Shows the default account's settings and writes changes back to the account content provider.
 * onViewCreated wires up the toolbar, a voicemail input filter, the click targets and an
 * AccountManager observer, then loads the account into the views before it attaches the
 * do-not-disturb listener. Voicemail is saved when its field loses focus, and do-not-disturb is
 * saved when the switch flips. The unregister button tears down sessions, stops registration and
 * returns to the login screen. handleBack removes this fragment and, when a target is recorded,
 * switches to it.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellazo.database.DatabaseContract.AccountUris;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.util.ExcludedCharFilter;
import com.ellazo.manager.PortSipService;
import com.ellazo.view.CursorEndEditTextView;
import com.sms.telecomniue.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Observer;

public class AccountFragment extends BaseFragment implements View.OnClickListener,
		View.OnFocusChangeListener, android.widget.CompoundButton.OnCheckedChangeListener,
		Observer {

	/**
	 * Null and empty text both display as an empty string. This needs the fragment's view to exist
	 * already.
	 */
	private void setTextViewText(int id, String text) {
		TextView view = (TextView) getView().findViewById(id);
		view.setText(TextUtils.isEmpty(text) ? "" : text);
	}

	/**
	 * With no default account, every view keeps its layout default, and neither the call-rule
	 * click listener nor the voicemail focus listener is attached.
	 */
	private void loadAccountSettings() {
		Account account = com.ellazo.manager.AccountManager
				.getDefaultAccount(baseActivity);
		if (account != null) {

			setTextViewText(R.id.activity_main_fragment_setting_account_disname,
					account.getDisplayName());

			String uri = account.getServer();
			// 5060 is the standard SIP port and is left off the display; server "host" with port
			// 5080 shows as "host:5080".
			if (account.getPort() != 5060) {
				uri = uri + ":" + account.getPort();
			}

			setTextViewText(
					R.id.activity_main_fragment_setting_account_uri,
					uri);


			ToggleButton tb = (ToggleButton)getView().findViewById(R.id.fragment_account_nodistrub_switch);
			tb.setChecked(account.isDoNotDisturb());
			
			View cv = getView().findViewById(
					R.id.activity_main_fragment_setting_account_callrule_rl);
			cv.setOnClickListener(this);
			
			final String voicemail = account.getVoicemail();
			CursorEndEditTextView et = (CursorEndEditTextView) getView().findViewById(
					R.id.activity_main_fragment_setting_account_voicemail);
			// The cursor is placed at the end of the loaded number. The focus listener attached
			// next is what persists later voicemail edits.
			et.setTextCursorEnd(voicemail);
			et.setOnFocusChangeListener(this);
		}
	}
	
	@Override
	public boolean handleBack(FragmentManager fragmentManager,
			Map<Integer, Fragment> fragments, Bundle bundle) {
		
		// The fragment drops its own entry from the shared map only when removeSelf is set.
		if(removeSelf)
			fragments.remove(fragmentKey);
		
		EditText et = (EditText) getView().findViewById(
				R.id.activity_main_fragment_setting_account_voicemail);
		// If the voicemail field had focus, clearing it fires onFocusChange with hasFocus false,
		// so an unsaved edit is written before the fragment is removed.
		et.clearFocus();
		fragmentManager.beginTransaction().remove(AccountFragment.this)
				.commit();
		
		// Returns true only when both ids are set and the target is present in the map. Otherwise
		// it returns false, by which point this fragment has already been removed.
		BaseFragment target = (BaseFragment)fragments.get(targetKey);
		if(targetKey != -1 && target != null && targetId != -1) {
			switchToFragment(getActivity(), fragmentManager, fragments, targetId, target);
			return true;
		}
		
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(
				R.layout.activity_main_setting_fragment_account, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		setupToolbar(view, getString(R.string.title_account), true);
		
		// remove line return symbol
		final EditText et = (EditText) view.findViewById(R.id.activity_main_fragment_setting_account_voicemail);
		et.setFilters(new InputFilter[] { new ExcludedCharFilter("\r\n") });

		view.findViewById(R.id.activity_main_fragment_setting_account_unregister)
				.setOnClickListener(this);
		
		view.findViewById(R.id.activity_main_fragment_setting_account_forward)
				.setOnClickListener(this);
		
		ToggleButton tb = (ToggleButton)view.findViewById(R.id.fragment_account_nodistrub_switch);
		
		AccountManager am = AccountManager.getInstance();
    	// Registered here and removed in onDestroyView; update ignores every notification it
    	// receives.
    	am.addObserver(this);
    	
		// Settings load before the switch listener is attached, so setting the switch for an
		// account with do-not-disturb on shows no toast and writes nothing.
		loadAccountSettings();
		tb.setOnCheckedChangeListener(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		com.ellazo.manager.AccountManager.getInstance().deleteObserver(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(buttonView.getId() == R.id.fragment_account_nodistrub_switch) {
			// The tip toast appears only when the mode is turned on. Both directions notify
			// presence and write distrubmode as 1 or 0 to the default account's row.
			if(isChecked)
				Toast.makeText(getActivity(), R.string.nodisturb_tips, Toast.LENGTH_SHORT).show();

			baseActivity.presenceNotifier.setDoNotDisturb(isChecked);
			Account account = AccountManager.getDefaultAccount(baseActivity);
			Uri uri = ContentUris.withAppendedId(AccountUris.CONTENT_URI, account.getId());
			ContentValues values = new ContentValues();
			values.put("distrubmode", isChecked?1:0);
			baseActivity.getContentResolver().update(uri, values, null, null);
		}
	}

	@Override
	public void onClick(View v) {
		
		Intent intent;
		Account account;
		AccountManager accountManager = com.ellazo.manager.AccountManager.getInstance();
		
		switch (v.getId()) {
		case R.id.activity_main_fragment_setting_account_forward:
			intent = new Intent(baseActivity, PortActivityFoward.class);
			account = com.ellazo.manager.AccountManager
					.getDefaultAccount(baseActivity);
			if (account == null) {
				return;
			}
			intent.putExtra("fowrad_account_id", account.getId());
			startActivity(intent);
			break;
		case R.id.activity_main_fragment_setting_account_callrule_rl:
			intent = new Intent(baseActivity, PortActivityCallRules.class);
			account = com.ellazo.manager.AccountManager
					.getDefaultAccount(baseActivity);
			if (account == null) {
				return;
			}
			intent.putExtra("rule_account_id", account.getId());
			startActivity(intent);
			break;
		case R.id.activity_main_fragment_setting_account_unregister:
			
			// State 1 first removes a presence session for every value in the call id map and then
			// unregisters; state 2 only unregisters; any other state sends nothing to the service.
			// Logout and the jump to the login screen follow in every case.
			switch(accountManager.getLoginState()) {
			case 1:
				Iterator<Entry<Integer, Long>> iterator = baseActivity.callManager.getCallIdMap().entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<Integer, Long> entry = iterator.next(); 
					long sessionId = entry.getValue();
					baseActivity.presenceNotifier.removeSession(sessionId);
				}	
				Intent unregist = new Intent(baseActivity, PortSipService.class);
				unregist.setAction(PortSipService.ACTION_UNREGIEST);
				baseActivity.startService(unregist);
				break;
			case 2:
				Intent uregist = new Intent(baseActivity, PortSipService.class);
				uregist.setAction(PortSipService.ACTION_UNREGIEST);
				baseActivity.startService(uregist);
				break;
			}
			
			baseActivity.application.logout();
			
			Intent intentLogout = new Intent(getActivity(), PortActivityLogin.class);
			intentLogout.setAction(PortSipService.ACTION_UNREGIEST);
			// CLEAR_TOP finishes any activities above an existing login activity in the task
			// instead of stacking a new one on top of them.
			intentLogout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			getActivity().startActivity(intentLogout);
			
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		Account account = com.ellazo.manager.AccountManager
				.getDefaultAccount(baseActivity);
		if (account == null) {
			return;
		}
		Uri entry = ContentUris.withAppendedId(AccountUris.CONTENT_URI,
				account.getId());
		ContentValues values = new ContentValues();

		switch (v.getId()) {			
			case R.id.activity_main_fragment_setting_account_voicemail:
				// Only losing focus triggers a save. The row is updated only when the text differs
				// from the stored voicemail, and the in-memory account is updated to match, so the
				// next comparison uses the new value.
				if (!hasFocus) {
				EditText et = (EditText) v;
				String voicemail = et.getText().toString();
				if (!voicemail.equals(account.getVoicemail())) {
					account.setVoicemail(voicemail);
					values.put("voicemail", voicemail);
					baseActivity.getContentResolver().update(entry, values, null,
							null);
				}
				break; 
			}
		}

	}

	/**
	 * Notifications from AccountManager are received but not acted on.
	 */
	@Override
	public void update(Observable observable, Object data) {
	}
}
