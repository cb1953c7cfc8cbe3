/*
 * Joins two list fragments into one swipeable tab. The pages are child fragments with no
 * container; their views are taken once created and handed to a ViewPager. The tab strip and the
 * pager follow each other through listeners, and every tab change points the toolbar's menu clicks
 * at the page shown. Back, search text and submit all go to that page first. onActivityCreated
 * must create the pages before onStart reads their views.
 */
package com.ellazo.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellazo.adapter.ViewPagerAdapter;
import com.sms.telecomniue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The main screen's contacts tab: a toolbar with the contact menu (search, add, select all) and a
 * tab strip over two pages, the device contacts (ContactFragment) and the SIP friends
 * (ContactListFragment). The pages are child fragments added without a container; their views
 * become the pager's pages. The menu and the search go to the page shown.
 */
public class ContactsTabFragment extends BaseFragment implements TabLayout.OnTabSelectedListener,
        SearchView.OnQueryTextListener {

    /**
     * The tags let a recreated fragment find the pages its child manager restored, instead of
     * adding duplicates.
     */
    static final String[] PAGE_TAGS = {"contacts", "friends"};
    /**
     * The index matches the tab position: 0 is the device contacts page and 1 is the friends page.
     */
    final BaseFragment[] pages = new BaseFragment[2];
    Toolbar toolbar;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contacts_tab, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        setToolbarTitle(view, getString(R.string.ellazo_title_contact));
        toolbar.inflateMenu(R.menu.menu_contacts_tab);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_contact_search).getActionView();
        searchView.setOnQueryTextListener(this);

        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contacts_tab_contacts));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.contacts_tab_friends));
        viewPager = (ViewPager) view.findViewById(R.id.contacts_pager);
        // Swiping the pager selects the matching tab; onTabSelected does the reverse.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Added without a container: the child manager creates their views once this method
        // returns, and onStart hands those views to the pager.
        FragmentManager fm = getChildFragmentManager();
        pages[0] = (BaseFragment) fm.findFragmentByTag(PAGE_TAGS[0]);
        pages[1] = (BaseFragment) fm.findFragmentByTag(PAGE_TAGS[1]);
        // Only the first page is checked, because both pages are added in one transaction and are
        // restored together.
        if (pages[0] == null) {
            pages[0] = new ContactFragment();
            pages[1] = new ContactListFragment();
            fm.beginTransaction().add(pages[0], PAGE_TAGS[0]).add(pages[1], PAGE_TAGS[1]).commit();
            fm.executePendingTransactions();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is set only once, so a later onStart after the fragment was stopped keeps
        // the views already handed over.
        if (viewPager.getAdapter() == null) {
            List<View> views = new ArrayList<View>();
            views.add(pages[0].getView());
            views.add(pages[1].getView());
            viewPager.setAdapter(new ViewPagerAdapter(views));
            // Keeps the pager in step with the strip when a tab other than 0 is already selected.
            viewPager.setCurrentItem(tabLayout.getSelectedTabPosition());
        }
        // Each page must implement Toolbar.OnMenuItemClickListener, or this cast throws.
        toolbar.setOnMenuItemClickListener((Toolbar.OnMenuItemClickListener) currentPage());
    }

    BaseFragment currentPage() {
        // getSelectedTabPosition returns -1 when no tab is selected; Math.max maps that to the
        // first page.
        return pages[Math.max(tabLayout.getSelectedTabPosition(), 0)];
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
        toolbar.setOnMenuItemClickListener((Toolbar.OnMenuItemClickListener) currentPage());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /** Back goes to the page shown first (it leaves its select mode); otherwise as any tab. */
    @Override
    public boolean handleBack(FragmentManager fm, Map<Integer, Fragment> fragments, Bundle bundle) {
        // The page's handleBack runs first, and this tab's own back chain runs only when the page
        // returns false.
        return currentPage().handleBack(fm, fragments, bundle) || super.handleBack(fm, fragments, bundle);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return currentPage().onQueryTextSubmit(query);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return currentPage().onQueryTextChange(query);
    }
}
