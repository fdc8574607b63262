package com.obvatro.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reads the API's dates, UTC text in the form yyyy-MM-dd HH:mm:ss that SQLite's datetime() gives, and
 * formats them for display.
 */
public class DateHelper {
	private static final String API_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DISPLAY_FORMAT = "MMM d, yyyy h:mm a";
	private static final String DISPLAY_FORMAT_NO_TIME = "MMM d, yyyy";

	private static final long ONE_MINUTE = 1000 * 60;
	private static final long ONE_HOUR = ONE_MINUTE * 60;
	/** The same day as FragmentAccountListingsDialog.ONE_DAY, which decides when renewal opens. */
	private static final long ONE_DAY = ONE_HOUR * 24;

	/**
	 * Uses the device's default time zone and locale, so a UTC API time shows as local time.
	 */
	public static String format(Date date) {
		return new SimpleDateFormat(DISPLAY_FORMAT).format(date);
	}

	/**
	 * Date and time of an API date; text that does not parse is returned as it is.
	 */
	public static String formatFromString(String date) {
		try {
			return format(parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * Date alone of an API date; text that does not parse is returned as it is.
	 */
	public static String formatFromStringNoTime(String date) {
		try {
			return new SimpleDateFormat(DISPLAY_FORMAT_NO_TIME).format(parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * The instant of an API date in milliseconds, or 0 when the text does not parse.
	 */
	public static long millisFromString(String date) {
		try {
			return parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Time left until renewal opens, a day before expiry, in words following "Renew ": "in 3
	 * days", "in 5 hours", "in 20 minutes", or "now" once less than a day is left before expiry.
	 */
	public static String getRenewIn(String dateExpire) {
		// Example: expiry 26 days 3 hours away leaves 25 days 3 hours, shown as "in 25 days";
		// whole units are truncated.
		long left = millisFromString(dateExpire) - ONE_DAY - System.currentTimeMillis();
		// Text that does not parse counts as 0 millis, so it also reads "now".
		if (left < 0) {
			return "now";
		}
		if (left >= ONE_DAY) {
			return inWords(left / ONE_DAY, "day");
		}
		// 1 hour 59 minutes reads "in 1 hour".
		if (left >= ONE_HOUR) {
			return inWords(left / ONE_HOUR, "hour");
		}
		// Under a minute still reads "in 1 minute".
		return inWords(left / ONE_MINUTE + 1, "minute");
	}

	private static String inWords(long count, String unit) {
		return "in " + count + " " + unit + (count == 1 ? "" : "s");
	}

	private static Date parse(String date) throws ParseException {
		// A new formatter per call, since SimpleDateFormat is not thread-safe.
		SimpleDateFormat api = new SimpleDateFormat(API_FORMAT);
		// The API's dates are UTC, like SQLite's datetime() that the account lists compare them with.
		api.setTimeZone(TimeZone.getTimeZone("UTC"));
		return api.parse(date);
	}
}
