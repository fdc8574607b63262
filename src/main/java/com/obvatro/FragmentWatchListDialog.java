/*
 * Asks the user to confirm removing one listing from their watchlist and, on OK, logs an analytics
 * event, sends a DELETE request through SyncService and deletes the matching local watchlist row.
 * newInstance stores the watchlist resource id and listing id in the arguments, and onCreateDialog
 * reads them back before building the dialog. Cancel does nothing.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentWatchListDialog extends DialogFragment {

	Integer resourceId;
	Integer listingId;

	public static FragmentWatchListDialog newInstance(Integer resId,
			Integer listingId) {
		FragmentWatchListDialog fragment = new FragmentWatchListDialog();
		Bundle args = new Bundle();
		// putInt takes an int, so both ids are unboxed here and must not be null.
		args.putInt("resourceId", resId);
		args.putInt("listingId", listingId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final ActivityWatchList activity = (ActivityWatchList) getActivity();

		resourceId = getArguments().getInt("resourceId");
		listingId = getArguments().getInt("listingId");

		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		alert
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.listings_unwatch)
				.setMessage(R.string.listings_unwatch_confirm)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The unwatch event is logged once the user confirms.
						AnalyticsUtils
						.getInstance(activity).trackEvent(
								"WatchList", 
								"Unwatch Listing", 
								"Listing " + listingId, 
								0);

						// Make the API call
						Intent ApiIntent = new Intent(activity,
								SyncService.class);
						ApiIntent.putExtra("METHOD", SyncService.DELETE);
						// For resourceId 7 the request goes to "account/watchlist/7/" and the
						// local delete matches watchlist_id "7".
						ApiIntent.putExtra("URL",
								"account/watchlist/" + resourceId + "/");
						activity.startService(ApiIntent);

						// Update DB
						String where = "watchlist_id=?";
						String[] whereArgs = { Integer.toString(resourceId) };

						// The local row is removed right away instead of waiting for the server to
						// answer.
						activity.getContentResolver().delete(
								ClassifiedsContract.Watchlists.CONTENT_URI, where, whereArgs);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						});

		return alert.create();
	}

}
