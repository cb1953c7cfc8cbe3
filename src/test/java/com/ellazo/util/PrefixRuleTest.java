/*
 * Checks how a PrefixRule built from one callrule cursor row rewrites a number: a number that
 * lacks the delete prefix keeps its digits, and the add prefix goes in front even when nothing was
 * deleted.
 */
package com.ellazo.util;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PrefixRuleTest {
    /** A callrule row as the rules screen stores it. */
    private static PrefixRule rule(String delPrefix, String addPrefix, int enabled) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "accountid", "rulename",
                "rulematcher", "addprefix", "delprefix", "ruleenable", "rulepriority"});
        cursor.addRow(new Object[]{1, 1, "intl", "00", addPrefix, delPrefix, enabled, 0});
        cursor.moveToFirst();
        return PrefixRule.fromCursor(cursor);
    }

    @Test
    public void deleteStepNeedsThePrefixAndAddStepNeedsNone() {
        // "5551234" lacks "00", so only "+" goes on; "9123" loses its leading 9, and a null add
        // prefix adds nothing.
        assertEquals("+5551234", rule("00", "+", 1).rewrite("5551234"));
        assertEquals("123", rule("9", null, 1).rewrite("9123"));
    }
}
