package com.ellazo.tmph3;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ellazo.adapter.ChatAdapter;
import com.ellazo.view.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H3RenderTmp {
    @Test
    public void render() throws Exception {
        final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView chat = new ListView(a);
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "messagetime", "sendout", "mime", "content", "Displayname", "mStatus"});
        long t = 1_700_000_000_000L;
        c.addRow(new Object[]{1, t, 0, "text/plain", "Hello there".getBytes(), "Peer", 0});
        c.addRow(new Object[]{2, t + 60000, 0, "text/plain", "Are you around?".getBytes(), "Peer", 0});
        c.addRow(new Object[]{3, t + 120000, 1, "text/plain", "Yes, call me".getBytes(), "Peer", 0});
        c.addRow(new Object[]{4, t + 130000, 1, "text/plain", "now".getBytes(), "Peer", 2});
        ChatAdapter ad = new ChatAdapter(a, c, 0);
        ad.setIdentities(null, "Me", null, null);
        chat.setAdapter(ad);
        root.addView(chat, new LinearLayout.LayoutParams(-1, 0, 1f));
        final SlideMenuListView list = new SlideMenuListView(a);
        list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[]{"row a", "row b"}));
        list.setMenuCreator(menu -> {
            menu.addMenuItem(new SwipeMenuItem.SwipeMenuItemBuilder(a).setWidth(180).setBackground(new ColorDrawable(0xff3366cc)).setTitle("Call").build());
            menu.addMenuItem(new SwipeMenuItem.SwipeMenuItemBuilder(a).setWidth(180).setBackground(new ColorDrawable(0xffcc3333)).setTitle("Delete").build());
        });
        root.addView(list, new LinearLayout.LayoutParams(-1, 300));
        IconTipsMenu tips = new IconTipsMenu(a);
        tips.setNumTips(5);
        tips.setTipsVisable(View.VISIBLE);
        root.addView(tips, new LinearLayout.LayoutParams(-2, -2));
        TextViewClock clock = new TextViewClock(a);
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT+00:00"));
        cal.setTimeInMillis(125000);
        clock.setCurrentTime(cal);
        root.addView(clock);
        a.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(1).scrollTo(360, 0);
        View v = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/h3-render.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
