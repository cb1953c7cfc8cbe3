/*
 * Wraps the caller's adapter so that each row view sits in a MenuRow, with the row's menu just
 * past its right edge, and turns horizontal drags into scrolling of that row. A touch down records
 * the start point and the row under it, and closes any other open menu. Once a move passes the
 * touch slop and is more horizontal than vertical, the list takes the gesture, cancels its own
 * handling and scrolls the row by the drag. On release the row snaps fully open or shut by the
 * half-width rule. openRow tracks the single open row, so a touch elsewhere, a menu click or a
 * row's reuse closes it.
 */
package com.ellazo.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * A ListView whose rows reveal a menu when swiped to the left. The MenuCreator fills each row's
 * menu; a click on a menu item calls the OnMenuItemClickListener with the row position, the menu
 * and the item's index. Without a creator it is a plain list.
 */
public class SlideMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /**
         * @return true keeps the menu open, false closes it.
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    /**
     * When null, getView returns the caller's views unwrapped, so no row can swipe.
     */
    private MenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * The distance in pixels a finger must move along x before a drag counts as a swipe, read once
     * from the platform for this context's density.
     */
    private final int touchSlop;
    /**
     * Where the current gesture went down, in list coordinates; every move is measured from here.
     */
    private float downX, downY;
    /**
     * The touched row's scrollX when the swipe began, so dragging an open menu starts from its
     * open offset rather than from 0.
     */
    private int startScroll;
    /**
     * True from the move that starts a swipe until up or cancel; while it is set, moves scroll
     * touchRow instead of the list.
     */
    private boolean swiping;
    /**
     * The MenuRow under the down event, or null when the point hit no row or a row without a menu;
     * startSwipe refuses to swipe while it is null.
     */
    private MenuRow touchRow;
    /**
     * At most one row is left open; this is that row, or null.
     */
    private MenuRow openRow;

    public SlideMenuListView(Context context) {
        this(context, null);
    }

    public SlideMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(MenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter passes through unwrapped. Any other adapter is wrapped even without a
        // creator, because MenuAdapter then hands out the caller's views.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                // pointToPosition gives an adapter position, and subtracting the first visible
                // position turns it into a child index. A miss gives a negative index, for which
                // getChildAt yields null.
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touchRow = child instanceof MenuRow ? (MenuRow) child : null;
                // Touching a different row, or empty space, closes the open menu. Touching the
                // open row leaves it open, so the drag can push it back.
                if (openRow != null && openRow != touchRow) {
                    closeMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Intercepting here takes a horizontal drag that began on a child, such as a
                // clickable row, so the rest of it reaches onTouchEvent.
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A swipe can also start here when no child took the down event. The cancel sent
                // to super below ends the list's pressed state and scroll tracking for this
                // gesture.
                if (!swiping && startSwipe(ev)) {
                    // The list stops its own press and scroll handling of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    // Dragging left makes downX - x positive, which opens the menu. With
                    // startScroll 0 and a 30 px drag left, the row scrolls to 30, clamped by
                    // scrollMenu to the range 0 to the menu width.
                    touchRow.scrollMenu(startScroll + (int) (downX - ev.getX()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    swiping = false;
                    // Past half the menu width the row opens fully, otherwise it closes: a 200 px
                    // menu dragged to 120 opens, and dragged to 90 it closes. Returning true keeps
                    // the up from becoming a list click.
                    if (touchRow.getScrollX() > touchRow.menuView.getWidth() / 2) {
                        touchRow.scrollMenu(touchRow.menuView.getWidth());
                        openRow = touchRow;
                    } else {
                        touchRow.scrollMenu(0);
                        if (openRow == touchRow) {
                            openRow = null;
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // There is no new swipe while one is already running (that case returns true), without a
        // row, within the slop, or when the move is at least as vertical as horizontal; so 20 px
        // right and 25 px down stays a list scroll. The sign of dx is ignored, so a right drag on
        // an open row starts a closing swipe.
        if (swiping || touchRow == null || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY)) {
            return swiping;
        }
        swiping = true;
        startScroll = touchRow.getScrollX();
        // Stops an enclosing parent from intercepting the rest of this gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    private void closeMenu() {
        if (openRow != null) {
            openRow.scrollMenu(0);
            openRow = null;
        }
    }

    /**
     * A row: the adapter's view with the menu laid out to its right, shown by scrolling the row.
     */
    class MenuRow extends ViewGroup implements View.OnClickListener {
        final View contentView;
        final LinearLayout menuView;
        final SwipeMenu menu;
        /**
         * Set by getView on every bind, so a reused row reports its current item to the listener.
         */
        int position;

        MenuRow(View contentView, SwipeMenu menu) {
            super(SlideMenuListView.this.getContext());
            this.contentView = contentView;
            this.menu = menu;
            menuView = new LinearLayout(getContext());
            List<SwipeMenuItem> items = menu.getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                SwipeMenuItem item = items.get(i);
                TextView button = new TextView(getContext());
                button.setText(item.title);
                button.setGravity(Gravity.CENTER);
                button.setBackground(item.background);
                // The index in the menu's item list, read back in onClick and passed to the
                // listener.
                button.setTag(i);
                button.setOnClickListener(this);
                menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
            }
            addView(contentView);
            addView(menuView);
        }

        void scrollMenu(int x) {
            // Clamped so the row never scrolls right of its content or past the menu's end: with a
            // 150 px menu, 200 becomes 150 and -10 becomes 0. Before the menu is laid out its
            // width is 0, so every call scrolls to 0.
            scrollTo(Math.max(0, Math.min(x, menuView.getWidth())), 0);
        }

        @Override
        public void onClick(View v) {
            // With no listener, or a listener that returns false, the menu closes. closeMenu
            // handles it when this row is openRow, and scrollMenu(0) when it is not.
            if (menuItemClickListener == null || !menuItemClickListener.onMenuItemClick(position, menu, (Integer) v.getTag())) {
                closeMenu();
                scrollMenu(0);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = contentView.getLayoutParams();
            // A positive layout height on the content view is used exactly. Otherwise (wrap, match
            // or none) the content picks its own height with no bound.
            int heightSpec = (lp != null && lp.height > 0) ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            int height = contentView.getMeasuredHeight();
            // The menu takes whatever width its buttons ask for and exactly the content's height,
            // so the buttons fill the row vertically.
            menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            contentView.layout(0, 0, width, contentView.getMeasuredHeight());
            // The menu is placed just beyond the right edge, outside the row's bounds, and comes
            // into view only as the row scrolls left by up to its width.
            menuView.layout(width, 0, width + menuView.getMeasuredWidth(), contentView.getMeasuredHeight());
        }
    }

    /**
     * Puts each view of the caller's adapter into a MenuRow; everything else is the caller's.
     */
    class MenuAdapter implements WrapperListAdapter {
        final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // With no creator, the caller's view and convertView pass through untouched.
            if (menuCreator == null) {
                return adapter.getView(position, convertView, parent);
            }
            MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
            // The wrapped content is offered back to the caller as its convertView, so the caller
            // can rebind it in place.
            View content = adapter.getView(position, row != null ? row.contentView : null, parent);
            // A new row and menu are built when nothing could be reused, or when the caller
            // returned a different view than the one it was given. The creator runs once per built
            // row, not once per bind.
            if (row == null || row.contentView != content) {
                SwipeMenu menu = new SwipeMenu(getContext());
                menuCreator.create(menu);
                row = new MenuRow(content, menu);
            }
            // A row rebound for another position loses its open state, so a menu scrolled out of
            // sight does not reappear on a different item.
            if (row == openRow) {
                openRow = null;
            }
            // Clears any scroll, so every bound row starts closed.
            row.scrollTo(0, 0);
            row.position = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
