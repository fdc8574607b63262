/*
 * Robolectric tests that drive the account screens through the UI, then check StandInApi's data,
 * the content provider and the screen. Each test starts signed in, opens My Account from the
 * dashboard and waits for the user's full name. The helpers tap list rows, pick dialog items and
 * look up listings in the account list by id. Jobs.runServices must follow each action that syncs,
 * before any data or row is checked.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.obvatro.provider.ClassifiedsContract;
import com.dalvifen.android.R;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInApi;

/** The account overview, its edit, the user's own listings and their actions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class AccountTest {

	@Before
	public void signedIn() {
		Jobs.standIn();
		Jobs.signIn();
	}

	/** Dashboard, My Account, with what both start run. */
	private ActivityMyAccount openAccount() throws Exception {
		// runServices completes the sync the activity starts, and the wait ends once the full name
		// shows, so callers get a filled overview.
		ActivityMyAccount account = Jobs.fromDashboard("My Account", ActivityMyAccount.class);
		Jobs.runServices();
		Jobs.waitFor(() -> Jobs.withText(account, "Jane Doe") != null);
		return account;
	}

	@Test
	public void overviewShowsTheSignedInUser() throws Exception {
		ActivityMyAccount account = openAccount();

		for (String value : new String[] { "jdoe@example.com", "Jane D.", "1200 N Market St", "Wichita, Kansas",
				"316-555-0142" }) {
			// The value is the failure message, so a missing field is reported by its own text.
			assertNotNull(value, Jobs.withText(account, value));
		}
	}

	@Test
	public void editSavesToTheRowTheStandInAndTheOverview() throws Exception {
		ActivityMyAccount account = openAccount();
		Jobs.click(account, "Edit personal information");
		Jobs.idle();

		EditText displayName = account.findViewById(R.id.AccountDisplayName);
		// Checking the fields first shows that the form was filled from the current user's row
		// before anything is edited.
		assertEquals("Jane D.", displayName.getText().toString());
		assertEquals("316-555-0142", ((EditText) account.findViewById(R.id.AccountPhoneNumber)).getText().toString());
		displayName.setText("Janie");
		((EditText) account.findViewById(R.id.AccountCity)).setText("Topeka, Kansas");
		Jobs.click(account, "Save");
		// Save starts a service, and runServices completes it so that StandInApi holds the new
		// profile before it is read.
		Jobs.runServices();

		JSONObject profile = StandInApi.get("account/user/").getJSONObject("profile");
		assertEquals("Janie", profile.getString("display_name"));
		assertEquals("Topeka, Kansas", profile.getString("city"));
		// The provider's current-user row must hold the new name as well as StandInApi's profile.
		Cursor user = account.getContentResolver().query(ClassifiedsContract.CurrentUser.CONTENT_URI, null, null,
				null, null);
		user.moveToFirst();
		assertEquals("Janie", user.getString(user.getColumnIndex("display_name")));
		user.close();
		// The overview refreshes asynchronously, so the edit is awaited. The full name was not
		// edited and must still show.
		Jobs.waitFor(() -> Jobs.withText(account, "Janie") != null && Jobs.withText(account, "Topeka, Kansas") != null);
		assertNotNull(Jobs.withText(account, "Jane Doe"));
	}

	@Test
	public void myListingsShowStatusViewsAndRenewal() throws Exception {
		ActivityMyAccount account = openAccount();

		View mountainBike = show(account, "Current listings", "Mountain bike");
		// "Renew in 25 days" comes from DateHelper.getRenewIn: 25 to 26 days remain before renewal
		// opens, so expiry is 26 to 27 days away. "Renew now" means less than a day remains to
		// expiry.
		for (String value : new String[] { "$200.00", "Active", "18 views", "Renew in 25 days" }) {
			assertNotNull(value, Jobs.withText(mountainBike, value));
		}
		assertNotNull(Jobs.withText(row(account, "Guitar lessons"), "Renew now"));
		assertNotNull(Jobs.withText(row(account, "Replica watches"), "Rejected"));
		assertNull(row(account, "Old couch"));

		// Back returns to the overview, whose button opens the other list.
		account.onBackPressed();
		View oldCouch = show(account, "Expired or sold listings", "Old couch");
		assertNotNull(Jobs.withText(oldCouch, "Expired"));
		assertNotNull(Jobs.withText(row(account, "Record player"), "Sold"));
		assertNull(row(account, "Mountain bike"));
	}

	@Test
	public void listingActionsReachTheStandIn() throws Exception {
		ActivityMyAccount account = openAccount();
		show(account, "Current listings", "Mountain bike");

		AlertDialog rejected = tap(account, "Replica watches");
		assertEquals("There are no actions for rejected listings.", shadowOf(rejected).getMessage().toString());
		// The rejected listing's dialog has no action list and is dismissed before the next row is
		// tapped.
		rejected.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AlertDialog actions = tap(account, "Mountain bike");
		assertEquals(Arrays.asList("View Listing", "Edit Listing", "Mark Sold"), items(actions));
		choose(actions, "View Listing");
		// The started intent is built into an activity so that the detail screen can be checked
		// after its own sync.
		ActivityListings detail = Robolectric.buildActivity(ActivityListings.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		Jobs.runServices();
		Jobs.waitFor(() -> Jobs.withText(detail, "Mountain bike") != null);

		choose(tap(account, "Mountain bike"), "Edit Listing");
		Jobs.runServices();
		ActivityCreate create = Robolectric.buildActivity(ActivityCreate.class,
				shadowOf(account).getNextStartedActivity()).setup().get();
		EditText title = create.findViewById(R.id.EditTitle);
		assertEquals("Mountain bike", title.getText().toString());
		title.setText("Mountain bike, 21 speed");
		// Walks steps one to five with Next. At step four the grid must show 2 cells, which with
		// FragmentCreate4's add cell means exactly one photo has loaded.
		for (int step = 1; step < 6; step++) {
			if (step == 4) {
				Jobs.waitFor(() -> ((GridView) create.findViewById(R.id.photo_gridview)).getCount() == 2);
			}
			Jobs.click(create, "Next");
			Jobs.idle();
		}
		Jobs.click(create, "Submit");
		Jobs.runServices();
		assertEquals("Mountain bike, 21 speed", standIn(104).getString("name"));
		// The edit keeps the listing's single photo.
		assertEquals(1, StandInApi.get("photos/?listing=104").getJSONArray("objects").length());

		choose(tap(account, "Mountain bike"), "Mark Sold");
		Jobs.runServices();
		assertTrue(standIn(104).getBoolean("sold"));

		String expired = standIn(105).getString("date_expire");
		choose(tap(account, "Guitar lessons"), "Renew Listing");
		Jobs.runServices();
		// The yyyy-MM-dd HH:mm:ss text sorts in time order, so a larger string means a later
		// expiry.
		assertTrue(standIn(105).getString("date_expire").compareTo(expired) > 0);

		show(account, "Expired or sold listings", "Old couch");
		// Once marked sold, the renamed listing appears under expired or sold listings.
		choose(tap(account, "Mountain bike, 21 speed"), "Unmark Sold");
		Jobs.runServices();
		assertFalse(standIn(104).getBoolean("sold"));
		actions = tap(account, "Old couch");
		assertEquals(Arrays.asList("View Listing", "Renew Listing", "Delete Listing"), items(actions));
		choose(actions, "Delete Listing");
		Jobs.runServices();
		// After the delete, the listing with id 106 is gone from the account list, so standIn
		// returns null.
		assertNull(standIn(106));
		choose(tap(account, "Record player"), "Unmark Sold");
		Jobs.runServices();
		// With the last row unmarked, the list shows its empty text.
		Jobs.waitFor(() -> Jobs.withText(account, "You have no listings here.") != null);
	}

	/** Taps the row of the listing with this name; returns the dialog of actions it opens. */
	private static AlertDialog tap(ActivityMyAccount account, String name) {
		ListView list = account.findViewById(android.R.id.list);
		int position = list.getPositionForView(row(account, name));
		// The row's real position and id are passed, as a list would pass them, so the activity's
		// item listener sees an ordinary click.
		list.performItemClick(row(account, name), position, list.getItemIdAtPosition(position));
		Jobs.idle();
		// If the tap opened no dialog, this returns an earlier one.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<CharSequence> items(AlertDialog dialog) {
		return Arrays.asList(shadowOf(dialog).getItems());
	}

	private static void choose(AlertDialog dialog, String action) {
		// The action text must match an item exactly, or indexOf gives -1.
		shadowOf(dialog).clickOnItem(items(dialog).indexOf(action));
		Jobs.idle();
	}

	/** The user's listing with this id as the stand-in holds it, or null. */
	private static JSONObject standIn(int id) throws Exception {
		JSONArray listings = StandInApi.get("account/listings/").getJSONArray("objects");
		for (int i = 0; i < listings.length(); i++) {
			// Matching the id with a leading slash keeps id 4 from matching .../104/.
			if (listings.getJSONObject(i).getString("resource_uri").endsWith("/" + id + "/")) {
				return listings.getJSONObject(i);
			}
		}
		return null;
	}

	/** Taps the overview's button for a list, runs its sync and returns the row named so. */
	private static View show(ActivityMyAccount account, String button, String name) throws Exception {
		Jobs.click(account, button);
		Jobs.idle();
		Jobs.runServices();
		Jobs.waitFor(() -> row(account, name) != null);
		return row(account, name);
	}

	/** The shown row of the user's listings that has this name, or null. */
	private static View row(ActivityMyAccount account, String name) {
		ListView list = account.findViewById(android.R.id.list);
		// Only laid-out children are searched, so a row off screen counts as absent, and a missing
		// list also yields null.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (Jobs.withText(list.getChildAt(i), name) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
