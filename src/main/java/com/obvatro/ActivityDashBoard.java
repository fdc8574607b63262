/*
 * Entry screen that shows a dashboard to signed-in users and a splash screen to everyone else,
 * depending on whether both OAuth token and secret are stored in the "com.obvatro.settings"
 * preferences. On the dashboard path, onCreate loads an ad, registers with Google Cloud Messaging
 * when Play services are usable, and queues SyncService GET requests for the current user and the
 * categories, choosing each from cached row counts. Each click handler logs an analytics event and
 * then opens another screen. The log-out menu item opens dialog 1, whose OK button wipes the
 * stored tokens, WebView databases and local database and then ends the process.
 */
package com.obvatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsDatabase;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.GCMHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

public class ActivityDashBoard extends Activity {

	private static final String TAG = "GooglePlayService";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Set only on the dashboard path of onCreate and passed to the GCM helper there.
	 */
	Context context;
	GoogleCloudMessaging gcm;
	/**
	 * Registration id read from the helper; an empty value makes onCreate start a background
	 * registration.
	 */
	String regid;
	private final GCMHelper gcmhelper = new GCMHelper();

	private MoPubView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics
		AnalyticsUtils.getInstance(this).trackPageView("/dashboard");

		// Mode 0 is private mode; the same file and keys are cleared by the log-out dialog, so
		// after log-out the next launch falls to the splash branch.
		SharedPreferences settings = getSharedPreferences("com.obvatro.settings", 0);
		String oauth_token = settings.getString("oauth_token", null);
		String oauth_token_secret = settings.getString("oauth_token_secret", null);

		if (oauth_token != null && oauth_token_secret != null) {
			setContentView(R.layout.activity_dashboard);

			// The ad view exists only in the dashboard layout, which is why onDestroy checks
			// mAdView for null when the splash layout was shown.
			mAdView = (MoPubView) findViewById(R.id.adview);
			mAdView.setAdUnitId(getResources().getString(R.string.ads_dashboard));
			mAdView.loadAd();

			context = getApplicationContext();

			// Both cursors are used only for their row counts and are closed together at the end
			// of this branch.
			Cursor currentUser = getContentResolver().query(ClassifiedsContract.CurrentUser.CONTENT_URI,
			                                                null,
			                                                null,
			                                                null,
			                                                null);
			Cursor categories = getContentResolver().query(ClassifiedsContract.Categories.CONTENT_URI,
			                                               null,
			                                               null,
			                                               null,
			                                               null);

			// Google Cloud Messaging
			if (checkPlayServices()) {
				// Registration is attempted only when checkPlayServices returns true; otherwise
				// the failure is just logged and the dashboard still loads.
				regid = gcmhelper.getRegistrationId(context);

				if (regid.isEmpty()) {
					gcmhelper.registerInBackground(context);
				}
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}

			// If no user data in the Currentuser table then request the data from the API
			// This like signed in with OAuth the first time
			if (currentUser.getCount() < 1) {
				// Create new request URL using the API Service
				Intent ApiIntent = new Intent(this, SyncService.class);
				// METHOD, URL and FEATURE describe the request to SyncService: a GET on a path
				// relative to the API, tagged with the provider code for the current user.
				ApiIntent.putExtra("METHOD", SyncService.GET);
				ApiIntent.putExtra("URL", "account/user/");
				ApiIntent.putExtra("FEATURE", ClassifiedsProvider.CURRENTUSER);
				startService(ApiIntent);
			}

			// Categories are skipped only when the dashboard is reopened via Home with clear-top
			// and at least 30 categories are cached; any other launch resyncs them.
			if (getIntent().getFlags() != Intent.FLAG_ACTIVITY_CLEAR_TOP || categories.getCount() < 30) {
				// Get the categories when there are fewer than 30 of them,
				// or when the flags for this intent are not equal to FLAG_ACTIVITY_CLEAR_TOP
				Intent CategoryIntent = new Intent(this, SyncService.class);
				// The flag test in the condition is an exact equality, so a launch that has
				// clear-top plus any other flag bit still resyncs. For example, 20 cached
				// categories always resync, while 30 or more are skipped only on a clear-top-only
				// launch.
				CategoryIntent.putExtra("METHOD", SyncService.GET);
				CategoryIntent.putExtra("URL", "categories/");
				CategoryIntent.putExtra("FEATURE", ClassifiedsProvider.CATEGORIES);
				startService(CategoryIntent);
			}

			// Closing here happens only after both count checks; the splash branch never opens
			// these cursors.
			currentUser.close();
			categories.close();
		} else {
			// No ad, cursors, GCM or sync requests are set up here; the login and register
			// handlers below serve this layout.
			setContentView(R.layout.activity_splash);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null when the splash layout was shown, since the ad view is only assigned on the
		// dashboard path.
		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Asks for a 32-bit RGBA window surface once the window exists.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	public void onHomeButtonClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Dashboard",
		                                            null,
		                                            0);

