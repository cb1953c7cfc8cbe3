/*
 * Small static helpers that turn possibly null or blank text into list keys, avatar letters and
 * numbers without throwing.
 */
package com.ellazo.util;

import java.util.Locale;

/**
 * Null-safe text helpers for numbers, list keys and avatar letters.
 */
public class IntParser
{
	/**
	 * True for null or for a value whose text is "".
	 */
	public static boolean isEmpty(final Object value)
	{
		return value == null || value.toString().length() == 0;
	}


	/**
	 * The text shown where a value is empty.
	 */
	public static String getEmptyText()
	{
		return "";
	}


	/**
	 * The first letter of a name, upper-cased, for an avatar; "" for an empty name.
	 */
	public static String getAvatarText(final String name)
	{
		if( isEmpty(name) || name.trim().length() == 0 ) return "";
		final String trimmed = name.trim();
		// offsetByCodePoints takes the whole first code point, so a character stored as a
		// surrogate pair is not split; "  ann" gives "A". Upper-casing here uses the device
		// locale, unlike toSortKey.
		return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
	}


	/**
	 * True when the text starts with a letter A-Z (either case), so the index bar has a key for
	 * it; anything else goes under "#".
	 */
	public static boolean isIndexable(final String text)
	{
		if( isEmpty(text) ) return false;
		// The text is not trimmed, so " ann" gives false. A non-ASCII letter such as 'é'
		// upper-cases to a letter outside A..Z and also gives false.
		final char first = Character.toUpperCase(text.charAt(0));
		return first >= 'A' && first <= 'Z';
	}


	/**
	 * True when the text holds something other than white space.
	 */
	public static boolean isValid(final String text)
	{
		return text != null && text.trim().length() > 0;
	}


	/**
	 * The number in the text, or defaultValue when there is none.
	 */
	public static int parseInt(final String text, final int defaultValue)
	{
		if( isEmpty(text) ) return defaultValue;
		try
		{
			// " 42 " gives 42. "4.2", or a value beyond int range such as "3000000000", throws
			// NumberFormatException and yields defaultValue.
			return Integer.parseInt(text.trim());
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}


	/**
	 * The key lists sort by: the trimmed text in upper case, "" for null.
	 */
	public static String toSortKey(final String text)
	{
		if( isEmpty(text) ) return "";
		// Locale.ROOT keeps the key the same whatever the device language, so the sort order does
		// not change with it.
		return text.trim().toUpperCase(Locale.ROOT);
	}
}
