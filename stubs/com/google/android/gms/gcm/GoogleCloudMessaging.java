package com.google.android.gms.gcm;

import java.io.IOException;

import android.content.Context;
import android.text.TextUtils;

/**
 * Stand-in for Google Cloud Messaging: no registry here serves Play Services. register hands back
 * a registration id made from the sender ids and the app's package.
 */
public class GoogleCloudMessaging {

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Made locally; real GCM asks its servers.
	 */
	public String register(String... senderIds) throws IOException {
		return "APA91-" + TextUtils.join(",", senderIds) + "-" + mContext.getPackageName();
	}
}
