package com.obvatro.util;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics wrapper. No analytics service is served here, so page views, events and the
 * end of a session are recorded to the Android log, one line each under the "Analytics" tag.
 */
public class AnalyticsUtils {
	private static final String TAG = "Analytics";
	private static AnalyticsUtils sInstance;

	/**
	 * Returns the one shared instance; the context is not needed for logging.
	 */
	public static synchronized AnalyticsUtils getInstance(Context context) {
		// Synchronized, so threads calling first at the same time still get one shared instance.
		if (sInstance == null) {
			sInstance = new AnalyticsUtils();
		}
		return sInstance;
	}

	public void trackPageView(String path) {
		Log.i(TAG, "page view " + path);
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
	}

	/**
	 * Static, unlike the tracking methods, so callers need no context to end the session.
	 */
	public static void endSession() {
		Log.i(TAG, "end session");
	}
}
