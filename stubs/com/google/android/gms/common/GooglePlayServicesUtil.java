package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Google Play Services' GooglePlayServicesUtil: no registry here serves Play
 * Services. The services report themselves available.
 */
public class GooglePlayServicesUtil {

	/**
	 * Always SUCCESS; Play Services checks the device.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new Dialog(activity);
	}
}
