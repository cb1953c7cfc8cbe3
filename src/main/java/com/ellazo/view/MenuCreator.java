/*
 * A callback that adds the items of one row to the given SwipeMenu.
 */
package com.ellazo.view;

/**
 * Fills the swipe menu of each row of a SlideMenuListView.
 */
public interface MenuCreator {
    void create(SwipeMenu menu);
}
