package com.ellazo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.ellazo.TestSupport;
import com.ellazo.manager.Account;
import com.ellazo.manager.AccountManager;
import com.ellazo.manager.PreferenceManager;
import com.sms.telecomniue.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Start, sign-in, advanced account options, sign-out and About, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * True if any "PortSipSdk" log line begins with the method name and an opening parenthesis;
     * the parenthesis keeps a name from matching a longer call name that starts with it.
     */
    private static boolean engineCalled(String method) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PortSipSdk")) {
            if (item.msg.startsWith(method + "(")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void freshStartShowsSignIn() {
        TestSupport.setUpPhone();
        // On a fresh phone the launcher finishes at once; the screen it hands off to is checked on
        // the next line.
        assertTrue(TestSupport.launch().isFinishing());
        assertTrue(TestSupport.startNextActivity() instanceof PortActivityLogin);
    }

    @Test
    public void signInStoresAccountRegistersAndShowsFiveTabs() {
        Activity main = TestSupport.signIn("ann", "secret", "sip.example.com");

        // signIn goes through the login screen, so this account is what that screen saved.
        Account account = AccountManager.getDefaultAccount(main);
        assertEquals("ann", account.getUserName());
        assertEquals("secret", account.getPassword());
        assertEquals("sip.example.com", account.getServer());
        // Proves the app asked the engine to register, not only that it stored the account.
        assertTrue(engineCalled("registerServer"));
        assertEquals(1, AccountManager.getInstance().getLoginState());
        assertTrue(main instanceof PortActivityMain);
        // The sign-out test relies on this count: it selects index 4, the last tab.
        assertEquals(5, ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabCount());
    }

    @Test
    public void advancedOptionsComeBackWithTheAccountAndRefreshIsAtLeast90() {
        Application app = TestSupport.setUpPhone();
        TestSupport.launch();
        Activity login = TestSupport.startNextActivity();
        TestSupport.fillSignIn(login, "bob", "pw", "example.org");
        login.findViewById(R.id.activity_login_advance).performClick();
        // This intent both builds the advanced screen below and is matched again when its result
        // goes back to the login screen.
        Intent toAdvance = shadowOf(app).getNextStartedActivity();
        // Built from the login screen's intent, so the advanced screen gets the account just
        // filled in.
        PortActivityAdvance advance = Robolectric.buildActivity(PortActivityAdvance.class, toAdvance).setup().get();
        ((EditText) advance.findViewById(R.id.activity_advance_displayname)).setText("Bob B");
        // "30" left shows the stored floor; Back with the emptied field in focus stores the floor.
        advance.findViewById(R.id.activity_advance_enableagent).performClick();
        EditText pub = (EditText) advance.findViewById(R.id.activity_advance_pub_refresh);
        EditText sub = (EditText) advance.findViewById(R.id.activity_advance_sub_refresh);
        pub.requestFocus();
        pub.setText("30");
        // Focus leaves pub right after "30" is typed; that focus change is what turns the text
        // into "90", as the assert shows.
        sub.requestFocus();
        sub.setText("");
        assertEquals("90", pub.getText().toString());
        advance.onBackPressed();
        // The advanced screen's result code and intent go back to the login screen by hand, keyed
        // by the intent that started it, so the options are there before Sign in is pressed.
        shadowOf(login).receiveResult(toAdvance, shadowOf(advance).getResultCode(), shadowOf(advance).getResultIntent());
        login.findViewById(R.id.activity_login_signin).performClick();

        assertEquals("Bob B", AccountManager.getDefaultAccount(app).getDisplayName());
        // 90 under "wqet" shows the floor was saved, not the typed 30 or the emptied field.
        assertEquals(90, PreferenceManager.getInstance().getInt(app, "wqet", 0));
    }

    @Test
    public void signOutUnregistersAndReturnsToSignIn() {
        Activity main = TestSupport.signIn("ann", "secret", "sip.example.com");
        ((TabLayout) main.findViewById(R.id.activity_main_tabs)).getTabAt(4).select();
        // Runs the work the tab switch posted, so the settings view clicked next exists.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.activity_main_setting_account).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.activity_main_fragment_setting_account_unregister).performClick();
        // The checks below depend on this step: the unregister click's work only shows once
        // TestSupport runs the next service.
        TestSupport.runNextService();

        assertTrue(engineCalled("unRegisterServer"));
        assertEquals(0, AccountManager.getInstance().getLoginState());
        assertTrue(main.isFinishing());
        assertTrue(TestSupport.startNextActivity() instanceof PortActivityLogin);
        // Sign-out drops the stored default account as well as the registration.
        assertNull(AccountManager.getDefaultAccount(main));
    }

    @Test
    public void aboutShowsTheVersion() {
        TestSupport.setUpPhone();
        TestSupport.launch();
        // Advance is clicked without filling in any sign-in field.
        TestSupport.startNextActivity().findViewById(R.id.activity_login_advance).performClick();
        PortActivityAdvance advance = (PortActivityAdvance) TestSupport.startNextActivity();
        advance.findViewById(R.id.activity_advance_about).performClick();
        Activity about = TestSupport.startNextActivity();

        // The version line is the app name, a space and "1.0"; changing the version name breaks
        // this check.
        assertEquals(about.getString(R.string.app_name) + " 1.0",
                ((TextView) about.findViewById(R.id.activity_about_ver)).getText().toString());
    }
}
