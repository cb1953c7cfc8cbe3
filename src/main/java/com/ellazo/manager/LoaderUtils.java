/*
 * Starts or restarts a LoaderManager loader on the main thread whichever thread calls. A call made
 * off the main thread is posted to the activity's UI thread.
 */
package com.ellazo.manager;

import android.app.Activity;
import android.app.LoaderManager;
import android.os.Bundle;
import android.os.Looper;

public class LoaderUtils {
    public static boolean isMainThread() {
        // The main looper's thread is the UI thread, so comparing it with the current thread tells
        // whether LoaderManager may be called directly.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static <D> void initLoaderOnUiThread(final Activity activity,
                                                final LoaderManager loaderManager,
                                                final int id,
                                                final Bundle args,
                                                final LoaderManager.LoaderCallbacks<D> callbacks) {
        // Any null among activity, manager or callbacks makes the call a silent no-op; id and args
        // pass through unchecked, and args may be null.
        if (activity == null || loaderManager == null || callbacks == null) {
            return;
        }
        if (!isMainThread()) {
            // Posted work runs later, so from a background thread this method returns before
            // initLoader has been called.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderManager.initLoader(id, args, callbacks);
                }
            });
        } else {
            loaderManager.initLoader(id, args, callbacks);
        }
    }

    public static <D> void restartLoaderOnUiThread(final Activity activity,
                                                   final LoaderManager loaderManager,
                                                   final int id,
                                                   final Bundle args,
                                                   final LoaderManager.LoaderCallbacks<D> callbacks) {
        if (activity == null || loaderManager == null || callbacks == null) {
            return;
        }
        // Same dispatch as initLoaderOnUiThread; restartLoader drops any existing loader with this
        // id and starts a new one.
        if (!isMainThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loaderManager.restartLoader(id, args, callbacks);
                }
            });
        } else {
            loaderManager.restartLoader(id, args, callbacks);
        }
    }
}
