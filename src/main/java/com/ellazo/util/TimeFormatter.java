/*
 * Formats timestamps relative to the current day. A time from today shows the localised today
 * label plus the time, and one from the previous day within the same month shows the yesterday
 * label plus the time. Anything else gets a full date and time. formatRelative uses the default
 * styles and formatRelativeMedium the SHORT styles.
 */
package com.ellazo.util;

import android.content.Context;

import com.sms.telecomniue.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter extends DateHelper
{
	/**
	 * The labels are loaded on first use from whichever Context asks first and kept in static
	 * fields, so a later locale change does not refresh them.
	 */
	static String todayLabel;
	static String yesterdayLabel;
	
	/**
	 * Each DateFormat takes the default locale when the class loads.
	 */
	final static DateFormat shortFormat = DateFormat.getInstance();
	final static DateFormat mediumDateTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	final static DateFormat mediumTime = DateFormat.getTimeInstance(DateFormat.SHORT);
	final static DateFormat defaultDateTime = DateFormat.getDateTimeInstance();
	final static DateFormat mediumDate = DateFormat.getDateInstance(DateFormat.SHORT);
	final static DateFormat defaultTime = DateFormat.getTimeInstance();
	
	
	// ===============================================================
	// STATIC CONSTANTS
	// ===============================================================


	public static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final static SimpleDateFormat isoFormatAlt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	
	// ===============================================================
	// PUBLIC METHODS
	// ===============================================================
	
	
	public static String getTodayLabel(final Context context)
	{
		if( todayLabel == null ) todayLabel = context.getResources().getString(R.string.day_today);
		return todayLabel;
	}
	
	
	public static String formatRelative(final Date modTime, final Context context)
	{
		final Date today = new Date();
		// isNextDay(modTime, today) asks whether today comes one day after modTime. A time from
		// the last day of the previous month therefore gets the full date and time instead of the
		// yesterday label.
		return isSameDate(modTime, today) ?
				String.format("%s %s", getTodayLabel(context), defaultTime.format(modTime))
				: isNextDay(modTime, today) ?
					String.format("%s %s", getYesterdayLabel(context), defaultTime.format(modTime))
				: defaultDateTime.format(modTime);
	}
	
	
	public static String getYesterdayLabel(final Context context)
	{
		if( yesterdayLabel == null ) yesterdayLabel = context.getResources().getString(R.string.day_yesterday);
		return yesterdayLabel;
	}


	public static String formatRelativeMedium( final Date modTime, final Context context )
	{
		final Date today = new Date();
		return isSameDate(modTime, today) ?
				String.format("%s %s", getTodayLabel(context), mediumTime.format(modTime))
				: isNextDay(modTime, today) ?
				String.format("%s %s", getYesterdayLabel(context), mediumTime.format(modTime))
				: mediumDateTime.format(modTime);
	}
}
