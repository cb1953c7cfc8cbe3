/*
 * Static helpers that check and request runtime permissions, the draw-over-other-apps permission
 * and exemption from battery optimization, and that open system settings. Checks go through
 * hasPermission for each name, while requests either call ActivityCompat or launch a settings
 * screen addressed with a "package:" URI. The overlay state seen just before its settings screen
 * opens is kept in shared static fields. The battery request is remembered in PreferenceManager
 * under "IgnoringBattery", which isIgnoringBatteryOptimization reads back later.
 */
package com.ellazo.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;

public class AppPermissions {
    /**
     * Phone permissions checked together by hasPhonePermissions and requested together under
     * request code 200.
     */
    final static String[] phonePermissions = new String[] {Manifest.permission.CALL_PHONE,
            Manifest.permission.PROCESS_OUTGOING_CALLS};

    public static void requestPhonePermissions(Activity activty) {
        // The method returns before the user answers; the result reaches the activity's
        // onRequestPermissionsResult with request code 200.
        ActivityCompat.requestPermissions(activty, phonePermissions, 200);
    }

    public static String[] permissions = new String[] {
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Keyed by package name, holds whether overlay drawing was already allowed just before the
     * settings screen was opened; each request overwrites the entry.
     */
    static HashMap<String, Boolean>  overlayGrants = new HashMap<String, Boolean>();
    static boolean overlayGranted = false;

    public static void requestOverlayPermission(Activity activity, int rquestCode) {
        // This is checked before the screen opens, so it records the state prior to the user's
        // choice; the choice itself comes back through onActivityResult with rquestCode.
        overlayGranted = hasOverlayPermission(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        overlayGrants.put(activity.getPackageName(), overlayGranted);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, rquestCode);
    }

    public static boolean hasPhonePermissions(Context context) {
        return hasPermissions(context, phonePermissions);
    }

    public static boolean canHandleIntent(Context context, Intent intent){
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                .size() > 0;
    }

    /**
     * Returns true for any action other than ACTION_MANAGE_OVERLAY_PERMISSION and on devices below
     * M, where no runtime overlay grant exists. From O_MR1 up, the system answer is used as is.
     * From M up to O, a true answer is accepted and a false one is rechecked by showing a
     * throwaway window.
     */
    public static boolean hasOverlayPermission(Context context, String intentAction) {
        if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intentAction)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return android.provider.Settings.canDrawOverlays(context);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (android.provider.Settings.canDrawOverlays(context)) {
                    return true;
                } else {
                    return testOverlayWindow(context);
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first missing grant; with no names given the loop never runs and the result is
     * true.
     */
    public static boolean hasPermissions(Context context, String... permissions){
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Below M nothing is requested. From M on, the system dialog is started only when some
     * activity resolves the intent, but the IgnoringBattery flag is stored whether or not it was
     * shown, and the method returns true in every case.
     */
    public static boolean requestIgnoreBatteryOptimization(Activity activity) {
        String packageName = activity.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            if (canHandleIntent(activity, intent)) {
                activity.startActivity(intent);
            }

            PreferenceManager.getInstance().setBoolean(activity, "IgnoringBattery", true);
        }

        return true;
    }

    public static boolean isIgnoringBatteryOptimization(Context context) {
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // True below M, when the stored IgnoringBattery flag is set, or when PowerManager reports
        // the exemption; the stored flag is read before the system is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PreferenceManager.getInstance().getBoolean(context, "IgnoringBattery", false)
                || pm.isIgnoringBatteryOptimizations(packageName))
            return true;
        else {
            return false;
        }
    }

    public static boolean hasPermission(Context context, String permission){
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void openSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        context.startActivity(intent);
    }

    // Probes the overlay permission by adding and removing a throwaway window.
    private static boolean testOverlayWindow(Context context) {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from O onward, so the type
        // follows the running version.
        localLayoutParams.type =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        localLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        localLayoutParams.x = 50;
        localLayoutParams.y = 50;
        localLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        localLayoutParams.format = PixelFormat.RGBA_8888;

        TextView mView = new TextView(context);
        try {
            // addView throws a RuntimeException such as WindowManager.BadTokenException when the
            // app may not draw overlays; removing the view at once keeps the probe off screen.
            mWindowManager.addView(mView, localLayoutParams);
            mWindowManager.removeViewImmediate(mView);
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }
}