		Intent intent = new Intent(this, ActivityDashBoard.class);

		// Clear the back stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Clear-top on its own is exactly the flag value onCreate checks, so returning Home this
		// way can skip the category resync when 30 or more are cached.
		startActivity(intent);
	}

	public void onActionOneClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Listings",
		                                            null,
		                                            0);

		Intent i = new Intent(getApplicationContext(), ActivityListings.class);
		startActivity(i);
	}

	public void onActionTwoClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Messages",
		                                            null,
		                                            0);

		Intent i = new Intent(this, ActivityThreads.class);
		startActivity(i);
	}

	public void onActionThreeClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Create",
		                                            null,
		                                            0);

		Intent i = new Intent(this, ActivityCreate.class);
		startActivity(i);
	}

	public void onActionFourClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto My Account",
		                                            null,
		                                            0);

		Intent i = new Intent(this, ActivityMyAccount.class);
		startActivity(i);
	}

	public void onActionFiveClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Search",
		                                            null,
		                                            0);

		// Opens the platform search interface instead of starting an activity directly.
		onSearchRequested();
	}

	public void onActionSixClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
		                                            "Goto Watch List",
		                                            null,
		                                            0);

		Intent i = new Intent(this, ActivityWatchList.class);
		startActivity(i);
	}

	public void onLogInClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Splash",
		                                            "Goto Login",
		                                            null,
		                                            0);

		Intent i = new Intent(getApplicationContext(), ActivityOauth.class);
		startActivity(i);
	}

	public void onRegisterClick(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The registration page comes from a string resource and opens in whatever app handles
		// ACTION_VIEW for that URI.
		i.setData(Uri.parse(getString(R.string.api_registration)));
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
			case R.id.menu_log_out:
				// Analytics
				AnalyticsUtils.getInstance(this).trackEvent("Dashboard",
				                                            "Goto Logout",
				                                            null,
				                                            0);

				// Id 1 matches the only case onCreateDialog builds; the managed-dialog API creates
				// it once and reuses it afterwards.
				showDialog(1);
				break;

			default:
				// Unhandled items go to the superclass, and its result becomes the return value.
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 produces a dialog; any other id falls through to return null.
		switch (id) {
			case 1:
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.menu_log_out)
				     .setMessage(R.string.log_out_confirm)
				     .setPositiveButton("OK", new DialogInterface.OnClickListener() {

					     public void onClick(DialogInterface dialog, int whichButton) {
						     // Analytics
						     AnalyticsUtils.getInstance(getBaseContext()).trackEvent(
						             "AlertLogout",
						             "OK",
						             null,
						             0);

						     // Delete the current users auth preferences
						     SharedPreferences settings = getSharedPreferences(
						             "com.obvatro.settings",
						             0);

						     // commit writes synchronously, so the tokens are removed before
						     // System.exit ends the process below.
						     SharedPreferences.Editor editor = settings.edit();
						     editor.remove("oauth_token");
						     editor.remove("oauth_token_secret");
						     editor.commit();

						     // Delete the WebKit databases
						     deleteDatabase("webview.db");
						     // Each WebView store is deleted by name, so cookies and cache from
						     // the OAuth web flow do not carry over to the next user.
						     deleteDatabase("webviewCache.db");
						     deleteDatabase("webview.db-shm");
						     deleteDatabase("webview.db-wal");
						     deleteDatabase("webviewCookiesChromium.db");
						     deleteDatabase("webviewCookiesChromiumPrivate.db");

						     // Delete the database data and exit the app
						     ClassifiedsDatabase mOpenHelper = new ClassifiedsDatabase(
						             getBaseContext());

						     // onUpgrade is called directly on the open writable database with
						     // versions 0 and 1 instead of through a version change, to clear the
						     // local data.
						     SQLiteDatabase db = mOpenHelper.getWritableDatabase();
						     mOpenHelper.onUpgrade(db, 0, 1);
						     db.close();

						     // Ends the process at once, which is why every deletion above must
						     // finish synchronously first.
						     System.exit(0);
					     }
				     }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					// Cancel only records the analytics event; the builder's button dismisses the
					// dialog with no other change.
					public void onClick(DialogInterface dialog, int whichButton) {
						// User cancelled the dialog so do nothing but track
						// Analytics
						AnalyticsUtils.getInstance(getBaseContext()).trackEvent(
						        "AlertLogout",
						        "Cancel",
						        null,
						        0);
					}
				});

				return alert.create();
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private boolean checkPlayServices() {
		// Returns true only for SUCCESS. A recoverable error shows Google's error dialog with
		// PLAY_SERVICES_RESOLUTION_REQUEST as the request code. An unrecoverable one finishes the
		// activity. Both of these return false, and onCreate's remaining sync steps still run
		// after finish.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
				                                      this,
				                                      PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}

			return false;
		}
		return true;
	}
}
