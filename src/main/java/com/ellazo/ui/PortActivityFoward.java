/*
 * Edits the default account's call-forwarding settings. A radio group picks the mode, one editor
 * holds the forward target, and another holds the no-answer time. Each change is written to the
 * account row through the content resolver under "fowardmode", "fowardto" or "fowardtime". It is
 * mirrored into the Account object, then pushed to presenceNotifier through applyForwardState.
 * Editor text is saved only when the editor loses focus, so back and up clear focus first, so
 * pending edits are stored before leaving.
 */
package com.ellazo.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.ellazo.database.DatabaseContract.AccountUris;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.util.ExcludedCharFilter;
import com.ellazo.util.IntParser;
import com.ellazo.view.CursorEndEditTextView;
import com.sms.telecomniue.R;

public class PortActivityFoward extends EllaZoBaseActivity implements View.OnFocusChangeListener,
		RadioGroup.OnCheckedChangeListener {

	private int forwardMode = -1;

	RadioGroup modeGroup = null;

	/**
	 * Busy (1) forwards with flag true and all (3) with flag false. Close, no answer or an empty
	 * target clears forwarding. Unknown modes leave the notifier untouched. PortSipService
	 * applies the stored state again at each registration.
	 */
	public static void applyForwardState(PortSipClient presenceNotifier, Account account) {
		// notify REGISTRAR if necessary
		int forwardMode = account.getForwardMode();
		String forwardTo = account.getForwardTo();
		// forward modes: 0 close, 1 busy, 2 no answer, 3 all
		switch (forwardMode) {
		// For example, mode 1 with target "100" calls setForward(true, "100") and returns. Mode 1
		// with an empty target breaks out and reaches clearForward.
		case 0:
		case 2:
			break;
		case 1:
			if (!TextUtils.isEmpty(forwardTo)) {
				presenceNotifier.setForward(true, forwardTo);
				return;
			}
			break;
		case 3:
			if (!TextUtils.isEmpty(forwardTo)) {
				presenceNotifier.setForward(false, forwardTo);
				return;
			}
			break;
		// Returning here skips clearForward, unlike the known modes that break.
		default:
			return;
		}
		presenceNotifier.clearForward();
	}

	@Override
	public void onBackPressed() {
		// Clearing focus makes a focused editor call onFocusChange with hasFocus false, which
		// saves its text before the activity closes.
		findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
		findViewById(R.id.fragment_setting_account_redirect_editor).clearFocus();
		super.onBackPressed();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		Account account = AccountManager.getDefaultAccount(this);
		if (account == null) {
			return;
		}
		// Every update in this method targets this account row, chosen by id.
		Uri uri = ContentUris.withAppendedId(AccountUris.CONTENT_URI, account.getId());
		// save profile state
		int newForwardMode = 0;
		// If checkedId matches none of the four ids, newForwardMode stays 0 and is handled like
		// close.
		switch (checkedId) {
		case R.id.fragment_account_foward_close:
			findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			newForwardMode = 0;
			break;
		case R.id.fragment_account_foward_all:
			findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			newForwardMode = 3;
			break;
		case R.id.fragment_account_foward_busy:
			findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.GONE);
			newForwardMode = 1;
			break;
		case R.id.fragment_account_foward_noanswer:
			// Only the no-answer mode shows the time editor, and it moves focus there.
			findViewById(R.id.fragment_setting_account_redirect_editorll).setVisibility(View.VISIBLE);
			findViewById(R.id.fragment_setting_account_redirect_editor).requestFocus();
			newForwardMode = 2;
			break;
		}

		// Re-selecting the stored mode writes nothing and does not call the notifier.
		if (account.getForwardMode() != newForwardMode) {
			// update forward mode
			ContentValues values = new ContentValues();
			values.put("fowardmode", newForwardMode);
			getContentResolver().update(uri, values, null, null);
			// The Account object is updated before applyForwardState, which reads the mode from
			// it.
			account.setForwardMode(newForwardMode);
			applyForwardState(presenceNotifier, account);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_setting_fragment_account_foward);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setBackgroundColor(getResources().getColor(R.color.ellazo_color_toobar_gray));
			toolbar.setTitle(R.string.title_forward);
			toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
			toolbar.setNavigationIcon(R.drawable.nav_back_ico);

			toolbar.setTitleMarginStart(0);
			setSupportActionBar(toolbar);
			ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		modeGroup = (RadioGroup) findViewById(R.id.fragment_account_foward);
		// The listener is attached before the stored mode is checked below. Any onCheckedChanged
		// that check triggers sets the time editor's visibility, finds the mode unchanged, and
		// writes nothing.
		modeGroup.setOnCheckedChangeListener(this);

		CursorEndEditTextView forwardEidtor = (CursorEndEditTextView) findViewById(R.id.fragment_setting_account_forward_editor);
		forwardEidtor.setOnFocusChangeListener(this);

		CursorEndEditTextView redirectEidtor = (CursorEndEditTextView) findViewById(R.id.fragment_setting_account_redirect_editor);
		redirectEidtor.setOnFocusChangeListener(this);

		// update UI
		Account account = AccountManager.getDefaultAccount(this);
		if (account != null) {
			switch (account.getForwardMode()) {
			case 0:
				modeGroup.check(R.id.fragment_account_foward_close);
				break;
			case 3:
				modeGroup.check(R.id.fragment_account_foward_all);
				break;
			case 1:
				modeGroup.check(R.id.fragment_account_foward_busy);
				break;
			case 2:
				modeGroup.check(R.id.fragment_account_foward_noanswer);
				break;
			}
			// The stored forward time is shown as plain text in the no-answer editor.
			redirectEidtor.setTextCursorEnd("" + account.getForwardTime());

			String forwardTo = account.getForwardTo();
			if (TextUtils.isEmpty(forwardTo)) {
				forwardTo = "";
			}
			forwardEidtor.setTextCursorEnd(forwardTo);
			// The filter is set after the stored target, so it acts only on later edits.
			forwardEidtor.setFilters(new InputFilter[] { new ExcludedCharFilter("\r\n") });
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {

		Account account = AccountManager.getDefaultAccount(this);
		if (account == null) {
			return;
		}
		Uri uri = ContentUris.withAppendedId(AccountUris.CONTENT_URI, account.getId());
		ContentValues values = new ContentValues();
		int id = v.getId();
		switch (id) {
		case R.id.fragment_setting_account_forward_editor: {
			// Gaining focus returns at once; only losing focus saves and notifies.
			if (hasFocus) {
				return;
			}
			String forwardTo = ((EditText) v).getText().toString();
			// equals is called on the editor text, which is never null. A null stored target
			// therefore differs from "", and the empty string gets written.
			if (!forwardTo.equals(account.getForwardTo())) {
				// Update account
				account.setForwardTo(forwardTo);
				values.put("fowardto", forwardTo);
				getContentResolver().update(uri, values, null, null);
			}
		}
			break;
		case R.id.fragment_setting_account_redirect_editor: {
			if (hasFocus) {
				return;
			}
			// update account
			String noAnswerTime = ((EditText) v).getText().toString();
			int minTime = getResources().getInteger(R.integer.forward_time_noanswer_min);
			// The second argument is the fallback passed to IntParser. Say the minimum resource is
			// 5: typing 3 shows the hint toast, and 5 is saved if it differs from the stored time.
			int time = IntParser.parseInt(noAnswerTime,
					getResources().getInteger(R.integer.forward_time_noanswer_default));
			if (time < minTime) {
				Toast.makeText(this, R.string.hint_min_sencod, Toast.LENGTH_SHORT).show();
				time = minTime;
			}
			if (time != account.getForwardTime()) {
				// save time
				account.setForwardTime(time);
				// update database
				values.put("fowardtime", time);
				getContentResolver().update(uri, values, null, null);
			}

		}
			break;
		default:
			return;
		}
		// Both editor cases reach this even when nothing changed, so each focus loss re-sends the
		// current state.
		applyForwardState(presenceNotifier, account);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			findViewById(R.id.fragment_setting_account_forward_editor).clearFocus();
			findViewById(R.id.fragment_setting_account_redirect_editor).clearFocus();
			// Focus is cleared before finish so pending editor text is saved. The method returns
			// true for every item, handled or not.
			super.finish();
			break;
		}
		return true;
	}
}
