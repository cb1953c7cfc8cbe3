/*
 * Timer whose cancel and schedule calls log an IllegalStateException as a warning instead of
 * throwing it, as when scheduling on a cancelled timer or reusing a scheduled task. Other
 * exceptions, such as IllegalArgumentException for a negative delay, still propagate.
 */
package com.ellazo.util;

import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SafeTimer extends Timer {
	private static final String TAG = SafeTimer.class.getCanonicalName();

	@Override
	public void cancel() {
		try {
			super.cancel();
		}
		catch(IllegalStateException e) {
			Log.w(TAG, e.toString());
		}
	}

	@Override
	public void schedule(TimerTask task, long delay) {
		// A refused task is dropped with only a log line, so the caller cannot tell that it will
		// never run.
		try {
			super.schedule(task, delay);
		}
		catch(IllegalStateException e) {
			Log.w(TAG, e.toString());
		}
	}

	@Override
	public void schedule(TimerTask task, long delay, long period) {
		try {
			super.schedule(task, delay, period);
		}
		catch(IllegalStateException e) {
			Log.w(TAG, e.toString());
		}
	}

	@Override
	public void schedule(TimerTask task, Date time) {
		try {
			super.schedule(task, time);
		}
		catch(IllegalStateException e) {
			Log.w(TAG, e.toString());
		}
	}

	@Override
	public void schedule(TimerTask task, Date firstTime, long period) {
		try {
			super.schedule(task, firstTime, period);
		}
		catch(IllegalStateException e) {
			Log.w(TAG, e.toString());
		}
	}
}
