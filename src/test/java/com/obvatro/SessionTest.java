/*
 * Covers the account lifecycle: the OAuth sign-in in ActivityOauth, what ActivityDashBoard syncs
 * and opens once signed in, the log-out dialog, and a token the server rejects. Every test calls
 * Jobs.standIn() first, and tests that need a session also call Jobs.signIn(). Assertions read the
 * token keys from the com.obvatro.settings preferences, and the current user and categories
 * through the content provider. ShadowSearchables lets the dashboard's Search open its dialog, and
 * the log-out test catches System.exit with a temporary SecurityManager.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SearchView;

import com.dalvifen.android.R;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsDatabase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;

import standin.StandInApi;

/** Sign in, the dashboard, log out, and a session the server no longer knows. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

	private Application app;
	/**
	 * The preferences whose request_token, oauth_token, oauth_token_secret and registration_id
	 * keys the tests check.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() {
		Jobs.standIn();
		app = RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("com.obvatro.settings", 0);
	}

	@Test
	public void signInStoresTokensSyncsAndOpensDashboard() throws Exception {
		// Built with no session, so it shows the splash with its Log in button.
		ActivityDashBoard splash = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();
		Jobs.click(splash, "Log in");
		ActivityOauth oauth = Robolectric.buildActivity(ActivityOauth.class, shadowOf(splash).getNextStartedActivity())
				.setup().get();

		// The WebView is sent to the approval page for the request token and its client sees it
		// start; the page (the stand-in approves at once) redirects to the callback, which the
		// client is asked to load and then sees start.
		WebView webView = (WebView) oauth.findViewById(R.id.webview_oauth);
		String approval = shadowOf(webView).getLastLoadedUrl();
		assertEquals(app.getString(R.string.oauth_authorize_url) + "?oauth_token="
				+ settings.getString("request_token", null), approval);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, approval, null);
		// The approval URL is fetched directly with redirects off, so the redirect response itself
		// is read and its Location header holds the callback.
		HttpURLConnection page = (HttpURLConnection) new URL(approval).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		assertTrue(callback, callback.startsWith("http://localhost?") && callback.contains("oauth_verifier="));
		// The callback reaches the client in the order a WebView uses, shouldOverrideUrlLoading
		// and then onPageStarted; the token pair must be saved after these calls.
		client.shouldOverrideUrlLoading(webView, callback);
		client.onPageStarted(webView, callback, null);

		assertNotNull(settings.getString("oauth_token", null));
		assertNotNull(settings.getString("oauth_token_secret", null));
		// The current user and the 12 categories are present only once the services the sign-in
		// started have run.
		Jobs.runServices();
		assertEquals("jdoe", currentUsername());
		assertEquals(12, count(ClassifiedsContract.Categories.CONTENT_URI));

		ActivityDashBoard dashboard = Robolectric.buildActivity(ActivityDashBoard.class,
				shadowOf(oauth).getNextStartedActivity()).setup().get();
		assertNotNull(dashboard.findViewById(R.id.adview));
	}

	@Test
	public void signInNotApprovedStaysSignedOut() throws Exception {
		ActivityOauth oauth = Robolectric.buildActivity(ActivityOauth.class).setup().get();
		WebView webView = (WebView) oauth.findViewById(R.id.webview_oauth);
		// The callback comes back without a verifier: the stand-in refuses the access token.
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"http://localhost?oauth_token=" + settings.getString("request_token", null), null);

		// With the access token refused, nothing is stored and the activity finishes, starting
		// neither the dashboard nor a service.
		assertNull(settings.getString("oauth_token", null));
		assertTrue(oauth.isFinishing());
		assertNull(shadowOf(oauth).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	@Config(shadows = ShadowSearchables.class)
	public void dashboardSyncsRegistersAndOpensEachAction() throws Exception {
		// Signs in directly, skipping the web flow the first test covers.
		Jobs.signIn();
		ActivityDashBoard dashboard = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();

		assertNotNull(dashboard.findViewById(R.id.adview));
		assertNull(Jobs.withText(dashboard, "Log in"));
		Jobs.runServices();
		assertEquals("jdoe", currentUsername());
		assertEquals(12, count(ClassifiedsContract.Categories.CONTENT_URI));
		// Waits until a registration id with this prefix is saved.
		Jobs.waitFor(() -> settings.getString("registration_id", "").startsWith("APA91-"));

		// Pairs each button's text with the activity class it must start; the loop keeps the last
		// intent, Home's, for the reopen below.
		String[][] actions = { { "Listings", "ActivityListings" }, { "Messages", "ActivityThreads" },
				{ "Create", "ActivityCreate" }, { "My Account", "ActivityMyAccount" },
				{ "Watch List", "ActivityWatchList" }, { "Home", "ActivityDashBoard" } };
		Intent opened = null;
		for (String[] action : actions) {
			Jobs.click(dashboard, action[0]);
			opened = shadowOf(dashboard).getNextStartedActivity();
			assertEquals("com.obvatro." + action[1], opened.getComponent().getClassName());
		}

		// Home reopens the dashboard with clear-top: the stored user is not fetched again, and with
		// fewer than 30 categories stored they are.
		Robolectric.buildActivity(ActivityDashBoard.class, opened).setup();
		// Service intents are taken in the order they started, so these two lines together require
		// exactly one service, the categories sync.
		assertEquals("categories/", shadowOf(app).getNextStartedService().getStringExtra("URL"));
		assertNull(shadowOf(app).getNextStartedService());

		// Search shows the search dialog of the default searchable activity; a query typed into it
		// goes to ActivityListings.
		Jobs.click(dashboard, "Search");
		Jobs.idle();
		// searchView walks the dialog's view tree for its SearchView; setQuery with submit true
		// sends the query as pressing search would.
		searchView(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setQuery("guitar", true);
		Intent search = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(ActivityListings.class.getName(), search.getComponent().getClassName());
		assertEquals("guitar", search.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void logOutCancelKeepsAndOkClearsEverything() throws Exception {
		Jobs.signIn();
		ActivityDashBoard dashboard = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();
		Jobs.runServices();

		shadowOf(dashboard).clickMenuItem(R.id.menu_log_out);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.log_out_confirm), shadowOf(confirm).getMessage());
		// Cancel must leave the token and the current user in place.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Jobs.idle();
		assertNotNull(settings.getString("oauth_token", null));
		assertEquals("jdoe", currentUsername());

		shadowOf(dashboard).clickMenuItem(R.id.menu_log_out);
		// System.exit is turned into a SecurityException carrying the status, so the test survives
		// the exit that OK must cause; checkPermission is emptied so other permission checks pass.
		SecurityManager system = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Jobs.idle();
			// Reached only if no exit was attempted.
			throw new AssertionError("the process did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Puts the previous manager back whether or not the exit happened, so later tests run
			// without this one.
			System.setSecurityManager(system);
		}

		assertNull(settings.getString("oauth_token", null));
		assertNull(settings.getString("oauth_token_secret", null));
		// Opens the app's database directly and lists its own tables, leaving out the android and
		// sqlite ones; there must be 10, and every one must be empty.
		SQLiteDatabase db = new ClassifiedsDatabase(app).getReadableDatabase();
		Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT LIKE 'android%' AND name NOT LIKE 'sqlite%'", null);
		assertEquals(10, tables.getCount());
		while (tables.moveToNext()) {
			Cursor rows = db.rawQuery("SELECT * FROM " + tables.getString(0), null);
			assertEquals(tables.getString(0), 0, rows.getCount());
			rows.close();
		}
		tables.close();
	}

	@Test
	public void refusedTokenSignsOut() throws Exception {
		Jobs.signIn();
		StandInApi.reset(); // the server forgets every token it issued
		ActivityDashBoard dashboard = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();
		// The dashboard's requests go out with the forgotten token; the refusal must clear both
		// token keys and start a fresh dashboard.
		Jobs.runServices();

		assertNull(settings.getString("oauth_token", null));
		assertNull(settings.getString("oauth_token_secret", null));
		ActivityDashBoard signedOut = Robolectric.buildActivity(ActivityDashBoard.class,
				shadowOf(dashboard).getNextStartedActivity()).setup().get();
		// The restarted dashboard has no ad view and offers Log in, as the splash does.
		assertNull(signedOut.findViewById(R.id.adview));
		assertNotNull(Jobs.withText(signedOut, "Log in"));
	}

	/**
	 * Android's part of a search request, which Robolectric leaves out: the searchable info of the
	 * activity the application names as its default_searchable.
	 */
	@Implements(SearchManager.class)
	public static class ShadowSearchables extends ShadowSearchManager {
		@Implementation
		protected SearchableInfo getSearchableInfo(ComponentName launcher) {
			try {
				Context app = RuntimeEnvironment.getApplication();
				PackageManager pm = app.getPackageManager();
				String name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
						.getString("android.app.default_searchable");
				return SearchableInfo.getActivityMetaData(app,
						pm.getActivityInfo(new ComponentName(app, name), PackageManager.GET_META_DATA), 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	private static SearchView searchView(View view) {
		// Searches depth first, returning the view itself if it is a SearchView, otherwise the
		// first match among its children in order, or null; for a view that is not a ViewGroup the
		// loop does not run.
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SearchView found = searchView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Returns the number of rows at this URI and closes the cursor.
	 */
	private int count(Uri uri) {
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private String currentUsername() {
		Cursor c = app.getContentResolver().query(ClassifiedsContract.CurrentUser.CONTENT_URI, null, null, null, null);
		// null when the current-user table is empty, otherwise the username of its first row.
		String name = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("username")) : null;
		c.close();
		return name;
	}
}
