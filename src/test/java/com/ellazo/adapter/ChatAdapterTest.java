/*
 * Checks how the chat adapter groups message rows by side and by time. Five rows go into a
 * MatrixCursor: two incoming a minute apart, one outgoing, then two incoming rows that come 40
 * days later and 3 minutes apart. Each row view the adapter builds is reduced by describe to a
 * short string. The expected strings show the rules: a 1-minute gap on the same side continues the
 * run, so there is no time line and the avatar is hidden. A side change adds no time line. A gap
 * of 40 days, or of exactly 3 minutes, starts a new group with a time line and a visible avatar.
 */
package com.ellazo.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChatAdapterTest {
    /**
     * One minute in milliseconds, so sums with it give the millisecond times stored in the
     * messagetime column.
     */
    private static final long MINUTE = 60000L;

    @Test
    public void groupsBubblesBySideAndTimeGap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The column order here must match the Object array that add builds for each row.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "messagetime", "sendout", "mime", "content", "Displayname"});
        long t = 1_700_000_000_000L;
        add(cursor, 1, t, 0);                        // incoming, opens the chat
        add(cursor, 2, t + MINUTE, 0);               // same side within 3 minutes
        add(cursor, 3, t + 2 * MINUTE, 1);           // side changes
        add(cursor, 4, t + 2 * MINUTE + 40L * 24 * 60 * MINUTE, 0); // 40 days later
        add(cursor, 5, t + 2 * MINUTE + 40L * 24 * 60 * MINUTE + 3 * MINUTE, 0); // a 3 minute gap
        ChatAdapter adapter = new ChatAdapter(activity, cursor, 0);
        // The ListView is only passed as the parent to getView and is never filled or laid out.
        ListView list = new ListView(activity);

        String[] expected = {"time avatar", "- hidden", "- -", "time avatar", "time avatar"};
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter inflate every row fresh, so no state from an
            // earlier row can leak into the next one.
            assertEquals("row " + i, expected[i], describe(adapter.getView(i, null, list)));
        }
    }

    private static void add(MatrixCursor cursor, int id, long time, int out) {
        // sendout is 1 for outgoing and 0 for incoming; the content is stored as bytes with a
        // text/plain mime, and every row has the same display name.
        cursor.addRow(new Object[]{id, time, out, "text/plain", ("m" + id).getBytes(), "Peer"});
    }

    /** "time" when the row starts with a time line, then the avatar's state on incoming rows. */
    private static String describe(View row) {
        ViewGroup root = (ViewGroup) row;
        // A row with two children has a time line above its message line; with one child it is
        // only the message line, which is always the last child.
        String time = root.getChildCount() == 2 ? "time" : "-";
        ViewGroup line = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        View avatar = null;
        for (int i = 0; i < line.getChildCount(); i++) {
            if (line.getChildAt(i) instanceof ImageView) avatar = line.getChildAt(i);
        }
        // Only incoming rows end in a LinearLayout; the avatar is read only for them, and the
        // expected strings take it that each incoming row holds an ImageView.
        boolean incoming = line.getChildAt(line.getChildCount() - 1) instanceof LinearLayout;
        String side = !incoming ? "-" : avatar.getVisibility() == View.VISIBLE ? "avatar" : "hidden";
        return time + " " + side;
    }
}
