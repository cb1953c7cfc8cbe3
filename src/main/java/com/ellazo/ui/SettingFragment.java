/*
 * Shows the settings tab's three entries and, on a tap, opens the matching settings fragment in
 * the activity's content container. onCreateView wires each entry to onClick. onClick builds the
 * child and passes it to open with its key. open records the child under that key in the
 * activity's fragment cache and hides this fragment instead of removing it, so this fragment's
 * view stays alive for the return.
 */
package com.ellazo.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sms.telecomniue.R;

/**
 * The settings tab: opens the account, media (advanced) and codec settings in the main
 * container; back from them returns here.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * These keys tell the three children apart, both in the fragment cache and in a child's
	 * fragmentKey. They must stay distinct so that one child's cache entry does not take
	 * another's.
	 */
	static final int KEY_ACCOUNT = 10;
	static final int KEY_ADVANCE = 11;
	static final int KEY_CODEC = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main_setting_fragment, container, false);
		view.findViewById(R.id.activity_main_setting_account).setOnClickListener(this);
		view.findViewById(R.id.activity_main_setting_advance).setOnClickListener(this);
		view.findViewById(R.id.activity_main_setting_codec).setOnClickListener(this);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupToolbar(view, getString(R.string.tab_setting), false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes any items already in the shared options menu, so this tab shows no options.
		menu.clear();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_main_setting_account:
			open(new AccountFragment(), KEY_ACCOUNT);
			break;
		case R.id.activity_main_setting_advance:
			open(new AdvanceSettingFragment(), KEY_ADVANCE);
			break;
		case R.id.activity_main_setting_codec:
			open(new CodecFragment(), KEY_CODEC);
			break;
		}
	}

	/** Shows child in place of this fragment; its back returns here. */
	private void open(BaseFragment child, int key) {
		child.fragmentKey = key;
		child.removeSelf = true;
		// targetKey points the child at this fragment's own key. targetId is the same container
		// that the transaction below adds the child to.
		child.targetKey = fragmentKey;
		child.targetId = R.id.activity_main_content;
		baseActivity.getFragmentCache().put(key, child);
		// Hide, not remove, so this fragment keeps its views and state while the child is on top.
		// Hide and add go in one transaction, so the swap happens in one step.
		getFragmentManager().beginTransaction().hide(this)
				.add(R.id.activity_main_content, child).commit();
	}
}
