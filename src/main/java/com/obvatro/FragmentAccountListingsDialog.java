/*
 * Builds the action menu for one of the user's own listings. The listing id travels in the
 * fragment arguments. onCreateDialog reads that listing's row from the content provider and picks
 * which action labels to offer from its queue status, sold flag and expiry date. Each tapped label
 * is turned back into an action code through ACTIONS, and the chosen action opens another
 * activity, writes the local listing row, queues a request with a background service, or does
 * both. A missing row, or a queue status of 3 or 4, gets a message dialog with only an OK button.
 */
package com.obvatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.ServiceUploadListing;
import com.obvatro.rest.SyncService;
import com.obvatro.util.DateHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAccountListingsDialog extends DialogFragment {

    /**
     * Action codes used as the switch cases in the click handler; they only need to be distinct
     * and to match the values stored in ACTIONS.
     */
    public static final int VIEW = 0;
    public static final int EDIT = 1;
    public static final int SOLD = 2;
    public static final int UNSOLD = 3;
    public static final int RENEW = 4;
    public static final int DELETE = 5;

    /**
     * Milliseconds in 24 hours: 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int before it
     * widens to long.
     */
    public static final long ONE_DAY = 1000 * 60 * 60 * 24;

    /**
     * Maps each menu label back to its action code. Every label that onCreateDialog adds to the
     * menu must appear here as a key with identical text, because the click handler unboxes the
     * looked-up value into an int.
     */
    public static final Map<String, Integer> ACTIONS;
    static {
        Map<String, Integer> actions = new HashMap<String, Integer>();
        actions.put("View Listing", VIEW);
        actions.put("Edit Listing", EDIT);
        actions.put("Mark Sold", SOLD);
        actions.put("Unmark Sold", UNSOLD);
        actions.put("Renew Listing", RENEW);
        actions.put("Delete Listing", DELETE);

        // Wrapped read-only so that code outside this block cannot change the shared static table.
        ACTIONS = Collections.unmodifiableMap(actions);
    }

    /**
     * Stores the id in the argument bundle rather than in a field, so the framework hands it back
     * when it recreates the dialog fragment.
     */
    public static FragmentAccountListingsDialog newInstance(String listingId) {
        FragmentAccountListingsDialog f = new FragmentAccountListingsDialog();
        Bundle args = new Bundle();
        args.putString("listingId", listingId);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting activity must be ActivityMyAccount; the renew action uses its fm field.
        final ActivityMyAccount activity = (ActivityMyAccount) getActivity();
        final String listingId = this.getArguments().getString("listingId");
        AlertDialog dialog;


        ContentResolver cr = activity.getContentResolver();
        // Queries by the listing's own URI; an empty result falls through to the message dialog in
        // the final else branch.
        Cursor listing = cr.query(
                ClassifiedsContract.Listings.buildListingUri(listingId),
                null,
                null,
                null,
                null);

        if (listing.moveToFirst()) {

            int queue_status = listing.getInt(listing.getColumnIndex("queue_status"));
            // Both status values lead to the same message dialog. The cursor is closed here
            // because this branch returns before the shared close at the end.
            if (queue_status == 3 || queue_status == 4) {
                // listing has been rejected
                listing.close();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Actions");
                builder.setMessage("There are no actions for rejected listings.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // The OK button does nothing beyond dismissing the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                dialog = builder.create();
                return dialog;
            } else {
                int sold = listing.getInt(listing.getColumnIndex("is_sold"));
                boolean is_sold = sold == 1;

                // Expiry is converted to epoch milliseconds so it can be compared with the system
                // clock.
                long expire = DateHelper.millisFromString(listing.getString(listing.getColumnIndex("date_expire")));
                long now = System.currentTimeMillis();
                // Renewal is offered once less than a day remains, and that includes listings
                // already past expiry. Example: a listing expiring in 12 hours offers View, Renew,
                // Edit and Mark Sold; one that expired yesterday offers View, Renew and Delete.
                boolean can_renew = (expire - now) < ONE_DAY;
                boolean is_expired = expire <= now;

                final ArrayList<String> actions_local = new ArrayList<String>();

                actions_local.add("View Listing");

                if (can_renew) {
                    actions_local.add("Renew Listing");
                }
                // Expired listings offer deletion instead of editing or changing the sold flag.
                if (is_expired) {
                    actions_local.add("Delete Listing");
                } else {
                    actions_local.add("Edit Listing");
                    if (is_sold) {
                        actions_local.add("Unmark Sold");
                    } else {
                        actions_local.add("Mark Sold");
                    }
                }

                // Kept final so the click listener can map the tapped position back to its label.
                final String[] items = actions_local.toArray(new String[0]);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Actions");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The position indexes items, whose order is the order in which labels
                        // were added, so the code comes from the label rather than the position.
                        int action = ACTIONS.get(items[item]);

                        switch (action) {
                            case VIEW:
                                Intent ListingIntent = new Intent(activity, ActivityListings.class);
                                ListingIntent.putExtra("listing_id", listingId);
                                startActivity(ListingIntent);
                                break;
                            case EDIT:
                                // when editing, refresh media from the server
                                Intent PhotoIntent = new Intent(activity, SyncService.class);
                                PhotoIntent.putExtra("METHOD", SyncService.GET);
                                PhotoIntent.putExtra("URL", "photos/?listing=" + listingId);
                                PhotoIntent.putExtra("FEATURE", ClassifiedsProvider.PHOTOS);
                                activity.startService(PhotoIntent);

                                Intent VideoIntent = new Intent(activity, SyncService.class);
                                VideoIntent.putExtra("METHOD", SyncService.GET);
                                VideoIntent.putExtra("URL", "videos/?listing=" + listingId);
                                VideoIntent.putExtra("FEATURE", ClassifiedsProvider.VIDEOS);
                                activity.startService(VideoIntent);

                                // startService returns at once, so the edit screen can open before
                                // the photo and video requests finish.
                                Intent editIntent = new Intent(activity, ActivityCreate.class);
                                editIntent.putExtra("listing_id", listingId);
                                startActivity(editIntent);
                                break;
                            case SOLD:
                                ContentValues values = new ContentValues();
                                values.put("is_sold", 1);

                                // Updates the local row first, then starts ServiceUploadListing;
                                // Integer.parseInt requires listingId to be a decimal integer
                                // string, or it throws NumberFormatException.
                                activity.getContentResolver().update(
                                        ClassifiedsContract.Listings.ACCOUNT_URI,
                                        values,
                                        "listing_id=" + listingId,
                                        null);

                                Intent SoldIntent = new Intent(activity, ServiceUploadListing.class);
                                SoldIntent.putExtra("listing_id", Integer.parseInt(listingId));
                                activity.startService(SoldIntent);
                                break;
                            // Mirrors SOLD, with the flag set back to 0.
                            case UNSOLD:
                                ContentValues values2 = new ContentValues();
                                values2.put("is_sold", 0);

                                activity.getContentResolver().update(
                                        ClassifiedsContract.Listings.ACCOUNT_URI,
                                        values2,
                                        "listing_id=" + listingId,
                                        null);

                                Intent UnSoldIntent = new Intent(activity, ServiceUploadListing.class);
                                UnSoldIntent.putExtra("listing_id", Integer.parseInt(listingId));
                                activity.startService(UnSoldIntent);
                                break;
                            case RENEW:
                                // The PUT body is the JSON text {"renew":true}; a JSONException is
                                // only printed, and the request is still sent.
                                JSONObject payload = new JSONObject();
                                try {
                                    payload.put("renew", true);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Intent ApiIntent = new Intent(activity, SyncService.class);
                                ApiIntent.putExtra("METHOD", SyncService.PUT);
                                ApiIntent.putExtra("URL", "account/listings/" + listingId + "/");
                                ApiIntent.putExtra("PAYLOAD", payload.toString());
                                activity.startService(ApiIntent);
                                // The back stack pop and the toast happen right after the service
                                // starts, without waiting for a server reply.
                                activity.fm.popBackStack();
                                Toast.makeText(activity, "The listing has been renewed",
                                        Toast.LENGTH_LONG).show();
                                break;
                            case DELETE:
                                // The local row is removed before the server DELETE is queued, so
                                // the listing drops out of local queries at once.
                                activity.getContentResolver().delete(
                                        ClassifiedsContract.Listings.ACCOUNT_URI,
                                        "listing_id=" + listingId,
                                        null);
                                Intent DelIntent = new Intent(activity, SyncService.class);
                                DelIntent.putExtra("METHOD", SyncService.DELETE);
                                DelIntent.putExtra("URL", "account/listings/" + listingId + "/");
                                activity.startService(DelIntent);
                                Toast.makeText(activity, "The listing has been deleted",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                });
                dialog = builder.create();
            }
        } else {
            // Shown when the query returns no row for this id.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Actions");
            builder.setMessage("There are currently no available actions for this listing.").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            dialog = builder.create();
        }
        // Closes the cursor for both the action menu and the no-row dialog; every value needed was
        // already copied into locals.
        listing.close();

        return dialog;
    }
}
