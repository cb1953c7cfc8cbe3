package com.ellazo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ellazo.adapter.CallRuleAdapter;
import com.ellazo.adapter.CodecAdapter;
import com.ellazo.util.PrefixRule;
import com.ellazo.util.RuleEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragListAdapterTest {

    @Test
    public void draggingARuleDownMovesItInTheCallersList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefixRule a = rule(1), b = rule(2), c = rule(3);
        List<PrefixRule> rules = new ArrayList<>(Arrays.asList(a, b, c));
        DragListView list = new DragListView(activity, null);
        activity.setContentView(list, new FrameLayout.LayoutParams(360, 600));
        list.setAdapter(new CallRuleAdapter(activity, rules, null));
        list.setDragModeJudgeMent(new DragListView.DragModeListener() {
            public boolean canStartDrag(View view, int position, int x, int y) { return true; }
            public void onDragEnd() { }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 600);
        int x = 10, rowHeight = list.getChildAt(0).getHeight();
        touch(list, MotionEvent.ACTION_DOWN, x, rowHeight / 2);
        touch(list, MotionEvent.ACTION_MOVE, x, rowHeight * 2 + rowHeight / 2);
        touch(list, MotionEvent.ACTION_UP, x, rowHeight * 2 + rowHeight / 2);

        assertEquals(Arrays.asList(b, c, a), rules);
        assertEquals(1, list.getAdapter().getItemId(2));
    }

    @Test
    public void swappingCodecsReordersTheCallersList() {
        List<RuleEntry> codecs = RuleEntry.parseAll(new String[]{"PCMU true 0 1 false", "PCMA true 8 2 false"});
        RuleEntry pcmu = codecs.get(0), pcma = codecs.get(1);
        CodecAdapter adapter = new CodecAdapter(Robolectric.buildActivity(Activity.class).get(), codecs, null);
        adapter.swapItems(1, 0);
        assertSame(pcma, codecs.get(0));
        assertSame(pcmu, codecs.get(1));
        assertEquals(8, adapter.getItemId(0));
    }

    private static PrefixRule rule(int id) {
        return new PrefixRule(id, 1, "rule" + id, "00", "", "", id, true);
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
