/*
 * Static helpers that tests chain together to drive the app. They reset app-wide singletons, build
 * activities and the service from the intents the app records with the shadow application, fill
 * and press the sign-in form, and read engine calls back from the log. signIn shows the expected
 * order: reset, launch, take the next started activity as the login screen, click, run the queued
 * service command, then take the next activity. idle() and waitFor() are what run queued
 * main-looper work between steps.
 */
package com.ellazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.ellazo.manager.AccountManager;
import com.ellazo.manager.CallManager;
import com.ellazo.manager.ContactManager;
import com.ellazo.manager.PortSipClient;
import com.ellazo.manager.PortSipService;
import com.sms.telecomniue.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ContactsStoreProvider;

/** Shared test steps: the phone's part (contacts stand-in), the app's start, signing in. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * A fresh phone: contacts permissions granted, the contacts stand-in registered, and the
     * app-wide engine and login state as after a process start.
     */
    public static Application setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so contact reads and writes pass their permission
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registers the provider class under the platform contacts authority, so the app's contact
        // queries and writes reach it.
        Robolectric.setupContentProvider(ContactsStoreProvider.class, ContactsContract.AUTHORITY);
        // The getInstance() singletons keep their state between calls, so each is put back to a
        // start state here: contacts stopped, account observers removed, login state set to 0, the
        // SDK destroyed and the calls cleared.
        ContactManager.getInstance().stop();
        AccountManager.getInstance().deleteObservers();
        AccountManager.getInstance().setLoginState(0);
        PortSipClient.getInstance().destroySdk();
        CallManager.getInstance().clearCalls();
        return app;
    }

    /** Starts the launcher activity of the manifest; returns it. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return startActivity(intent);
    }

    /** Builds (create, start, resume, visible) the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity startActivity(Intent intent) {
        try {
            // The intent must name an explicit component, because the activity class is loaded by
            // that name; an unknown class becomes an IllegalArgumentException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Builds the activity started last by the app (or null when none was started). */
    public static Activity startNextActivity() {
        // Each call consumes one recorded intent, so a second call never returns the same activity
        // again.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : startActivity(next);
    }

    /** Runs the next service command the app sent (startService), as the system would. */
    public static void runNextService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // startCommand(0, 1) passes no flags and start id 1, as for a first start, to a service
        // built with the recorded intent.
        Robolectric.buildService(PortSipService.class, intent).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Fills the sign-in screen with user, password and server. */
    public static void fillSignIn(Activity login, String user, String password, String server) {
        ((EditText) login.findViewById(R.id.activity_login_username)).setText(user);
        ((EditText) login.findViewById(R.id.activity_login_password)).setText(password);
        ((EditText) login.findViewById(R.id.activity_login_server)).setText(server);
    }

    /**
     * From a fresh phone: starts the app, signs in user/password at server, lets the service
     * register through the engine stand-in, and returns the main screen that opens.
     */
    public static Activity signIn(String user, String password, String server) {
        // The launcher's own activity is not used. The login screen comes from the next activity
        // it starts, and the main screen from the next one started after the service runs.
        setUpPhone();
        launch();
        Activity login = startNextActivity();
        fillSignIn(login, user, password, server);
        login.findViewById(R.id.activity_login_signin).performClick();
        runNextService();
        return startNextActivity();
    }

    /** Runs what the main looper has due. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets loaders and background threads catch up until the check holds. */
    public static void waitFor(BooleanSupplier check) {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s plus idle
        // time, which gives background threads real time to post their results.
        for (int i = 0; i < 1000 && !check.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The check runs once more, so a timeout fails as an assertion rather than passing
        // silently.
        assertTrue(check.getAsBoolean());
    }

    /** The engine calls the stand-in logged that start with prefix, as "name(args)". */
    public static List<String> engine(String prefix) {
        List<String> calls = new ArrayList<String>();
        // Only entries under the engine's log tag are read, kept in log order; matching is a plain
        // prefix test, so a short prefix also keeps longer names that begin with it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PortSipSdk")) {
            if (item.msg.startsWith(prefix)) {
                calls.add(item.msg);
            }
        }
        return calls;
    }
}
