package com.obvatro.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Input filter for a price: digits with at most one decimal point and at most two digits after it.
 * An edit that would break that form is refused.
 */
public class MoneyValueFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String result = dest.subSequence(0, dstart).toString()
				+ source.subSequence(start, end)
				+ dest.subSequence(dend, dest.length());
		// Example: "12.5" plus "7" gives "12.57", kept; one more digit gives "12.571", refused by
		// returning "".
		if (result.matches("\\d*(\\.\\d{0,2})?")) {
			return null;
		}
		return "";
	}
}
