/*
 * Keeps one notification slot for incoming presence requests: each request replaces the previous
 * entry under a fixed id, and a tap opens the request screen. The channel is created once, when
 * the instance is built, and the application context is used to get the system service. release
 * cancels the entry and drops the instance, so the next getInstance rebuilds it and registers the
 * channel again.
 */
package com.ellazo.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ellazo.ui.PortActivitySubscribe;
import com.sms.telecomniue.R;

/**
 * The notification for presence (friend) requests: one entry, replaced by each new request,
 * that opens the request list.
 */
public class SubscribeManager {
    private static final String CHANNEL_ID = "subscribe";
    /**
     * A fixed id, so every showNotification replaces the previous entry and clearNotification
     * cancels it.
     */
    private static final int NOTIFICATION_ID = 3000;
    private static SubscribeManager instance;
    private final NotificationManager notificationManager;

    private SubscribeManager(Context context) {
        notificationManager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on O and later; older versions build the notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.subscribe_title), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public static synchronized SubscribeManager getInstance(Context context) {
        if (instance == null) {
            // The context passed on the first call decides the channel name; later contexts are
            // ignored.
            instance = new SubscribeManager(context);
        }
        return instance;
    }

    /**
     * Shows that displayName asks to see this account's presence.
     */
    public void showNotification(Context context, String displayName) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        Intent intent = new Intent(context, PortActivitySubscribe.class);
        // NEW_TASK lets the notification start the activity outside any existing task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                .setSmallIcon(R.drawable.pending_message)
                .setContentTitle(context.getString(R.string.subscribe_title))
                .setContentText(context.getString(R.string.subscribe_request_tips, displayName))
                .setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void clearNotification(Context context) {
        // The context argument is not used.
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Clears the notification and drops the instance; the next getInstance makes a new one.
     */
    public void release(Context context) {
        clearNotification(context);
        synchronized (SubscribeManager.class) {
            instance = null;
        }
    }
}
