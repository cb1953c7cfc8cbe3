/*
 * Posts one notification per call to showNotification through a shared instance, each under a
 * fresh id so earlier ones stay visible. On Android O and later it first registers the channel the
 * builder needs, and a tap opens the app's launcher activity.
 */
package com.ellazo.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the app's notifications (new push messages, call reminders). Tapping one opens the app.
 */
public class Engine {
	private static final String CHANNEL_ID = "telecomniue";
	private static Engine instance;
	/**
	 * Incremented before each notify, so the first notification gets id 1 and each later one a new
	 * id.
	 */
	private int lastId = 0;

	private Engine() {
	}

	/**
	 * The context is not used; one instance serves the whole process.
	 */
	public static synchronized Engine getInstance(Context context) {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	public void showNotification(Context context, int icon, String title, String text) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists is allowed, so this runs on every call.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getApplicationInfo().loadLabel(context.getPackageManager()),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// A package with no launcher activity gets a notification that does nothing when tapped.
		if (launch != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		builder.setSmallIcon(icon).setContentTitle(title).setContentText(text).setAutoCancel(true);
		manager.notify(++lastId, builder.build());
	}
}
