/*
 * Shows a copy of the given calendar and keeps counting it up. run() renders the time, adds one
 * second and posts itself again a second later on the view's handler. setCurrentTime must be
 * called before the view shows any time, and detaching stops the loop.
 */
package com.ellazo.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A TextView that shows a time as HH:mm:ss and moves it on by one second every second, e.g. a
 * call's elapsed time.
 */
public class TextViewClock extends TextView implements Runnable {
    private Calendar currentTime;
    private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);

    public TextViewClock(Context context) {
        super(context);
    }

    public TextViewClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentTime(Calendar time) {
        // Cloned so that ticking never changes the caller's calendar. The formatter takes the
        // calendar's zone, so a UTC calendar set to 0 seconds shows 00:00:00.
        currentTime = (Calendar) time.clone();
        format.setTimeZone(currentTime.getTimeZone());
        // Drops any pending tick before run() posts a new one, so repeated calls never leave two
        // loops adding seconds.
        removeCallbacks(this);
        run();
    }

    @Override
    public void run() {
        setText(format.format(currentTime.getTime()));
        currentTime.add(Calendar.SECOND, 1);
        postDelayed(this, DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(this);
        super.onDetachedFromWindow();
    }
}
