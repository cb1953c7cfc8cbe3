/*
 * Gives each screen fragment a typed handle to its host activity and loader manager, plus a back
 * chain built from keys into the host's fragment cache. handleBack removes this fragment, looks up
 * the target by targetKey and shows it again in targetId through switchToFragment. If any of the
 * three keys is still -1, handleBack returns false. The toolbar helpers make a layout's toolBar
 * the action bar, and every search text change goes to onQueryTextSubmit, which subclasses
 * override.
 */
package com.ellazo.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.sms.telecomniue.R;

import java.util.Map;

/**
 * Base of the screens' fragments: the host activity and loader manager, the fragment's own key in
 * the host's fragment cache and the fragment that back returns to, the toolbar setup and the
 * search callbacks.
 */
public class BaseFragment extends Fragment implements SearchView.OnQueryTextListener {
	protected EllaZoBaseActivity baseActivity;
	protected LoaderManager loaderManager;

	/** Key of this fragment in the fragment cache; removed from there on back when removeSelf. */
	protected int fragmentKey = -1;
	protected boolean removeSelf = false;
	/** Key (in the fragment cache) of the fragment back returns to, and its container view id. */
	protected int targetKey = -1;
	protected int targetId = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires every host to extend EllaZoBaseActivity; any other activity throws
		// ClassCastException here.
		baseActivity = (EllaZoBaseActivity) activity;
		loaderManager = getLoaderManager();
	}

	/**
	 * Back pressed while this fragment shows. Removes it and shows the target fragment again;
	 * false when there is no target, so the host goes on with its own back handling.
	 */
	public boolean handleBack(FragmentManager fragmentManager, Map<Integer, Fragment> fragments,
			Bundle bundle) {
		// Without removeSelf, the fragment stays in the cache under fragmentKey after it leaves
		// the screen.
		if (removeSelf) {
			fragments.remove(fragmentKey);
		}
		// The removal is committed even when there is no target, so a false return still leaves
		// this fragment removed.
		fragmentManager.beginTransaction().remove(this).commit();
		BaseFragment target = (BaseFragment) fragments.get(targetKey);
		// All three must be set: for example, targetKey 5 with targetId still -1 returns false
		// after the removal above.
		if (targetKey == -1 || target == null || targetId == -1) {
			return false;
		}
		switchToFragment(getActivity(), fragmentManager, fragments, targetId, target);
		return true;
	}

	public boolean isBackAllowed() {
		return true;
	}

	/** Shows target in the container containerId, adding it there if it is not added yet. */
	public void switchToFragment(Activity activity, FragmentManager fragmentManager,
			Map<Integer, Fragment> fragments, int containerId, BaseFragment target) {
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// A target that was hidden earlier, as HistoryFragment hides itself, is only shown again,
		// because adding an already added fragment throws.
		if (target.isAdded()) {
			transaction.show(target);
		} else {
			transaction.add(containerId, target);
		}
		transaction.commit();
		// Rebuilds the options menu so it reflects the fragment now shown.
		activity.invalidateOptionsMenu();
	}

	/** Styles the layout's toolBar and sets its title; the toolbar stays the fragment's own. */
	protected void setToolbarTitle(View parent, String title) {
		Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setTitleTextAppearance(getActivity(), R.style.ToolBarTextAppearance);
			toolbar.setTitleMarginStart(0);
			if (!TextUtils.isEmpty(title)) {
				toolbar.setTitle(title);
			}
		}
	}

	/**
	 * Makes the layout's toolBar the activity's action bar, with this fragment's options menu and,
	 * when back is true, the back arrow (android.R.id.home).
	 */
	protected void setupToolbar(View parent, String title, boolean back) {
		Toolbar toolbar = (Toolbar) parent.findViewById(R.id.toolBar);
		if (toolbar != null) {
			toolbar.setBackgroundResource(R.color.ellazo_color_toobar_gray);
			setHasOptionsMenu(true);
			setToolbarTitle(parent, title);
			if (back) {
				toolbar.setNavigationIcon(R.drawable.nav_back_ico);
			}
			// getSupportActionBar gives this toolbar only after setSupportActionBar, so the
			// home-as-up call has to come after it.
			baseActivity.setSupportActionBar(toolbar);
			if (back) {
				baseActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	/** The toolbar's back arrow (android.R.id.home) goes back as the back key does. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			baseActivity.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Runs the search for query; the fragments with a search override it. */
	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	/** The search text changed: searches with it. */
	@Override
	public boolean onQueryTextChange(String query) {
		// Live typing runs the same search as submitting, so a subclass that overrides only
		// onQueryTextSubmit gets both.
		return onQueryTextSubmit(query);
	}
}
