/*
 * Application-wide state shared by the app's screens: a list of open activities, a pending intent
 * that launches the in-call screen, the current SessionManager and a call-active flag. onCreate
 * initialises Firebase and builds the pending intent, which sendPendingId later fires with a call
 * ID. Activities register and unregister themselves through addActivity and removeActivity, so
 * finishAll and logout can close them together. onTerminate releases the SubscribeManager
 * singleton.
 */
package com.ellazo;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.ellazo.database.DatabaseContract.AccountUris;
import com.ellazo.manager.SessionManager;
import com.ellazo.manager.SubscribeManager;
import com.ellazo.ui.PortIncallActivity;

import java.util.LinkedList;
import java.util.List;

public class PortApplication extends Application {
    // Opens PortIncallActivity; only the first value set is kept
    PendingIntent pendingIntent;

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }


    /**
     * Activities registered through addActivity; getActivityCount reports its size and finishAll
     * walks it.
     */
    private List<Activity> activities = new LinkedList<Activity>();

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void setPendingIntent(PendingIntent intent) {
        if (this.pendingIntent == null) {
            this.pendingIntent = intent;
        }
    }

    SessionManager callManager;

    public void setCallManager(SessionManager sessionmanager) {
        this.callManager = sessionmanager;
    }

    /**
     * Needs onCreate to have run first, since getPendingIntent returns null until then. Because
     * the pending intent is mutable, the ID extra is merged into its launch intent. A cancelled
     * intent is only logged.
     */
    public void sendPendingId(String id) {
        Intent intent = new Intent();
        intent.putExtra("ID", id);
        try {
            getPendingIntent().send(getApplicationContext(), 0, intent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }


    boolean callActive;

    public void setCallActive(boolean active) {
        callActive = active;
    }

    public int getActivityCount() {
        return activities.size();
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAll() {
        // Each tracked activity is finished but stays in the list until removeActivity is called
        // for it.
        for (Activity activity : activities) {
            activity.finish();
        }
    }

    /**
     * Sign-out: no account stays the default, so the next start opens sign-in; the open activities
     * end and the session is dropped (PortSipService UNREGIEST releases the engine).
     */
    public void logout() {
        ContentValues values = new ContentValues();
        values.put("isdefault", 0);
        getContentResolver().update(AccountUris.CONTENT_URI, values, "isdefault=?", new String[]{"1"});
        finishAll();
        // After this, getCallManager returns null and isCallActive returns false until they are
        // set again.
        callManager = null;
        callActive = false;
    }

    public SessionManager getCallManager() {
        return callManager;
    }

    public boolean isCallActive() {
        return callActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        Intent intent = new Intent();
        intent.setClass(this, PortIncallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0; mutable, so sendPendingId can fill in the ID extra.
        setPendingIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SubscribeManager.getInstance(this).release(this);
    }


}
