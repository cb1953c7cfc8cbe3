/*
 * Builds one Account from the form fields plus the options held in advanced, and uses it both to
 * seed the advanced screen and to sign in. Signing in rewrites the account rows so that only this
 * one has isdefault 1, updating a row with the same user name and server or inserting a new one,
 * and then starts the registration service. A cursor over the stored accounts feeds the drop-down,
 * and it is swapped whenever a row is deleted. The activity observes AccountManager from onCreate
 * to onDestroy, and that notification is what closes it.
 */
package com.ellazo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ellazo.adapter.UserAdapter;
import com.ellazo.database.DatabaseContract.AccountUris;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CursorHelper;
import com.ellazo.manager.PortSipService;
import com.ellazo.util.IntParser;
import com.ellazo.view.ContactViewHolderHolder.UserHolder;
import com.ellazo.view.DropDownListTextView;
import com.sms.telecomniue.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Sign-in: user name, password, server and port, the stored accounts offered under the user
 * name (deletable), and the advanced options (PortActivityAdvance, extra "User"). Signing in
 * stores the account as the default and registers it through PortSipService; the screen closes
 * once the registration succeeds.
 */
public class PortActivityLogin extends EllaZoBaseActivity implements View.OnClickListener, Observer {
	/**
	 * Request code for PortActivityAdvance; onActivityResult accepts a result only under this
	 * code.
	 */
	static final int ADVANCE_REQUEST = 1;
	/** Account columns that this screen does not edit; kept as stored on a second sign-in. */
	static final String[] KEPT_COLUMNS = {"namespace", "countrycode", "distrubmode", "fowardmode",
			"fowardto", "fowardtime"};

	DropDownListTextView userName;
	EditText password;
	EditText server;
	EditText port;
	/**
	 * The adapter owns the account cursor, which is replaced after each delete and released by
	 * changeCursor(null) in onDestroy.
	 */
	UserAdapter userAdapter;
	/** The advanced options last chosen (or of the stored account picked); null if none. */
	Account advanced;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
		toolbar.setTitleTextAppearance(this, R.style.ToolBarTextAppearance);
		toolbar.setTitle(R.string.title_login);

		userName = (DropDownListTextView) findViewById(R.id.activity_login_username);
		password = (EditText) findViewById(R.id.activity_login_password);
		server = (EditText) findViewById(R.id.activity_login_server);
		port = (EditText) findViewById(R.id.activity_login_port);
		findViewById(R.id.activity_login_signin).setOnClickListener(this);
		findViewById(R.id.activity_login_advance).setOnClickListener(this);

