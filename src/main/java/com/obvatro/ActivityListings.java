package com.obvatro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityListings extends FragmentActivity implements
FragmentCategories.OnCategorySelectedListener, FragmentListings.OnListingSelectedListener,
FragmentStatus.OnStatusListener, FragmentListingDetail.OnVideoClickListener {

	private MoPubView mAdView;

	FragmentManager fm;
	ImageView loading;
	boolean mSyncing;
	FragmentStatus mStatus;
	String apiVer = "v1";
	String listingId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restore listing id
		if (savedInstanceState != null) {
			listingId = savedInstanceState.getString("listingId");
		}

		// Check for an active internet connection
		if (haveNetworkConnection()) {
			setContentView(R.layout.activity_listings);

			mAdView = (MoPubView) findViewById(R.id.adview);
			mAdView.setAdUnitId(getResources().getString(R.string.ads_listings));
			mAdView.loadAd();

			// Loading image
			loading = (ImageView) findViewById(R.id.btn_title_refresh);

			// Get a FragmentManager
			fm = getSupportFragmentManager();

			// Get the FragmentStatus
			mStatus = (FragmentStatus) fm.findFragmentByTag(FragmentStatus.TAG);

			// The status fragment has no UI and is found by tag, so it is added only once; after
			// recreation the existing one is reused.
			if (mStatus == null) {
				mStatus = new FragmentStatus();
				fm.beginTransaction().add(mStatus, FragmentStatus.TAG).commit();
			}

			FragmentTransaction xact = fm.beginTransaction();

			// Do we have an Intent?
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();

			// No search or listing detail is declared so add the categories fragment
			if (bundle == null) {
				// Fresh activity
				if (fm.findFragmentByTag(FragmentCategories.TAG) == null) {
					xact.add(R.id.fragment_content, new FragmentCategories(),
					        FragmentCategories.TAG);
				}
			} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) { // Search Listings

				// Display the query results in the FragmentListings
				if (fm.findFragmentByTag(FragmentListings.TAG) == null) {
					FragmentListings fragmentListings = new FragmentListings();

					fragmentListings.setArguments(bundle);

					xact.add(R.id.fragment_content, fragmentListings, FragmentListings.TAG);

					// Analytics
					AnalyticsUtils.getInstance(this).trackEvent("Listings",
					                                            "Search",
					                                            bundle.getString("query"),
					                                            0);
				}
			} else {
				String id = bundle.getString("listing_id");

				// Listings deep link, display the detail fragment
				if (id != null) {
					// listingId is kept here and saved in onSaveInstanceState, because the watch,
					// share, report, message and photo handlers all read it rather than the
					// fragment arguments.
					listingId = id;

					// Display the listing in the FragmentListingDetail
					if (fm.findFragmentByTag(FragmentListingDetail.TAG) == null) {
						FragmentListingDetail fragmentListingDetail = new FragmentListingDetail();

						fragmentListingDetail.setArguments(bundle);

						xact.add(R.id.fragment_content,
						        fragmentListingDetail,
						        FragmentListingDetail.TAG);

					}
				}
			}

			xact.commit();
		} else {
			// Close activity and tell user to get a connection
			finish();

			// Analytics
			AnalyticsUtils.getInstance(this).trackEvent("Listings", "No Connection", null, 0);

			Toast.makeText(this, "You must have an active internet connection to view listings.",
			        Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mAdView != null) {
			mAdView.destroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (listingId != null) {
			outState.putString("listingId", listingId);
		}
	}

	@Override
	public void updateStatus(boolean syncing, int result) {
		mSyncing = syncing;

		// The pivot of 35,35 is in pixels, so the icon spins around its center only if it is about
		// 70px square. At 700 ms per turn it rotates until the next updateStatus(false).
		if (syncing) {
			// Set it spinning
			RotateAnimation anim = new RotateAnimation(0f, 360f, 35f, 35f);
			anim.setInterpolator(new LinearInterpolator());
			anim.setRepeatCount(Animation.INFINITE);
			anim.setDuration(700);
			loading.startAnimation(anim);
		} else if (!syncing) {
			// Clearing the animation stops the spin left running by the infinite repeat count.
			loading.clearAnimation();
		}
	}

	/** Start the FragmentListings with the category chosen by the user */
	@Override
	public void onCategorySelected(String categorySlug, String categoryName, int categoryId) {
		// Build arguments
		Bundle bundle = new Bundle();
		bundle.putString("slug", categorySlug);
		bundle.putString("name", categoryName);
		bundle.putInt("category_id", categoryId);

		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Listings",
		                                            "Choose Category",
		                                            "Category: " + categorySlug,
		                                            0);

		FragmentListings fragmentListings = new FragmentListings();
		fragmentListings.setArguments(bundle);

		// Replace the FragmentCategories
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_content, fragmentListings, FragmentListings.TAG);
		// Adding to the back stack makes Back return from listings to categories, or from detail
		// to the list.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/** Start the FragmentListingDetail with the listing chosen by the user */
	@Override
	public void onListingSelected(String id) {
		// Build arguments
		Bundle bundle = new Bundle();
		bundle.putString("listing_id", id);

		listingId = id;

		FragmentListingDetail fragmentListingDetail = new FragmentListingDetail();
		fragmentListingDetail.setArguments(bundle);

		// Replace the current fragment
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_content, fragmentListingDetail,
		        FragmentListingDetail.TAG);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void onHomeButtonClick(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Listings",
		                                            "Goto Dashboard",
		                                            null,
		                                            0);

		Intent intent = new Intent(this, ActivityDashBoard.class);

		// Clear the back stack
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Checks to make sure the user has an active Internet connection before continuing
	 * 
	 * @return True when connection is available and False when it is not
	 */
	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Only the active network counts. WIMAX is treated as mobile, and connecting counts as
		// connected, so a link that is still coming up passes.
		if (ni != null) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnectedOrConnecting()) {
				haveConnectedWifi = true;
			}
			if (ni.getType() == ConnectivityManager.TYPE_MOBILE && ni.isConnectedOrConnecting()) {
				haveConnectedMobile = true;
			}
			if (ni.getType() == ConnectivityManager.TYPE_WIMAX && ni.isConnectedOrConnecting()) {
				haveConnectedMobile = true;
			}
		}

		return haveConnectedWifi || haveConnectedMobile;
	}

	public void onSendButtonClick(View v) {
		// Capture text fields
		EditText messageText = (EditText) findViewById(R.id.messages_seller_message);
		String sellerMessage = messageText.getText().toString();

		// Build the POST data
		JSONObject payload = new JSONObject();

		try {
			// The server expects a relative resource path, for example /api/v1/listings/42/ when
			// listingId is 42. A null listingId would produce "null" in the path.
			String listingUri = "/api/" + apiVer + "/listings/" + listingId + "/";

			payload.put("listing", listingUri);
			payload.put("body", sellerMessage);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Listings",
		                                            "Send Seller Message",
		                                            "Listing " + listingId,
		                                            sellerMessage.length());

		// POST the Message
		Intent ApiIntent = new Intent(this, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.POST);
		ApiIntent.putExtra("URL", "messages/");
		ApiIntent.putExtra("PAYLOAD", payload.toString());
		startService(ApiIntent);

		// Hide keyboard as the fragment is leaving
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);

		Toast.makeText(this, "Your message was sent to the seller!", Toast.LENGTH_LONG).show();

		// Popping the back stack returns to the listing detail after the message fragment is
		// shown.
		fm.popBackStack();
	}

	// Send Message
	public void sendMessage(View v) {
		// Open the message fragment
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_content,
		        new FragmentSendSellerMessage(),
		        FragmentListings.TAG);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	// Watch Listing
	public void watch(View v) {
		ImageButton watchImage = (ImageButton) findViewById(R.id.detail_footer_watch);
		String res = null;
		String[] selectionArgs = {listingId};
		String selectionClause = "listing_id=?";
		Cursor wlCursor = managedQuery(ClassifiedsContract.Watchlists.CONTENT_URI, null, selectionClause,
		        selectionArgs, null);

		// Is it on the watchlist?
		if (wlCursor.getCount() > 0) {
			// Requery the cursor to make sure we have the latest changes
			wlCursor.requery();

			// Check that we can move to the first position of the cursor
			if (wlCursor.moveToFirst()) {
				res = wlCursor.getString(wlCursor.getColumnIndex("watchlist_id"));
			}

			// Analytics
			AnalyticsUtils.getInstance(this).trackEvent("Listings",
			                                            "Unwatch Listing",
			                                            "Listing " + listingId,
			                                            0);

			// Remove from watch list
			Intent ApiIntent = new Intent(this, SyncService.class);
			ApiIntent.putExtra("METHOD", SyncService.DELETE);
			ApiIntent.putExtra("URL", "account/watchlist/" + res + "/");
			startService(ApiIntent);

			watchImage.setImageResource(R.drawable.ic_footer_watch);

			// Display some output for the user
			Toast.makeText(this, "This listing has been removed from your Watch List",
			        Toast.LENGTH_LONG).show();
		} else {
			// Build the url for the listing
			String listingUri = "/api/" + apiVer + "/listings/" + listingId + "/";

			// Build the POST data
			JSONObject payload = new JSONObject();

			try {
				payload.put("listing", listingUri);
				payload.put("full_listing", listingUri);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Analytics
			AnalyticsUtils.getInstance(this).trackEvent("Listings",
			                                            "Watch Listing",
			                                            "Listing " + listingId,
			                                            0);

			// POST the watch list entry
			Intent ApiIntent = new Intent(this, SyncService.class);
			ApiIntent.putExtra("METHOD", SyncService.POST);
			ApiIntent.putExtra("URL", "account/watchlist/");
			ApiIntent.putExtra("PAYLOAD", payload.toString());
			startService(ApiIntent);

			watchImage.setImageResource(R.drawable.ic_footer_watch_on);

			// Display some output for the user
			Toast.makeText(this, "This listing has been added to your Watch List.",
			        Toast.LENGTH_LONG).show();
		}

		// Sync latest watch list changes
		Intent ApiIntent = new Intent(this, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.GET);
		ApiIntent.putExtra("URL", "account/watchlist/?listing=" + listingId);
		ApiIntent.putExtra("FEATURE", ClassifiedsProvider.WATCHLIST);
		startService(ApiIntent);

		// The cursor came from managedQuery, so it is released from activity management before
		// closing. Otherwise the activity would requery or close it again later.
		stopManagingCursor(wlCursor);
		wlCursor.close();
	}

	// Share Listing
	public void share(View v) {
		String subject = null;
		String text = null;

		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Listings",
		                                            "Share Listing",
		                                            "Listing " + listingId,
		                                            0);

		// Get the Content Provider
		Cursor listing = getContentResolver().query(ClassifiedsContract.Listings.buildListingUri(listingId), null,
		        null, null, null);

		// Check that we can move to the first position of the cursor
		if (listing.moveToFirst()) {
			subject = listing.getString(listing.getColumnIndex("name"));

			// Build the text to be shared
			text = getString(R.string.listing_share)
			        + listingId
			        + "/ \n\n"
			        + listing.getString(listing.getColumnIndex("name"))
			        + " - "
			        + listing.getString(listing.getColumnIndex("price_details"));
		}

		listing.close();

		// Generate intent to share
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "Share via"));
	}

	// Report bad listing
	public void reportBadListing(View v) {
		// Analytics
		AnalyticsUtils.getInstance(this).trackEvent("Listings",
		                                            "Report Listing",
		                                            "Listing " + listingId,
		                                            0);

		// Open the report listing fragment
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_content, new FragmentReportListing(),
		        FragmentListings.TAG);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	// Send Report Listing
	public void onReportListingBtnClick(View v) {
		// Capture text fields
		EditText reportText = (EditText) findViewById(R.id.listings_report_reason);

		// Reset errors
		reportText.setError(null);

		// Json parameters
		String reportMessage = reportText.getText().toString().trim();

		// Check that a reason was entered
		if (reportMessage.length() == 0) {
			reportText.setError("Please enter your reason for reporting.");
		} else {
			// Build the url for the listing
			String listingUri = "/api/" + apiVer + "/listings/" + listingId + "/";

			// Build the POST data
			JSONObject payload = new JSONObject();

			try {
				payload.put("listing", listingUri);
				payload.put("reason", reportMessage);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Analytics
			AnalyticsUtils.getInstance(this).trackEvent("Listings",
			                                            "Send Report Listing",
			                                            "Listing " + listingId,
			                                            reportMessage.length());

			// POST the report
			Intent ApiIntent = new Intent(this, SyncService.class);
			ApiIntent.putExtra("METHOD", SyncService.POST);
			ApiIntent.putExtra("URL", "report/");
			ApiIntent.putExtra("PAYLOAD", payload.toString());
			startService(ApiIntent);

			// Hide keyboard as the fragment is leaving
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(reportText.getWindowToken(), 0);

			Toast.makeText(this, "This listing has been reported.", Toast.LENGTH_LONG).show();

			// Remove the current report listing fragment from the back stack
			fm.popBackStack();
		}
	}

	public void onPhotoClick(View v) {
		// Build the photos intent
		Intent photoIntent = new Intent(this, ActivityPhotos.class);

		// Build arguments to pass to the activity
		Bundle bundle = new Bundle();
		bundle.putString("listingId", listingId);
		photoIntent.putExtras(bundle);

		// Start the Photos activity
		startActivity(photoIntent);
	}

	@Override
	public void onVideoClick(String videoId) {
		String videoUrl = getString(R.string.video_view) + videoId + File.separator;
		Intent intent = null;

		// API 10 and below hand the URL to an external viewer; newer versions open it in
		// ActivityVideos. The URL is the video_view prefix plus the id and a trailing separator.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			Uri uri = Uri.parse(videoUrl);
			intent = new Intent(Intent.ACTION_VIEW, uri);
		} else {
			Bundle videoBundle = new Bundle();
			videoBundle.putString("videoUrl", videoUrl);

			intent = new Intent(this, ActivityVideos.class);
			intent.putExtras(videoBundle);
		}

		startActivity(intent);
	}
}
