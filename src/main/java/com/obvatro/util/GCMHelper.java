package com.obvatro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps the Google Cloud Messaging registration id in the app's preferences, together with the app
 * version it was registered for, and registers in the background when there is none.
 */
public class GCMHelper {
	private static final String TAG = "GCMHelper";
	private static final String SENDER_ID = "000000000000";
	private static final String PREFS = "com.obvatro.settings";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	/**
	 * Returns the stored registration id, or "" when none is stored or it was stored by another
	 * app version; never null.
	 */
	public String getRegistrationId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers with GCM off the main thread and stores the id with the current app version.
	 */
	public void registerInBackground(final Context context) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
					SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
					editor.putString(PROPERTY_REG_ID, regid);
					editor.putInt(PROPERTY_APP_VERSION, getAppVersion(context));
					editor.commit();
				} catch (IOException e) {
					Log.e(TAG, "GCM registration failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	private static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