		// The first listener handles a row's delete button, whose tag holds that row's Account;
		// after the delete the list is queried again, so the removed account drops out at once.
		userAdapter = new UserAdapter(this, queryAccounts(), 0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Account account = (Account) v.getTag();
				getContentResolver().delete(
						ContentUris.withAppendedId(AccountUris.CONTENT_URI, account.getId()), null, null);
				userAdapter.changeCursor(queryAccounts());
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The second listener handles a tap on the row itself: the row's holder sits in
				// the parent's tag, and the Account is read from the holder's delete view, so
				// tapping a row and deleting it act on the same object.
				UserHolder holder = (UserHolder) ((View) v.getParent()).getTag();
				fill((Account) holder.deleteView.getTag());
				userName.dismissDropDown();
			}
		});
		userName.setAdapter(userAdapter);
		// Removed again in onDestroy; update() finishes the screen when the login state becomes 1.
		AccountManager.getInstance().addObserver(this);
	}

	@Override
	protected void onDestroy() {
		AccountManager.getInstance().deleteObserver(this);
		userAdapter.changeCursor(null);
		super.onDestroy();
	}

	private Cursor queryAccounts() {
		// Highest _id first, so the account added most recently heads the drop-down.
		return getContentResolver().query(AccountUris.CONTENT_URI, null, null, null, "_id DESC");
	}

	private void fill(Account account) {
		userName.setText(account.getUserName(), false);
		password.setText(account.getPassword());
		server.setText(account.getServer());
		// The int port is turned into text by string concatenation.
		port.setText("" + account.getPort());
		// Keeping the picked account here means its proxy, STUN, transport and other options carry
		// into formAccount as if chosen on the advanced screen.
		advanced = account;
	}

	/** The account as the form and the advanced options give it. */
	private Account formAccount() {
		// The trimmed server text is passed twice: once as the server and once as the
		// constructor's last argument.
		String host = server.getText().toString().trim();
		Account account = new Account(userName.getText().toString().trim(),
				password.getText().toString(), host,
				IntParser.parseInt(port.getText().toString().trim(), 5060), host);
		// With no advanced options yet, the account keeps whatever defaults its constructor gives
		// these fields.
		if (advanced != null) {
			account.setDisplayName(advanced.getDisplayName());
			account.setProxyServer(advanced.getProxyServer());
			account.setProxyAuthName(advanced.getProxyAuthName());
			account.setVoicemail(advanced.getVoicemail());
			account.setStunServer(advanced.getStunServer());
			account.setStunPort(advanced.getStunPort());
			account.setEnableStun(advanced.isEnableStun());
			account.setTransport(advanced.getTransport());
		}
		return account;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_login_advance:
			Intent intent = new Intent(this, PortActivityAdvance.class);
			intent.putExtra("User", formAccount());
			startActivityForResult(intent, ADVANCE_REQUEST);
			break;
		case R.id.activity_login_signin:
			signIn();
			break;
		}
	}

	private void signIn() {
		Account account = formAccount();
		// The password is not trimmed, so a password of only spaces passes this check, while a
		// user name or server of only spaces does not.
		if (TextUtils.isEmpty(account.getUserName()) || TextUtils.isEmpty(account.getPassword())
				|| TextUtils.isEmpty(account.getServer())) {
			Toast.makeText(this, R.string.login_missing, Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty display name falls back to the user name, so one is always stored.
		if (TextUtils.isEmpty(account.getDisplayName())) {
			account.setDisplayName(account.getUserName());
		}
		ContentResolver resolver = getContentResolver();
		ContentValues clear = new ContentValues();
		clear.put("isdefault", 0);
		// Every default row is cleared first, so after the update or insert below this account is
		// the only row with isdefault 1.
		resolver.update(AccountUris.CONTENT_URI, clear, "isdefault=?", new String[]{"1"});

		ContentValues values = account.toContentValues();
		values.put("isdefault", 1);
		// A stored account is matched by user name and server together, so the same user name on
		// another server gets a row of its own.
		Cursor cursor = CursorHelper.query(resolver, AccountUris.CONTENT_URI, null,
				"username=? AND server=?", new String[]{account.getUserName(), account.getServer()}, null);
		if (CursorHelper.moveToFirst(cursor)) {
			// On an update these columns are dropped from the values, so the stored row keeps
			// them; a newly inserted row takes them from toContentValues.
			for (String column : KEPT_COLUMNS) {
				values.remove(column);
			}
			resolver.update(ContentUris.withAppendedId(AccountUris.CONTENT_URI,
					Account.fromCursor(cursor).getId()), values, null, null);
		} else {
			resolver.insert(AccountUris.CONTENT_URI, values);
		}
		CursorHelper.close(cursor);

		// The screen stays open until AccountManager reports login state 1; any other state leaves
		// the form in place for another try.
		Intent regist = new Intent(this, PortSipService.class);
		regist.setAction(PortSipService.ACTION_REGIEST);
		startService(regist);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result leaves the earlier advanced options in place.
		if (requestCode == ADVANCE_REQUEST && resultCode == RESULT_OK && data != null) {
			advanced = (Account) data.getSerializableExtra("User");
		}
	}

	/** The service registered the account (login state 1) and opened the main screen. */
	@Override
	public void update(Observable observable, Object data) {
		if (AccountManager.getInstance().getLoginState() == 1) {
			finish();
		}
	}
}
