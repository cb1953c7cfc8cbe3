/*
 * Holds the three values a menu button is drawn from: a width in pixels, a background and a title.
 * They are set through a chained builder and fixed once build() copies them. SlideMenuListView
 * reads the package-private fields directly when it makes each button.
 */
package com.ellazo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One item of a SwipeMenu: a titled button of a fixed width.
 */
public class SwipeMenuItem {
    /**
     * Used as the button's layout width, so a width never set stays 0 and the button gets no
     * width.
     */
    final int width;
    final Drawable background;
    final String title;

    private SwipeMenuItem(SwipeMenuItemBuilder builder) {
        width = builder.width;
        background = builder.background;
        title = builder.title;
    }

    public static class SwipeMenuItemBuilder {
        private int width;
        private Drawable background;
        private String title;

        public SwipeMenuItemBuilder(Context context) {
        }

        public SwipeMenuItemBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public SwipeMenuItemBuilder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public SwipeMenuItemBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SwipeMenuItem build() {
            return new SwipeMenuItem(this);
        }
    }
}
