package com.obvatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps the Google Cloud Messaging registration id in the app's preferences, and registers in the
 * background when there is none.
 */
public class GCMHelper {
	private static final String TAG = "GCMHelper";
	private static final String SENDER_ID = "000000000000";
	private static final String PREFS = "com.obvatro.settings";
	private static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Returns the stored registration id, or "" when none is stored; never null.
	 */
	public String getRegistrationId(Context context) {
		// Mode 0 is MODE_PRIVATE.
		return context.getSharedPreferences(PREFS, 0).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Registers with GCM off the main thread and stores the id.
	 */
	public void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// register blocks on the network, which is why it runs in doInBackground.
					String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
					editor.putString(PROPERTY_REG_ID, regid);
					// commit writes synchronously, which this background thread can afford.
					editor.commit();
				} catch (IOException e) {
					// Nothing is stored on failure, so getRegistrationId keeps returning "" and a
					// later call can register again.
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}
}
