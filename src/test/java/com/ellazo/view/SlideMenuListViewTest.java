package com.ellazo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlideMenuListViewTest {
    private final List<Object> clicks = new ArrayList<>();

    @Test
    public void swipeRevealsMenuAndClickGivesPositionAndIndex() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideMenuListView list = new SlideMenuListView(activity);
        activity.setContentView(list, new FrameLayout.LayoutParams(360, 600));
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        list.setMenuCreator(new MenuCreator() {
            public void create(SwipeMenu menu) {
                for (String title : new String[]{"Call", "Delete"}) {
                    menu.addMenuItem(new SwipeMenuItem.SwipeMenuItemBuilder(activity).setWidth(100)
                            .setBackground(new ColorDrawable(0xff0000ff)).setTitle(title).build());
                }
            }
        });
        list.setOnMenuItemClickListener(new SlideMenuListView.OnMenuItemClickListener() {
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                clicks.add(position);
                clicks.add(menu.getMenuItems().size());
                clicks.add(index);
                return false;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup row = (ViewGroup) list.getChildAt(1);
        int y = row.getTop() + row.getHeight() / 2;

        touch(list, MotionEvent.ACTION_DOWN, 340, y);
        touch(list, MotionEvent.ACTION_MOVE, 300, y);
        touch(list, MotionEvent.ACTION_MOVE, 100, y);
        touch(list, MotionEvent.ACTION_UP, 100, y);
        assertEquals(200, row.getScrollX());

        // The second item ("Delete") now shows in the last 100 pixels of the row.
        touch(list, MotionEvent.ACTION_DOWN, 330, y);
        touch(list, MotionEvent.ACTION_UP, 330, y);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(1, 2, 1), clicks);
        assertEquals(0, row.getScrollX());
    }

    @Test
    public void withoutCreatorRowsAreTheAdaptersViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlideMenuListView list = new SlideMenuListView(activity);
        activity.setContentView(list);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a"}));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getChildAt(0) instanceof TextView);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
