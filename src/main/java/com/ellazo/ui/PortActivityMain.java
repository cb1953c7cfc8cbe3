/*
 * Routes start-up either to sign-in or to the tabbed main screen, and swaps one fragment container
 * between five tabs. Each tab's root fragment is created on its first selection and stored in the
 * base activity's fragment cache under the tab index. When a tab is left, the fragment showing is
 * recorded in tabTops and detached, and selecting the tab again attaches that same fragment. Back
 * presses, the up arrow and activity results are all passed to whichever fragment is currently
 * attached and not hidden.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PortSipService;
import com.sms.telecomniue.R;

/**
 * The launcher. Without a stored default account it opens sign-in; otherwise it shows the main
 * tabs (dial pad, messages, contacts, history, settings) over one fragment container, and
 * registers the account when it is not registered yet. Back and activity results go to the
 * fragment shown.
 */
public class PortActivityMain extends EllaZoBaseActivity implements TabLayout.OnTabSelectedListener {
	/**
	 * Tab indices: they match both the tab positions and the order of TAB_TITLES, and
	 * createTabFragment and the fragment cache key on them.
	 */
	static final int TAB_DIAL = 0;
	static final int TAB_MESSAGE = 1;
	static final int TAB_CONTACT = 2;
	static final int TAB_HISTORY = 3;
	static final int TAB_SETTING = 4;

	static final int[] TAB_TITLES = {R.string.tab_dial, R.string.tab_message,
			R.string.tab_contacts, R.string.tab_history, R.string.tab_setting};

	/**
	 * For each tab, the fragment it showed when it was left (a root or one opened from it). It is
	 * detached while the tab is left, so its view is made again when the tab is shown.
	 */
	private final Fragment[] tabTops = new Fragment[TAB_TITLES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a default account nothing else is set up: sign-in opens, and this activity
		// finishes before any content view is set.
		if (AccountManager.getDefaultAccount(this) == null) {
			startActivity(new Intent(this, PortActivityLogin.class));
			finish();
			return;
		}
		contactManager.start(this);
		// Registration starts only when the login state is not already 1, so reopening the
		// launcher while registered sends no second request.
		if (AccountManager.getInstance().getLoginState() != 1) {
			Intent regist = new Intent(this, PortSipService.class);
			regist.setAction(PortSipService.ACTION_REGIEST);
			startService(regist);
		}
		setContentView(R.layout.activity_main);

		TabLayout tabs = (TabLayout) findViewById(R.id.activity_main_tabs);
		for (int title : TAB_TITLES) {
			// Tabs are added unselected so that onTabSelected first runs at the select() below,
			// which builds the dial pad.
			tabs.addTab(tabs.newTab().setText(title), false);
		}
		tabs.addOnTabSelectedListener(this);
		tabs.getTabAt(TAB_DIAL).select();
	}

	private BaseFragment createTabFragment(int tab) {
		switch (tab) {
		case TAB_DIAL:
			return new DialpadFragment();
		case TAB_MESSAGE:
			return new SessionListFragment();
		case TAB_CONTACT:
			return new ContactsTabFragment();
		case TAB_HISTORY:
			return new HistoryFragment();
		default:
			return new SettingFragment();
		}
	}

	/** The fragment shown in the container, or null. */
	Fragment getShownFragment() {
		// Detached fragments of the other tabs do not count as added, so only the fragment of the
		// current tab can match.
		for (Fragment fragment : getFragmentCache().values()) {
			if (fragment.isAdded() && !fragment.isHidden()) {
				return fragment;
			}
		}
		return null;
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		int index = tab.getPosition();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		Fragment top = tabTops[index];
		if (top == null) {
			// On the first visit the root fragment is keyed by tab index in both fragmentKey and
			// the cache, the key under which handleBack can find the tab's root.
			BaseFragment root = createTabFragment(index);
			root.fragmentKey = index;
			getFragmentCache().put(index, root);
			transaction.add(R.id.activity_main_content, root);
		} else {
			// Attaching rebuilds the view of the fragment that was detached when the tab was left,
			// which may be a page opened from the root rather than the root itself.
			transaction.attach(top);
		}
		transaction.commit();
		// The options menu is rebuilt so it matches the fragment now shown.
		invalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
		// Pending adds and attaches are run first; otherwise a fragment committed just before
		// would not yet count as shown and would be neither recorded nor detached.
		getFragmentManager().executePendingTransactions();
		Fragment shown = getShownFragment();
		tabTops[tab.getPosition()] = shown;
		if (shown != null) {
			getFragmentManager().beginTransaction().detach(shown).commit();
		}
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Override
	public void onBackPressed() {
		// As in onTabUnselected, pending transactions run first so the fragment found is the one
		// actually on screen.
		getFragmentManager().executePendingTransactions();
		Fragment shown = getShownFragment();
		if (shown instanceof BaseFragment
				&& ((BaseFragment) shown).handleBack(getFragmentManager(), getFragmentCache(), null)) {
			return;
		}
		super.onBackPressed();
	}

	/** The toolbar's back arrow, when the shown fragment leaves it unhandled, goes back. */
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment shown = getShownFragment();
		if (shown != null) {
			shown.onActivityResult(requestCode, resultCode, data);
		}
	}
}
