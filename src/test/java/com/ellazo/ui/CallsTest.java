/*
 * UI tests that drive calls from the signed-in main screen. Digits are clicked on the dial pad and
 * the call button is pressed. Incoming calls are injected through reportIncomingCall on the client
 * singleton. TestSupport.engine returns the recorded engine calls that start with a given prefix,
 * and the tests assert on those calls. history reads the call-log rows. Each test signs in first.
 * CallManager is a static singleton, so its calls are cleared after each test; otherwise they
 * would count against the call limit, or be held, in the next test.
 */
package com.ellazo.ui;

import static com.ellazo.TestSupport.idle;
import static com.ellazo.TestSupport.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ellazo.TestSupport;
import com.ellazo.database.DatabaseContract;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.Call;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.view.MiniInCallView;
import com.sms.telecomniue.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** Dialing, the incoming call and the in-call controls, from the signed-in main screen. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    Activity main;

    @Before
    public void signIn() {
        // Signs in with a user, password and domain. Dialled digits are later called on this
        // domain.
        main = TestSupport.signIn("bob", "secret", "pbx.example.com");
    }

    @After
    public void dropCalls() {
        CallManager.getInstance().clearCalls();
    }

    void dial(String digits) {
        for (char c : digits.toCharArray()) {
            // The button id is built from the digit and looked up by name at run time. Only digit
            // characters have such buttons.
            main.findViewById(main.getResources().getIdentifier("activity_main_fragment_dial_" + c, "id",
                    main.getPackageName())).performClick();
        }
    }

    void pressCall() {
        main.findViewById(R.id.activity_main_fragment_dial_audio_ll).performClick();
        // Lets the work queued by the click finish before the test checks the engine, the history
        // or the next activity.
        idle();
    }

    /** Rows of the call history: localparty, remote_uri, callout, connected, seen. */
    List<String> history() {
        List<String> rows = new ArrayList<String>();
        Cursor c = main.getContentResolver().query(DatabaseContract.CallLogUri.CONTENT_URI,
                new String[]{"localparty", "remote_uri", "callout", "connected", "seen"}, null, null, "_id ASC");
        while (c.moveToNext()) {
            // The three flags are joined without spaces. For example, "111" is outgoing, connected
            // and seen; "000" is incoming, not connected and unseen; "011" is an answered incoming
            // call that was seen.
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + c.getInt(3) + c.getInt(4));
        }
        c.close();
        return rows;
    }

    @Test
    public void dialledNumberIsCalledOnTheAccountDomainAndLogged() {
        dial("1234");
        pressCall();
        assertEquals(1, engine("call").size());
        assertTrue(engine("call").get(0).startsWith("call(sip:1234@pbx.example.com, true, false"));
        // The dialled call is logged as soon as it is placed, with all three flags set.
        assertEquals("[bob sip:1234@pbx.example.com 111]", history().toString());
        PortIncallActivity incall = (PortIncallActivity) TestSupport.startNextActivity();
        // The in-call screen shows the fourth entry of the call_states array.
        assertEquals(main.getResources().getStringArray(R.array.call_states)[3],
                ((TextView) incall.findViewById(R.id.incall_state)).getText().toString());

        // Back asks for the overlay permission, then leaves the screen for the floating mini view
        // of the call; a tap on it returns.
        incall.onBackPressed();
        // Without overlay permission, back opens the system permission screen instead of leaving
        // the call.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(incall).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        incall.onBackPressed();
        assertTrue(MiniInCallView.isShowing);
        // The mini view is the last window added to the window manager.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(incall.getSystemService(Activity.WINDOW_SERVICE))).getViews();
        View mini = windows.get(windows.size() - 1);
        assertEquals("1234", ((TextView) mini.findViewById(R.id.mini_view_dialing_name)).getText().toString());
        // A tap hides the mini view and opens the in-call screen again.
        mini.performClick();
        assertFalse(MiniInCallView.isShowing);
        assertTrue(TestSupport.startNextActivity() instanceof PortIncallActivity);
    }

    @Test
    public void answeringASecondCallHoldsTheFirstAndTheMiniViewOpensTheCallItShows() {
        dial("3311");
        pressCall();
        // The dialled call is the only call at this point, so it is at index 0. reportIncomingCall
        // returns the engine session id of the new incoming call.
        long first = CallManager.getInstance().getCalls().getItems().get(0).getCallId();
        long second = PortSipClient.getInstance().reportIncomingCall("sip:olga@pbx.example.com", "Olga", false);
        idle();
        // Overlays are allowed before back, so back goes straight to the mini view, and the mini
        // view opens the call it shows.
        ShadowSettings.setCanDrawOverlays(true);
        PortIncallActivity olga = (PortIncallActivity) TestSupport.startNextActivity();
        olga.onBackPressed();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(olga.getSystemService(Activity.WINDOW_SERVICE))).getViews();
        windows.get(windows.size() - 1).performClick();
        olga = (PortIncallActivity) TestSupport.startNextActivity();
        assertEquals("Olga", ((TextView) olga.findViewById(R.id.incall_name)).getText().toString());
        olga.findViewById(R.id.incall_answer).performClick();
        // Answering the incoming call holds the dialled call exactly once.
        assertEquals("[hold(" + first + ")]", engine("hold").toString());
        idle();
        // endAllCalls hangs up in list order: first the held call, then the active one.
        CallManager.getInstance().endAllCalls(main); // the held call and the active one
        assertEquals("[hangUp(" + first + "), hangUp(" + second + ")]", engine("hangUp").toString());
    }

    @Test
    public void withTwoCallsKeysGoToTheActiveOneResumeHoldsTheOtherAndAnEndedCallOpensTheOtherOnce() {
        long tom = PortSipClient.getInstance().reportIncomingCall("sip:tom@pbx.example.com", "Tom", false);
        idle();
        // The incoming call's screen is built through a controller, so the test can later pause,
        // stop and destroy it.
        ActivityController<PortIncallActivity> tomScreen = Robolectric.buildActivity(PortIncallActivity.class,
                shadowOf(main.getApplication()).getNextStartedActivity()).setup();
        dial("9501");
        pressCall(); // a ringing call is not held
        assertEquals(0, engine("hold").size());
        // The incoming call sits at index 0, so the dialled call is at index 1.
        Call dialled = CallManager.getInstance().getCalls().getItems().get(1);
        PortIncallActivity dialledScreen = (PortIncallActivity) TestSupport.startNextActivity();
        tomScreen.get().findViewById(R.id.incall_answer).performClick();
        idle();
        ((ViewGroup) tomScreen.get().findViewById(R.id.incall_dtmf)).getChildAt(11).performClick();
        assertEquals("[sendDtmf(" + tom + ", 0, 11, 160, false)]", engine("sendDtmf").toString());

        dialledScreen.findViewById(R.id.incall_hold).performClick(); // Resume
        // The first hold came from answering the second call. Resume on the held call's screen
        // then holds the other call.
        assertEquals("[hold(" + dialled.getCallId() + "), hold(" + tom + ")]", engine("hold").toString());
        dialledScreen.findViewById(R.id.incall_hangup).performClick();
        idle();
        assertNull(TestSupport.startNextActivity()); // Tom's screen is still open underneath

        ShadowSettings.setCanDrawOverlays(true);
        tomScreen.get().onBackPressed();
        // With that screen destroyed, ending the next call must open the remaining call's screen,
        // and only once.
        tomScreen.pause().stop().destroy();
        dial("9502");
        pressCall();
        TestSupport.startNextActivity().findViewById(R.id.incall_hangup).performClick();
        idle();
        PortIncallActivity reopened = (PortIncallActivity) TestSupport.startNextActivity();
        assertEquals("Tom", ((TextView) reopened.findViewById(R.id.incall_name)).getText().toString());
    }

    @Test
    public void dialPadOpenedWithACallUriShowsItOnceAndOneSetOfStatusIcons() {
        Bundle extra = new Bundle();
        // The call URI is nested in a bundle under EXTRA_ARGS, which the fragment reads from its
        // arguments.
        extra.putParcelable("com.portsip.telecomniue.action.CALL", Uri.parse("tel:+15551234"));
        Bundle args = new Bundle();
        args.putBundle("EXTRA_ARGS", extra);
        DialpadFragment pad = new DialpadFragment();
        pad.setArguments(args);
        ActivityController<PortActivityMain> screen = Robolectric.buildActivity(PortActivityMain.class).setup();
        // commitNow attaches the fragment at once, so its view can be read on the next line.
        screen.get().getFragmentManager().beginTransaction().replace(R.id.activity_main_content, pad).commitNow();
        TextView number = (TextView) pad.getView().findViewById(R.id.dialpad_phonenumber);
        // The tel: scheme is dropped and only the number is shown.
        assertEquals("+15551234", number.getText().toString());
        // The toolbar menu holds two items, with no repeated set of status icons.
        assertEquals(2, ((Toolbar) pad.getView().findViewById(R.id.toolBar)).getMenu().size());
        number.setText("555"); // edited, then the screen pauses and resumes
        // Pausing and resuming must keep the user's edit and not write the call URI back over it.
        screen.pause().resume();
        assertEquals("555", number.getText().toString());
    }

    @Test
    public void prefixRuleRewritesTheNumberBeforeTheCall() {
        ContentValues rule = new ContentValues();
        rule.put("accountid", AccountManager.getDefaultAccount(main).getId());
        rule.put("rulename", "international");
        // The rule strips the matched prefix and adds its own. For example, "0044123" loses "00"
        // to become "44123" and then becomes "+44123".
        rule.put("rulematcher", "00");
        rule.put("delprefix", "00");
        rule.put("addprefix", "+");
        rule.put("ruleenable", 1);
        rule.put("rulepriority", 1);
        main.getContentResolver().insert(DatabaseContract.RuleContract.CONTENT_URI, rule);
        dial("0044123");
        pressCall();
        assertTrue(engine("call").get(0).startsWith("call(sip:+44123@pbx.example.com,"));
    }

    @Test
    public void emptyFieldAndCallRedialsTheLastNumber() {
        // With an empty field and no history, pressing call places nothing.
        pressCall(); // no history yet: nothing to call
        assertEquals(0, engine("call").size());
        dial("555");
        pressCall();
        ((PortIncallActivity) TestSupport.startNextActivity()).findViewById(R.id.incall_hangup).performClick();
        idle();
        // With the field empty after a call, one press only fills in the last number, so the call
        // count stays at 1; the next press calls it.
        pressCall();
        TextView number = (TextView) main.findViewById(R.id.dialpad_phonenumber);
        assertEquals("555", number.getText().toString());
        assertEquals(1, engine("call").size());
        pressCall();
        assertEquals(2, engine("call").size());
        assertTrue(engine("call").get(1).startsWith("call(sip:555@pbx.example.com,"));
        // Both answered calls to 555 fall in one history group.
        Cursor c = main.getContentResolver().query(DatabaseContract.CallsTable.CONTENT_URI,
                new String[]{"_group"}, null, null, "_id ASC");
        c.moveToFirst();
        int group = c.getInt(0);
        c.moveToNext();
        assertEquals(group, c.getInt(0));
        c.close();
    }

    @Test
    public void incomingCallRingsAndIsAnsweredHeldResumedSentDtmfAndHungUp() {
        long session = PortSipClient.getInstance().reportIncomingCall("sip:alice@pbx.example.com", "Alice", false);
        idle();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Activity.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The incoming call is logged at once, with every flag 0.
        assertEquals("[bob sip:alice@pbx.example.com 000]", history().toString());

        PortIncallActivity incall = (PortIncallActivity) TestSupport.startNextActivity();
        assertEquals("Alice", ((TextView) incall.findViewById(R.id.incall_name)).getText().toString());
        incall.findViewById(R.id.incall_answer).performClick();
        idle();
        // Answering stops the vibration.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals("[answerCall(" + session + ", false)]", engine("answerCall").toString());

        // The hold button toggles: the first press holds and the second unholds.
        incall.findViewById(R.id.incall_hold).performClick();
        assertEquals("[hold(" + session + ")]", engine("hold").toString());
        incall.findViewById(R.id.incall_hold).performClick();
        assertEquals("[unHold(" + session + ")]", engine("unHold").toString());
        ViewGroup keys = (ViewGroup) incall.findViewById(R.id.incall_dtmf);
        // Key child 4 sends code 5, and child 11 sends code 11.
        keys.getChildAt(4).performClick();
        keys.getChildAt(11).performClick();
        assertEquals("[sendDtmf(" + session + ", 0, 5, 160, false), sendDtmf(" + session + ", 0, 11, 160, false)]",
                engine("sendDtmf").toString());

        incall.findViewById(R.id.incall_hangup).performClick();
        assertEquals("[hangUp(" + session + ")]", engine("hangUp").toString());
        // Hanging up finishes the screen. The call's history row is updated to connected and seen,
        // and no call is left.
        assertTrue(incall.isFinishing());
        assertEquals("[bob sip:alice@pbx.example.com 011]", history().toString());
        assertEquals(0, CallManager.getInstance().getCallCount());
    }

    @Test
    public void videoCallScreenHandsItsRendererToTheEngine() {
        long session = PortSipClient.getInstance().reportIncomingCall("sip:alice@pbx.example.com", "Alice", true);
        idle();
        PortIncallActivity incall = (PortIncallActivity) TestSupport.startNextActivity();
        // A video incoming call shows the remote renderer, and its window is handed to the engine
        // exactly once.
        assertTrue(incall.findViewById(R.id.incall_remote_render).isShown());
        assertEquals(1, engine("setRemoteVideoWindow(" + session + ", com.portsip.PortSIPVideoRenderer").size());
        incall.findViewById(R.id.incall_hangup).performClick();
    }

    @Test
    public void callWhileTheLimitIsReachedIsRefused() {
        // The dialled numbers are "12" plus the index. The assertions below take the limit to be
        // two, which gives 120 and 121.
        for (int i = 0; i < CallManager.getMaxCalls(); i++) {
            dial("12" + i);
            pressCall();
        }
        dial("999");
        pressCall();
        // The call over the limit is refused with a toast and never reaches the engine.
        assertEquals(main.getString(R.string.call_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(2, engine("call").size());

        long session = PortSipClient.getInstance().reportIncomingCall("sip:alice@pbx.example.com", "Alice", false);
        idle();
        // An incoming call over the limit is rejected with 486, the SIP Busy Here status, and is
        // not added to the calls.
        assertEquals("[rejectCall(" + session + ", 486)]", engine("rejectCall").toString());
        assertEquals(2, CallManager.getInstance().getCallCount());
        // Each refused attempt is still logged: the dialled one, and the incoming one as missed.
        assertEquals("[bob sip:120@pbx.example.com 111, bob sip:121@pbx.example.com 111, "
                + "bob sip:999@pbx.example.com 101, bob sip:alice@pbx.example.com 000]", history().toString());
    }

    @Test
    public void unansweredCallIsForwardedAfterTheNoAnswerDelay() throws InterruptedException {
        ContentValues forward = new ContentValues();
        forward.put("fowardmode", 2); // no answer
        forward.put("fowardto", "300");
        forward.put("fowardtime", 1);
        // A null selection applies the forwarding settings to every account row.
        main.getContentResolver().update(DatabaseContract.AccountUris.CONTENT_URI, forward, null, null);
        long session = PortSipClient.getInstance().reportIncomingCall("sip:alice@pbx.example.com", "Alice", false);
        idle();
        // The reminder task runs on its timer's thread and ends with the notification.
        NotificationManager notifications = (NotificationManager) main.getSystemService(Activity.NOTIFICATION_SERVICE);
        // The timer thread is not the main looper, so the test polls for up to 50 × 100 ms = 5 s
        // until the notification shows.
        for (int i = 0; i < 50 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Runs the main-thread work that the timer task posted, before the forward and the call
        // count are checked.
        idle();
        assertEquals("[forwardCall(" + session + ", 300)]", engine("forwardCall").toString());
        assertEquals(0, CallManager.getInstance().getCallCount());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
