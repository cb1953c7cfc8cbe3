package com.ellazo.util;

import android.text.InputFilter;
import android.text.Spanned;

public class AllowedCharFilter implements InputFilter {

	/**
	 * Scans the whole source, not only start..end. Returns an empty string when nothing is
	 * allowed, which rejects the input.
	 */
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String filtered = "";

		for (int i = 0; i < source.length(); i++) {
			if (NumberFormatter.isAllowed("" + source.charAt(i))) {
				filtered += source.charAt(i);
			}
		}
		return filtered;
	}
}
