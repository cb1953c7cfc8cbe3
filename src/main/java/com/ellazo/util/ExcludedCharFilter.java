/*
 * Input filter that strips any character in the excluded string, returning null when nothing was
 * removed so the edit goes through unchanged.
 */
package com.ellazo.util;

import android.text.InputFilter;
import android.text.Spanned;

public class ExcludedCharFilter implements InputFilter {
	final String excluded;

	public ExcludedCharFilter(String chars) {
		excluded = chars;
	}

	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String filtered = "";

		// Scans the whole source, not just the range from start to end.
		for (int i = 0; i < source.length(); i++) {
			if (excluded.indexOf(source.charAt(i)) < 0)
				filtered += source.charAt(i);
		}

		if (filtered.length() == source.length())
			return null;

		return filtered;
	}
}
