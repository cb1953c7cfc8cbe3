/*
 * Robolectric tests open the settings tab of a signed-in main screen and change the account, call
 * forwarding, prefix rules, DTMF and codecs. They check each change in three places: the stored
 * account and rule rows, the PreferenceManager values, and the engine calls logged under the
 * "PortSipSdk" tag. A test reads engine calls by taking engineMark() before an action and
 * engineSince(mark) after it, so only the calls that action caused are compared. drag() sends a
 * down, move and up-or-cancel touch sequence at the root view, the way a finger would reorder
 * rows.
 */
package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ellazo.TestSupport;
import com.ellazo.database.DatabaseContract.AccountUris;
import com.ellazo.database.DatabaseContract.RuleContract;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.PortSipService;
import com.ellazo.manager.PreferenceManager;
import com.sms.telecomniue.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings tab from the signed-in main screen: account, forwarding, prefix rules, media, codecs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The signed-in main activity, which every test starts from.
     */
    Activity main;

    @Before
    public void signIn() {
        // Runs AsyncTask background work inline, so each idle() delivers its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = TestSupport.signIn("ann", "secret", "sip.example.com");
    }

    static void idle() {
        // Advances the main looper by 50 ms, which also runs posted tasks that fall due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps a row of the settings tab. */
    void openSetting(int row) {
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(4).select();
        main.getFragmentManager().executePendingTransactions();
        main.findViewById(row).performClick();
        main.getFragmentManager().executePendingTransactions();
        idle();
    }

    Account account() {
        // The account is read again on every call, so assertions see values stored after the
        // previous call.
        return AccountManager.getDefaultAccount(main);
    }

    static int engineMark() {
        // The mark is the number of engine log entries so far.
        return ShadowLog.getLogsForTag("PortSipSdk").size();
    }

    /** Engine calls logged since mark. */
    static List<String> engineSince(int mark) {
        List<String> calls = new ArrayList<String>();
        List<ShadowLog.LogItem> all = ShadowLog.getLogsForTag("PortSipSdk");
        // The mark must come from engineMark on the same tag; a mark larger than the list size
        // makes subList throw.
        for (ShadowLog.LogItem item : all.subList(mark, all.size())) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Drags row from to row to by its mover handle, as a finger on the screen, ending with end (up or cancel). */
    static void drag(ListView list, int moverId, int from, int to, int end) {
        int[] handle = new int[2];
        int[] target = new int[2];
        list.getChildAt(from).findViewById(moverId).getLocationOnScreen(handle);
        list.getChildAt(to).getLocationOnScreen(target);
        View root = list.getRootView();
        long t = SystemClock.uptimeMillis();
        // The finger lands one pixel inside the mover handle's top-left corner, and dispatching at
        // the root lets the list see screen coordinates.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, handle[0] + 1, handle[1] + 1, 0));
        // Moves straight down or up to the target row's top edge; x stays at the handle, so the
        // list reads the move as a vertical drag.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, handle[0] + 1, target[1] + 1, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, end, handle[0] + 1, target[1] + 1, 0));
        idle();
    }

    @Test
    public void accountShowsDisplayNameStoresDoNotDisturbAndVoicemail() {
        ContentValues name = new ContentValues();
        name.put("displayname", "Ann Smith");
        // The display name is written straight into the account row, to show that the screen reads
        // it from storage.
        main.getContentResolver().update(ContentUris.withAppendedId(AccountUris.CONTENT_URI, account().getId()), name, null, null);
        openSetting(R.id.activity_main_setting_account);
        assertEquals("Ann Smith", ((TextView) main.findViewById(R.id.activity_main_fragment_setting_account_disname)).getText().toString());

        int mark = engineMark();
        main.findViewById(R.id.fragment_account_nodistrub_switch).performClick();
        assertTrue(account().isDoNotDisturb());
        // The switch causes exactly one engine call.
        assertEquals("[setDoNotDisturb(true)]", engineSince(mark).toString());
        // The engine now refuses an incoming call: the app hears of none.
        PortSipClient.getInstance().reportIncomingCall("sip:carl@sip.example.com", "Carl", false);
        idle();
        assertEquals(0, CallManager.getInstance().getCallCount());

        EditText voicemail = (EditText) main.findViewById(R.id.activity_main_fragment_setting_account_voicemail);
        // Focus is given before the text is set, so the back press below has a focused field to
        // commit.
        voicemail.requestFocus();
        voicemail.setText("*97");
        main.onBackPressed();
        // Leaving with back stores the voicemail number.
        assertEquals("*97", account().getVoicemail());
    }

    @Test
    public void forwardingBusyIsStoredAndSentAndOffClearsIt() {
        openSetting(R.id.activity_main_setting_account);
        main.findViewById(R.id.activity_main_fragment_setting_account_forward).performClick();
        Activity forward = TestSupport.startNextActivity();
        ((RadioGroup) forward.findViewById(R.id.fragment_account_foward)).check(R.id.fragment_account_foward_busy);
        EditText target = (EditText) forward.findViewById(R.id.fragment_setting_account_forward_editor);
        target.requestFocus();
        target.setText("2000");
        int mark = engineMark();
        forward.onBackPressed();
        // Busy forwarding is stored as mode 1, and the target is stored with it.
        assertEquals(1, account().getForwardMode());
        assertEquals("2000", account().getForwardTo());
        // Uses contains because other engine calls may be logged while the forward screen closes.
        assertTrue(engineSince(mark).contains("setForward(true, 2000)"));

        main.findViewById(R.id.activity_main_fragment_setting_account_forward).performClick();
        forward = TestSupport.startNextActivity();
        mark = engineMark();
        ((RadioGroup) forward.findViewById(R.id.fragment_account_foward)).check(R.id.fragment_account_foward_close);
        assertEquals(0, account().getForwardMode());
        assertEquals("[clearForward()]", engineSince(mark).toString());
    }

    @Test
    public void aNewPushTokenAloneIsSentAndTheStoredOptionsWhenRegisteringAgain() {
        // The value 120 stored under "wqet" reappears below as setSubscriptionRefresh(120).
        PreferenceManager.getInstance().setInt(main, "wqet", 120);
        ContentValues stored = new ContentValues();
        stored.put("distrubmode", 1);
        stored.put("fowardmode", 3);
        stored.put("fowardto", "2000");
        // With no selection, the update writes every account row. distrubmode 1, fowardmode 3 and
        // fowardto 2000 come back as setDoNotDisturb(true) and setForward(false, 2000).
        main.getContentResolver().update(AccountUris.CONTENT_URI, stored, null, null);
        int mark = engineMark();
        main.startService(new Intent(main, PortSipService.class).setAction(PortSipService.ACTION_TOKEN)
                .putExtra("token", "tok-1"));
        TestSupport.runNextService();
        // After the service's setEventListener, the token alone: the engine is not initialised anew.
        assertEquals("[setPushToken(tok-1), registerServer(3600, 0)]", engineSince(mark + 1).toString());
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity()); // already registered: no main screen
        mark = engineMark();
        main.startService(new Intent(main, PortSipService.class).setAction(PortSipService.ACTION_REGIEST));
        TestSupport.runNextService();
        // Registering again sends every stored option together with the token kept from the token
        // action.
        List<String> sent = engineSince(mark);
        assertTrue(sent.containsAll(Arrays.asList("setDoNotDisturb(true)", "setForward(false, 2000)",
                "setSubscriptionRefresh(120)", "setPushToken(tok-1)")));
        // The token must be set before registerServer.
        assertTrue(sent.indexOf("setPushToken(tok-1)") < sent.indexOf("registerServer(3600, 0)"));
    }

    /** Adds a rule on the add screen opened from the rules screen's menu; the list reloads. */
    static void addRule(Activity rules, String name, String add, String remove) {
        // The menu's add item starts the rule editor for a result.
        shadowOf(rules).clickMenuItem(R.id.menu_add);
        IntentForResult request = shadowOf(rules).getNextStartedActivityForResult();
        Activity editor = TestSupport.startActivity(request.intent);
        ((EditText) editor.findViewById(R.id.activity_main_fragment_callrule_name_editor)).setText(name);
        ((EditText) editor.findViewById(R.id.activity_main_fragment_callrule_add_editor)).setText(add);
        ((EditText) editor.findViewById(R.id.activity_main_fragment_callrule_remove_editor)).setText(remove);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        assertTrue(editor.isFinishing());
        // The editor's result is handed back by hand, and idle() lets the rules list reload.
        shadowOf(rules).receiveResult(request.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
    }

    List<String> storedRules() {
        List<String> rows = new ArrayList<String>();
        Cursor c = main.getContentResolver().query(RuleContract.CONTENT_URI, null, "accountid=?",
                new String[] {"" + account().getId()}, "rulepriority DESC");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("rulename")) + ":" + c.getString(c.getColumnIndex("delprefix"))
                    + "->" + c.getString(c.getColumnIndex("addprefix")) + ":" + c.getInt(c.getColumnIndex("rulepriority")));
        }
        c.close();
        return rows;
    }

    @Test
    public void newRuleIsStoredAndADraggedRuleGoesFirst() {
        openSetting(R.id.activity_main_setting_account);
        main.findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).performClick();
        Activity rules = TestSupport.startNextActivity();
        addRule(rules, "intl", "+", "00");
        // The first rule is stored at priority 0.
        assertEquals("[intl:00->+:0]", storedRules().toString());
        addRule(rules, "local", "9", "");

        ListView list = (ListView) rules.findViewById(R.id.lv_fragment_callrules);
        drag(list, R.id.callrule_item_mover, 1, 0, MotionEvent.ACTION_UP);
        // Dropping row 1 on row 0 renumbers the rules, so the rule now on top, local, gets 2 and
        // intl gets 1.
        assertEquals("[local:->9:2, intl:00->+:1]", storedRules().toString());

        // A drag the system cancels ends as a lifted finger does: the order is stored, the row shown.
        drag(list, R.id.callrule_item_mover, 1, 0, MotionEvent.ACTION_CANCEL);
        assertEquals("[intl:00->+:2, local:->9:1]", storedRules().toString());
        // The row the cancelled drag moved is shown again, not left hidden.
        assertEquals(View.VISIBLE, list.getChildAt(0).getVisibility());

        // Opened again: local dragged up, then intl back up to the priority it was loaded with.
        main.findViewById(R.id.activity_main_fragment_setting_account_callrule_rl).performClick();
        list = (ListView) TestSupport.startNextActivity().findViewById(R.id.lv_fragment_callrules);
        drag(list, R.id.callrule_item_mover, 1, 0, MotionEvent.ACTION_UP);
        drag(list, R.id.callrule_item_mover, 1, 0, MotionEvent.ACTION_UP);
        // Two drags in the reopened screen bring intl back to priority 2, the value it had when
        // the screen loaded.
        assertEquals("[intl:00->+:2, local:->9:1]", storedRules().toString());
    }

    @Test
    public void dtmfTypeChosenInTheSelectorIsStoredAndSent() {
        openSetting(R.id.activity_main_setting_advance);
        main.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_type).performClick();
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity selector = TestSupport.startActivity(request.intent);
        // Item 1 is picked, and the result is returned to main by hand.
        shadowOf((ListView) selector.findViewById(R.id.selector_list)).performItemClick(1);
        shadowOf(main).receiveResult(request.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Stored as 1 under "h5h4h" and shown as "SIP INFO".
        assertEquals(1, PreferenceManager.getInstance().getInt(main, "h5h4h", -1));
        assertEquals("SIP INFO", ((TextView) main.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value)).getText().toString());

        // Leaving the tab hands the change to the engine; the tab comes back on the same screen.
        int mark = engineMark();
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(0).select();
        main.getFragmentManager().executePendingTransactions();
        // Switching to tab 0 sends setDtmfMethod(1) to the engine.
        assertTrue(engineSince(mark).contains("setDtmfMethod(1)"));
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(4).select();
        main.getFragmentManager().executePendingTransactions();
        assertTrue(main.findViewById(R.id.activity_main_fragment_setting_advance_dtmf_value).isShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void disabledCodecAndNewFirstCodecAreStoredAndSent() {
        openSetting(R.id.activity_main_setting_codec);
        ListView audio = (ListView) main.findViewById(R.id.activity_main_fragment_setting_codec_audio);
        // Switches off the first audio codec.
        audio.getChildAt(0).findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle).performClick();
        shadowOf(main).clickMenuItem(R.id.menu_codec_edit);
        idle();
        int mark = engineMark();
        drag(audio, R.id.activity_main_fragment_setting_codec_itemmover, 3, 0, MotionEvent.ACTION_UP);

        List<String> sent = engineSince(mark);
        // The audio list is cleared and then refilled with the enabled codecs in their new order
        // (9, 8, 105); the video list is cleared and sent as well.
        assertEquals("[clearAudioCodec(), addAudioCodec(9), addAudioCodec(8), addAudioCodec(105), clearVideoCodec()]",
                sent.subList(0, 5).toString());
        // The disabled codec is never sent.
        assertFalse(sent.contains("addAudioCodec(0)"));
        assertTrue(PreferenceManager.getInstance().loadStringSet(main, "jfhgjghj").containsAll(
                java.util.Arrays.asList("G722 true 9 0 false", "PCMU false 0 1 false")));

        // Out of edit mode, the video codecs below the audio list are scrolled to and switched.
        shadowOf(main).clickMenuItem(R.id.menu_codec_edit);
        idle();
        View vp9 = ((ListView) main.findViewById(R.id.activity_main_fragment_setting_codec_video)).getChildAt(2)
                .findViewById(R.id.activity_main_fragment_setting_codec_itemtoggle);
        // Asks the enclosing scroll containers to bring the VP9 toggle on screen before it is
        // tapped.
        vp9.requestRectangleOnScreen(new Rect(0, 0, vp9.getWidth(), vp9.getHeight()), true);
        idle();
        assertTrue(vp9.getGlobalVisibleRect(new Rect()));
        vp9.performClick();
        // Switching VP9 on is stored under "gfhdfh".
        assertTrue(PreferenceManager.getInstance().loadStringSet(main, "gfhdfh").contains("VP9 true 122 2 false"));

        shadowOf(main).clickMenuItem(android.R.id.home);
        main.getFragmentManager().executePendingTransactions();
        assertFalse(main.isFinishing());
        // Home returns from the codec screen to the settings list and leaves the main activity
        // running.
        assertTrue(main.findViewById(R.id.activity_main_setting_codec).isShown());
    }
}
