/*
 * Finds the country code at the start of a number by checking the first comma-separated field of
 * each countrycodes resource entry, in order.
 */
package com.ellazo.util;

import android.content.Context;
import android.text.TextUtils;

import com.sms.telecomniue.R;

public class CountryCodes
{
	public static String findCountryCode(final Context context, final String remoteUri)
	{
		if( TextUtils.isEmpty(remoteUri) ) return null;

		String countryCode = "";
		final String[] countryCodeMap = context.getResources().getStringArray(R.array.countrycodes);

		for( int i = 0; i < countryCodeMap.length; ++i )
		{
			final String[] parts = countryCodeMap[i].split(",");
			// The first entry whose code is a prefix wins, so resource order decides overlaps.
			// With no match the result is an empty string; null comes only from empty input.
			if( remoteUri.startsWith(parts[0]) )
			{
				countryCode = parts[0];
				break;
			}
		}

		return countryCode;
	}
}
