package com.ellazo.util;

import android.text.InputFilter;
import android.text.Spanned;

public class AllowedCharFilter implements InputFilter {

	/**
	 * Scans source from start to end. Returns an empty string when nothing is allowed, which
	 * rejects the input.
	 */
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		String filtered = "";

		for (int i = start; i < end; i++) {
			if (NumberFormatter.isAllowed("" + source.charAt(i))) {
				filtered += source.charAt(i);
			}
		}
		return filtered;
	}
}
