/*
 * Serves a fixed list of already-built views as ViewPager pages. instantiateItem adds a page to
 * the pager and returns the view itself as the page key, which isViewFromObject matches by
 * identity. destroyItem removes that same view again. Saving and restoring state do nothing, so
 * page state is not kept across recreation.
 */
package com.ellazo.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
    public List<View> pages;

    public ViewPagerAdapter(List<View> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // Each view can have only one parent, so a page must be removed through destroyItem before
        // it is added again.
        View page = pages.get(position);
        ((ViewPager) container).addView(page, 0);
        return pages.get(position);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public void startUpdate(View container) {

    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(pages.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void finishUpdate(View container) {

    }

}
