/*
 * Opens listings from ActivityListings' search results and checks the detail pane and its footer
 * actions against StandInApi's seed. Each test searches for a query, taps a named result, runs the
 * started services that fetch the listing, and waits for the detail to show. The screen is kept in
 * the activity field for the helpers. Actions that send something are followed by Jobs.runServices
 * and then read back from the API or the local provider.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvifen.android.R;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.util.DateHelper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import standin.StandInApi;

/** A listing tapped in the results, its detail, its footer actions, photos and video. */
@RunWith(RobolectricTestRunner.class)
public class ListingDetailTest {

	/**
	 * The screen that search built last; open, assertShown and watched all read from it.
	 */
	ActivityListings activity;

	@Before
	public void setUp() {
		Jobs.standIn();
		Jobs.signIn();
	}

	@Test
	public void detailShowsEveryField() throws Exception {
		open("samsung", "Samsung Galaxy phone");
		JSONObject listing = StandInApi.get("listings/set/101/").getJSONArray("objects").getJSONObject(0);

		// The details are loaded into a WebView as data with a base URL, so its last loaded data
		// is compared with the API's text.
		assertEquals(listing.getString("details"),
				shadowOf((WebView) activity.findViewById(R.id.listing_detail_details)).getLastLoadDataWithBaseURL().data);
		assertShown(R.id.listing_detail_price_details, "$180.00");
		assertShown(R.id.listing_detail_city, "Wichita, Kansas");
		assertShown(R.id.listing_detail_optional_text, "Or Best Offer");
		assertShown(R.id.listing_detail_payment_method, "Cash, Credit Card");
		// Dates are expected in the app's own format, computed from the seed's dates with
		// DateHelper.
		assertShown(R.id.listing_detail_posted, DateHelper.formatFromString(listing.getString("date_posted")));
		assertShown(R.id.listing_detail_expires, DateHelper.formatFromString(listing.getString("date_expire")));
		assertShown(R.id.listing_detail_user_date_joined, "Aug 2, 2010");
		// The seller label keeps its two trailing spaces.
		assertShown(R.id.display_name_txt, "Business Name  ");
		assertShown(R.id.listing_detail_username, "Plains Auto & Electronics");
		assertShown(R.id.listing_detail_phone_number, "316-555-0199");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listing_detail_business).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listing_detail_video).getVisibility());
		ImageView thumb = (ImageView) activity.findViewById(R.id.listing_detail_primary_thumb);
		// The thumbnail's tag holds the URL it was asked to load; the image itself arrives in the
		// background.
		assertEquals(listing.getString("primary_thumb"), thumb.getTag());
		Jobs.waitFor(() -> thumb.getDrawable() != null);
	}

	@Test
	public void detailLeavesOutWhatTheListingLacks() throws Exception {
		open("guitar", "Guitar lessons");

		// A listing with no optional text shows N/A, and an individual seller gets the Seller
		// label. The phone, business and video rows are hidden.
		assertShown(R.id.listing_detail_optional_text, "N/A");
		assertShown(R.id.display_name_txt, "Seller  ");
		assertShown(R.id.listing_detail_username, "Jane D.");
		assertEquals(View.GONE, activity.findViewById(R.id.listing_detail_phone_number).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.listing_detail_business).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.listing_detail_video).getVisibility());
		ImageView thumb = (ImageView) activity.findViewById(R.id.listing_detail_primary_thumb);
		// With no primary photo, the thumbnail falls back to the no_photo drawable.
		assertEquals(R.drawable.no_photo, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailLoadedWhileAwayShowsOnReturn() throws Exception {
		ActivityController<ActivityListings> screen = search("dell", "Dell laptop");
		// The screen is paused before the listing's services run, so the load below finishes while
		// it is away.
		screen.pause();
		Jobs.runServices();
		activity.getContentResolver().notifyChange(ClassifiedsContract.Listings.buildListingUri(activity.listingId), null);
		// The listing's load, on the support library's loader executor, is done and handed over
		// while the screen is away.
		Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
		pool.setAccessible(true);
		ThreadPoolExecutor loads = (ThreadPoolExecutor) pool.get(null);
		Jobs.waitFor(() -> loads.getCompletedTaskCount() == loads.getTaskCount());
		Jobs.idle();
		// After resume, the delivered detail must show without a fresh load being triggered by the
		// test.
		screen.resume();
		Jobs.waitFor(() -> Jobs.withText(activity.findViewById(R.id.main_content), "Dell laptop") != null);
	}

	@Test
	public void watchThenUnwatchFromTheFooter() throws Exception {
		open("dell", "Dell laptop");
		ImageView watch = (ImageView) activity.findViewById(R.id.detail_footer_watch);

		// Each tap toggles the watch, and runServices sends it. After the first tap, the API and
		// the local Watchlists table each hold one row for the listing and the icon switches to
		// its on drawable. The second tap reverses all three.
		watch.performClick();
		Jobs.runServices();
		assertEquals(1, StandInApi.get("account/watchlist/?listing=102").getJSONArray("objects").length());
		assertEquals(1, watched("102"));
		assertEquals(R.drawable.ic_footer_watch_on, shadowOf(watch.getDrawable()).getCreatedFromResId());

		watch.performClick();
		Jobs.runServices();
		assertEquals(0, StandInApi.get("account/watchlist/?listing=102").getJSONArray("objects").length());
		assertEquals(0, watched("102"));
		assertEquals(R.drawable.ic_footer_watch, shadowOf(watch.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsNameLinkAndPrice() throws Exception {
		open("dell", "Dell laptop");

		Jobs.click(activity, "Share");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser that wraps a SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Dell laptop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the share link prefix, then the listing id and a slash, a blank line, and
		// the name, a dash and the dollar price.
		assertEquals(activity.getString(R.string.listing_share) + "102/ \n\nDell laptop - $350.00",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reportRefusesAnEmptyReasonAndSendsOne() throws Exception {
		open("dell", "Dell laptop");

		// The first tap opens the report form. Tapping its Report with the reason empty sets an
		// error on the field, and only the third tap, with text entered, sends.
		Jobs.click(activity, "Report");
		Jobs.idle();
		EditText reason = (EditText) activity.findViewById(R.id.listings_report_reason);
		Jobs.click(activity, "Report");
		assertEquals("Please enter your reason for reporting.", reason.getError().toString());
		reason.setText("Looks like a scam");
		Jobs.click(activity, "Report");
		Jobs.runServices();

		// The report is read back from the API, tied to the listing's resource URI, and the detail
		// stays on screen afterwards.
		JSONObject report = StandInApi.get("report/").getJSONArray("objects").getJSONObject(0);
		assertEquals("/api/v1/listings/102/", report.getString("listing"));
		assertEquals("Looks like a scam", report.getString("reason"));
		assertNotNull(Jobs.withText(activity, "Dell laptop"));
	}

	@Test
	public void messageTheSellerStartsAThread() throws Exception {
		open("samsung", "Samsung Galaxy phone");

		// Message opens a form, and Send starts a thread that the API lists among sent threads
		// with the listing's name and URI.
		Jobs.click(activity, "Message");
		Jobs.idle();
		((EditText) activity.findViewById(R.id.messages_seller_message)).setText("Is it unlocked?");
		Jobs.click(activity, "Send");
		Jobs.runServices();

		JSONArray sent = StandInApi.get("threads/?type=sent").getJSONArray("objects");
		assertEquals("Samsung Galaxy phone", sent.getJSONObject(0).getString("name"));
		assertEquals("/api/v1/listings/101/", sent.getJSONObject(0).getString("listing"));
		assertNotNull(Jobs.withText(activity, "Samsung Galaxy phone"));
	}

	@Test
	public void photosShowThePrimaryAndATappedOne() throws Exception {
		open("samsung", "Samsung Galaxy phone");

		activity.findViewById(R.id.listing_detail_primary_thumb).performClick();
		// Tapping the primary thumbnail starts ActivityPhotos, built here from that intent; its
		// services fetch the listing's photos.
		ActivityPhotos photos = Robolectric.buildActivity(ActivityPhotos.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		Jobs.runServices();
		ViewGroup row = (ViewGroup) ((ViewGroup) photos.findViewById(R.id.listing_detail_photoview)).getChildAt(0);
		// The strip's first row must hold two thumbnails, with the second decoded, before it is
		// tapped.
		Jobs.waitFor(() -> row.getChildCount() == 2 && ((ImageView) row.getChildAt(1).findViewById(R.id.photo)).getDrawable() != null);
		WebView main = (WebView) photos.findViewById(R.id.listing_detail_photo);
		// The large view starts on the first photo, 5001, and a tap on the second thumbnail loads
		// 5002.
		assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("/media/photos/5001.png"));

		row.getChildAt(1).performClick();
		assertTrue(shadowOf(main).getLastLoadDataWithBaseURL().data.contains("/media/photos/5002.png"));
	}

	@Test
	public void videoPlaysTheListingsVideo() throws Exception {
		open("samsung", "Samsung Galaxy phone");

		activity.findViewById(R.id.listing_detail_video).performClick();
		ActivityVideos videos = Robolectric.buildActivity(ActivityVideos.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		ShadowVideoView video = shadowOf((VideoView) videos.findViewById(R.id.videoView));
		// The player's URI is the video_view string plus the video id and a slash, and playback
		// has started.
		assertEquals(activity.getString(R.string.video_view) + "7001/", video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	/** Searches for the text, taps the result with this name and waits for its detail. */
	void open(String query, String name) throws Exception {
		// The tap on the result starts the listing's fetch as a service, which runServices runs
		// before the change notice below.
		search(query, name);
		Jobs.runServices();
		// Android also tells the observers of listings/<id> of a change to listings; Robolectric
		// tells only those of the changed URI and the ones below it.
		activity.getContentResolver().notifyChange(ClassifiedsContract.Listings.buildListingUri(activity.listingId), null);
		// The detail pane is main_content; the name showing there means the listing has loaded.
		Jobs.waitFor(() -> Jobs.withText(activity.findViewById(R.id.main_content), name) != null);
		assertShown(R.id.listing_detail_name, name);
	}

	/** Searches for the text and taps the result with this name. */
	ActivityController<ActivityListings> search(String query, String name) throws Exception {
		// ActivityListings is started as Android starts a search, with the query in
		// SearchManager.QUERY.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
		ActivityController<ActivityListings> screen = Robolectric.buildActivity(ActivityListings.class, search).setup();
		activity = screen.get();
		// Results arrive in the background, so the test waits for the named row before it is
		// tapped.
		Jobs.waitFor(() -> Jobs.withText(activity, name) != null);
		ListingsTest.pick(activity, name);
		return screen;
	}

	void assertShown(int id, String text) {
		TextView view = (TextView) activity.findViewById(id);
		assertEquals(text, view.getText().toString());
		// isShown also needs every ancestor to be visible, so a field hidden along with its row
		// fails.
		assertTrue(view.isShown());
	}

	int watched(String listingId) {
		// Counts the local Watchlists rows for the listing, then closes the cursor.
		Cursor c = activity.getContentResolver().query(ClassifiedsContract.Watchlists.CONTENT_URI, null, "listing_id=?",
				new String[] { listingId }, null);
		int count = c.getCount();
		c.close();
		return count;
	}
}
