/*
 * Static date comparisons. isSameDay compares Calendar fields, while isSameDate and isNextDay
 * compare java.util.Date day, month and year fields, which are read in the default time zone.
 */
package com.ellazo.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper
{
	/**
	 * Package-visible, so TimeFormatter and other classes in this package can reach it.
	 */
	static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


	public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	// ===============================================================
	// STATIC METHODS
	// ===============================================================


	public static boolean isSameDay(final Calendar dt1, final Calendar dt2)
	{
		// Comparing YEAR, MONTH and DATE ignores the time of day; each Calendar is read in its own
		// time zone.
		return dt1.get(Calendar.YEAR) == dt2.get(Calendar.YEAR)
				&& dt1.get(Calendar.MONTH) == dt2.get(Calendar.MONTH)
				&& dt1.get(Calendar.DATE) == dt2.get(Calendar.DATE);
	}


	public static boolean isSameDate(final Date then, final Date now)
	{
		return then.getDate() == now.getDate()
				&& then.getMonth() == now.getMonth()
				&& then.getYear() == now.getYear();
	}


	public static boolean isNextDay(final Date once, final Date next)
	{
		// Only counts as the next day within the same month and year
		return next.getDate() - once.getDate() == 1
				&& once.getMonth() == next.getMonth()
				&& once.getYear() == next.getYear();
	}
}
