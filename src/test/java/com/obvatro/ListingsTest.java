/*
 * Drives ActivityListings under Robolectric against the StandInApi server. One test syncs the
 * categories, browses one category and pages through its listings. One opens the activity with a
 * search intent, and one starts it with no active network. setUp gives every test a signed-in
 * session, and post sends that session's token so that listings posted mid-test reach the same
 * server the activity reads. pick taps a row through its ListView, and post writes JSON and
 * requires 201 Created.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.android.R;
import com.obvatro.rest.SyncService;
import com.obvatro.util.SearchListing;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInApi;

/** Browsing categories, searching, and opening listings with no connection. */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {

	/**
	 * Filled by setUp for each test; post reads element 0 as the OAuth token, so it must be set
	 * before post runs.
	 */
	String[] token;

	@Before
	public void setUp() {
		Jobs.standIn();
		token = Jobs.signIn();
	}

	@Test
	public void browseListsCategoriesAndPagesTheirListingsInOnce() throws Exception {
		// The categories sync as the dashboard starts it.
		Context app = RuntimeEnvironment.getApplication();
		// The category fetch is started and run before the activity is built, so the categories
		// the activity shows come from this sync.
		app.startService(new Intent(app, SyncService.class).putExtra("METHOD", 1).putExtra("URL", "categories/")
				.putExtra("FEATURE", 50));
		Jobs.runServices();
		ActivityListings activity = Robolectric.buildActivity(ActivityListings.class).setup().get();
		Jobs.waitFor(() -> Jobs.withText(activity, "For Sale") != null);
		assertNotNull(Jobs.withText(activity, "Services"));
		assertNotNull(Jobs.withText(activity, "Housing"));
		assertNull(Jobs.withText(activity, "Electronics"));

		pick(activity, "For Sale");
		// Page 1: ten listings and the footer, shown again after Back from one of them.
		Jobs.waitFor(() -> Jobs.withText(activity, "Samsung Galaxy phone") != null);
		pick(activity, "Samsung Galaxy phone");
		activity.onBackPressed();
		// The fragment is found again by its TAG after Back; its list must hold 11 entries, the
		// ten listings of page 1 plus the footer row at position 10.
		ListView list = ((FragmentListings) activity.fm.findFragmentByTag(FragmentListings.TAG)).getListView();
		Jobs.waitFor(() -> list.getAdapter().getCount() == 11);
		assertEquals(View.VISIBLE, list.findViewById(R.id.listings_footer_item).getVisibility());
		// A tap on the footer opens nothing: the list clicks only enabled rows.
		assertFalse(list.getAdapter().isEnabled(10));

		// A listing posted meanwhile in the category pushes page 1's last listing onto page 2.
		post("account/listings/", new JSONObject().put("name", "Desk lamp").put("categories", new JSONArray().put("5"))
				.put("details", "<p>Brass</p>").put("price", "12.00").put("city", "Topeka, Kansas"));
		// Position 9 is the last listing of page 1 (positions 0 to 9); with the new post ahead of
		// it, the server's page at offset 10 must now start with that same listing.
		int last = ((SearchListing) list.getAdapter().getItem(9)).getListingId();
		assertEquals("/api/v1/search/listings/" + last + "/", StandInApi.get("search/listings/?category=for-sale&offset=10")
				.getJSONArray("objects").getJSONObject(0).getString("resource_uri"));
		// The adapter has not fetched again yet, so it still holds ten listings and the footer.
		assertEquals(11, list.getAdapter().getCount());

		// Scrolled near the end, the list loads the rest and shows that listing once.
		list.setSelection(9);
		// Loading the next page hides the footer; the count of 14 then follows from what the
		// server holds for this category.
		Jobs.waitFor(() -> list.findViewById(R.id.listings_footer_item).getVisibility() == View.GONE);
		assertEquals(14, list.getAdapter().getCount());
		int shown = 0;
		// Counts how often the pushed listing's id appears in positions 0 through 12; a count of 2
		// would mean page 2 repeated a listing page 1 already showed.
		for (int i = 0; i < 13; i++) {
			shown += ((SearchListing) list.getAdapter().getItem(i)).getListingId() == last ? 1 : 0;
		}
		assertEquals(1, shown);

		// Back returns to the category list, so Housing can be picked and its empty-list text
		// checked.
		activity.onBackPressed();
		Jobs.idle();
		pick(activity, "Housing");
		Jobs.waitFor(() -> Jobs.withText(activity, "There are no matching listings") != null);
	}

	@Test
	public void searchShowsMatchesUnderTheQuery() throws Exception {
		// An ACTION_SEARCH intent carrying a query makes the activity search rather than browse,
		// and the query becomes the navigation title.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "guitar");
		ActivityListings activity = Robolectric.buildActivity(ActivityListings.class, search).setup().get();
		Jobs.waitFor(() -> Jobs.withText(activity, "Guitar lessons") != null);
		assertNotNull(Jobs.withText(activity, "$25.00 Per Hour"));
		assertEquals("guitar", ((TextView) activity.findViewById(R.id.navigation_name)).getText().toString());
		// A listing that does not match the query must be absent from the results.
		assertNull(Jobs.withText(activity, "Samsung Galaxy phone"));
	}

	@Test
	public void withoutAConnectionListingsClose() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info makes the activity see no connection at all, so it must
		// finish during setup and show the toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		ActivityListings activity = Robolectric.buildActivity(ActivityListings.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals("You must have an active internet connection to view listings.", ShadowToast.getTextOfLatestToast());
	}

	/** Taps the list row that shows this text, as a finger on the list would. */
	static void pick(Activity activity, String text) {
		View row = Jobs.withText(activity, text);
		// Climbs from the TextView up to the ListView's direct child, because getPositionForView
		// and performItemClick take the row view, not a view nested inside it.
		while (!(row.getParent() instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// performItemClick calls the list's item click listener with the row, its position and its
		// item id, as a tap would; Jobs.idle follows so the click has settled before the caller
		// checks the screen.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		Jobs.idle();
	}

	/** A plain call to the stand-in with the issued token. */
	void post(String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://classifieds.test:8189/api/v1/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// token[0] goes out as oauth_token in the OAuth scheme; the server must answer 201, so a
		// refused post fails the test here.
		c.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token[0] + "\"");
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(201, c.getResponseCode());
	}
}
