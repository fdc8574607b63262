/*
 * Drives the listing-creation screen through Robolectric one step at a time. Each test opens it
 * from the signed-in dashboard, fills the earlier steps through toStep, then checks what the
 * current step refuses, shows and stores in the local provider. Helpers tap views by their text
 * and answer the dialogs a step opens. They also play the camera and gallery apps by delivering
 * activity results, with the Media provider handing out the content Uris a capture request writes
 * to. The submit tests follow the upload service until it stops itself, then read the listing,
 * photos and video back from StandInApi.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvifen.android.R;
import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.ServiceUploadListing;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import standin.StandInApi;

/** Creating a listing in six steps, from the dashboard's Create to the upload. */
@RunWith(RobolectricTestRunner.class)
public class CreateTest {

	@Before
	public void setUp() {
		// Each test starts from the API's reset seed and a stored sign-in, because the dashboard
		// syncs categories and the submit tests need a valid token.
		Jobs.standIn();
		Jobs.signIn();
	}

	@After
	public void tearDown() {
		// Camera info added through the static ShadowCamera calls is cleared here, so the next
		// test starts without a camera; step 5 relies on that.
		ShadowCamera.clearCameraInfo();
	}

	@Test
	public void step1NeedsTitleCategoryAndDetails() throws Exception {
		ActivityCreate a = open();
		// Tapping Next with every field empty must keep the step and flag all three fields: the
		// title and details get errors, and the category gets a visible warning.
		Jobs.click(a, "Next");
		assertEquals("You must enter a title", ((EditText) a.findViewById(R.id.EditTitle)).getError().toString());
		assertEquals("A description is required", ((EditText) a.findViewById(R.id.EditDetails)).getError().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.create_select_category_warning).getVisibility());

		((EditText) a.findViewById(R.id.EditTitle)).setText("Dell monitor");
		ListView list = categories(a);
		String[] names = { "For Sale", "Electronics", "Phones", "Computers", "Furniture", "Chairs", "Services",
				"Lessons", "Music Lessons", "Housing", "Rentals", "Apartments" };
		// Each row is indented by its depth in the category tree. The expected padding is depth ×
		// 16 dp rounded to pixels: depth 3 at density 1.5 gives (int)(72 + 0.5) = 72 px.
		int[] depths = { 1, 2, 3, 3, 2, 3, 1, 2, 3, 1, 2, 3 };
		float dp = a.getResources().getDisplayMetrics().density;
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(names[i], row.getText().toString());
			assertEquals((int) (depths[i] * 16 * dp + 0.5f), row.getPaddingLeft());
		}
		// Picking a category must keep the title that was typed before the chooser opened.
		pick(list, "Computers");
		assertEquals("Computers", text(a, R.id.create_selected_category));
		assertEquals("Dell monitor", text(a, R.id.EditTitle));
		((EditText) a.findViewById(R.id.EditDetails)).setText("24 inch, like new");
		next(a);

		// Step 2 is showing once the price field exists. Step 1's choices were written to
		// listingMeta, where the category id is the synced row's id, 4.
		assertNotNull(a.findViewById(R.id.EditPrice));
		assertEquals("Computers", a.listingMeta.getAsString("category"));
		assertEquals(4, (int) a.listingMeta.getAsInteger("category_id"));
	}

	@Test
	public void step2ShowsAndStoresThePicks() throws Exception {
		ActivityCreate a = toStep(2);
		// Next with no unit chosen keeps step 2 (there is no city field yet) and shows the unit
		// warning.
		next(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.create_select_unit_warning).getVisibility());
		assertNull(a.findViewById(R.id.EditCity));
		fill2(a);
		EditText price = (EditText) a.findViewById(R.id.EditPrice);
		// With two decimals already typed, a further digit is refused, so the text stays 25.50.
		price.getText().append("5");
		assertEquals("25.50", price.getText().toString());
		assertEquals("Per Day", text(a, R.id.create_selected_unit));
		assertEquals("Firm", text(a, R.id.create_selected_optionaltext));
		assertEquals("Cash, Credit Card", text(a, R.id.create_selected_payments));
		// Free is ticked while a price is entered, and both are stored: the price as typed and
		// is_free as 1.
		Jobs.click(a, "Free");
		next(a);

		assertNotNull(a.findViewById(R.id.EditCity));
		Cursor meta = query(ClassifiedsContract.ListingMeta.CONTENT_URI);
		String[] columns = { "unit", "unit_id", "optional_text", "optional_text_id", "payment_methods",
				"payment_methods_id" };
		// Stored ids are the dialog positions plus one. Unit item 2 is stored as 3, optional text
		// item 1 as 2, and payment items 0 and 2 as "1,3".
		String[] stored = { "Per Day", "3", "Firm", "2", "Cash, Credit Card", "1,3" };
		for (int i = 0; i < columns.length; i++) {
			assertEquals(stored[i], meta.getString(meta.getColumnIndex(columns[i])));
		}
		Cursor listing = query(ClassifiedsContract.Listings.buildListingUri("1"));
		assertEquals("25.50", listing.getString(listing.getColumnIndex("price")));
		assertEquals(1, listing.getInt(listing.getColumnIndex("is_free")));
	}

	@Test
	public void step3RefusesAStateNotSpelledOutAndSuggestsCities() throws Exception {
		ActivityCreate a = toStep(3);
		AutoCompleteTextView city = (AutoCompleteTextView) a.findViewById(R.id.EditCity);
		// Each letter is typed on its own, and the background lookups are waited for after each
		// one, so every filter run finishes before the next begins.
		for (char c : "Wich".toCharArray()) {
			city.append(String.valueOf(c));
			tasksDone();
		}
		Jobs.waitFor(() -> city.getAdapter().getCount() == 2);
		assertEquals("Wichita, Kansas", city.getAdapter().getItem(0));
		assertEquals("Wichita Falls, Texas", city.getAdapter().getItem(1));

		city.setText("Wichita");
		// A city with no comma is refused with the format error, and one with a two-letter state
		// gets the spell-out error. Only a full state name moves on to the photo grid and lands in
		// listingData.
		next(a);
		assertEquals("Please enter in the format City, State", city.getError().toString());
		city.setText("Wichita, KS");
		next(a);
		assertEquals("Please spell out the state completely \n(e.g. Kansas)", city.getError().toString());
		city.setText("Wichita, Kansas");
		next(a);
		assertNotNull(a.findViewById(R.id.photo_gridview));
		assertEquals("Wichita, Kansas", a.listingData.getAsString("city"));
	}

	@Test
	public void step4AddsAndRemovesPhotos() throws Exception {
		ActivityCreate a = toStep(4);
		GridView grid = (GridView) a.findViewById(R.id.photo_gridview);
		// The grid starts with a single cell, the add cell, which appears after background work.
		Jobs.waitFor(() -> grid.getChildCount() == 1);
		// A picked photo that can no longer be read adds nothing.
		pickGone(a, grid);
		// The unreadable pick leaves only the add cell.
		assertEquals(1, grid.getChildCount());
		addPhoto(a, false);
		addPhoto(a, true);
		// One gallery photo and one camera photo make three cells, the two photos first and the
		// add cell last. Both previews must have decoded.
		assertEquals(3, grid.getChildCount());
		for (int i = 0; i < 2; i++) {
			assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.photoPreview)).getDrawable());
		}

		// Removing the first photo through its confirm dialog leaves one photo plus the add cell.
		remove(a, grid, () -> grid.getChildCount() == 2);
		View removeIcon = grid.getChildAt(0).findViewById(R.id.photoRemove);
		// The remaining photo's remove icon carries the number of its cached copy, upload<tag>.jpg
		// in the external cache, which removing the photo must delete.
		File file = new File(a.getExternalCacheDir(), "upload" + removeIcon.getTag() + ".jpg");
		assertTrue(file.exists());
		removeIcon.performClick();
		Jobs.waitFor(() -> grid.getChildCount() == 1);
		assertFalse(file.exists());
	}

	@Test
	public void step5AddsAndRemovesAVideoOnlyWithACamera() throws Exception {
		ActivityCreate a = toStep(5);
		GridView slot = (GridView) a.findViewById(R.id.video_gridview);
		Jobs.waitFor(() -> slot.getChildCount() == 1);
		// With no camera registered, the only slot says a camera is needed and its preview is
		// disabled.
		assertNotNull(Jobs.withText(slot, "Video needs a camera"));
		assertFalse(slot.getChildAt(0).findViewById(R.id.videoPreview).isEnabled());

		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// The flow is opened again from the dashboard so that step 5 is built with the camera now
		// present.
		a = toStep(5);
		GridView video = (GridView) a.findViewById(R.id.video_gridview);
		Jobs.waitFor(() -> video.getChildCount() == 1);
		assertNotNull(Jobs.withText(video, "Add a video"));
		// An unreadable pick leaves the slot still offering to add a video.
		pickGone(a, video);
		assertNotNull(Jobs.withText(video, "Add a video"));
		addVideo(a);
		// A recorded video turns the slot into Remove video, and removing it brings Add a video
		// back.
		Jobs.waitFor(() -> Jobs.withText(video, "Remove video") != null);
		remove(a, video, () -> Jobs.withText(video, "Add a video") != null);
	}

	@Test
	public void submitUploadsListingPhotosAndVideo() throws Exception {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// Three photos are added and the first is removed, so the upload carries two photos.
		ActivityCreate a = toStep(4);
		GridView grid = (GridView) a.findViewById(R.id.photo_gridview);
		addPhoto(a, true);
		addPhoto(a, false);
		addPhoto(a, true);
		remove(a, grid, () -> grid.getChildCount() == 3);
		// Next from the photos reaches the video step; after the video is added, Next reaches the
		// review.
		next(a);
		addVideo(a);
		next(a);

		// The review repeats what steps 1 to 3 entered, with a dollar sign on the price. Display
		// address, never touched, reads Yes.
		String[] review = { "Dell monitor", "Computers", "24 inch, like new", "$25.50", "Per Day", "Firm",
				"Cash, Credit Card", "316-555-0142", "1200 N Market St", "Wichita, Kansas", "Yes" };
		int[] ids = { R.id.create_review_title, R.id.create_review_category, R.id.create_review_details,
				R.id.create_review_price, R.id.create_review_unit, R.id.create_review_optional_text,
				R.id.create_review_payments, R.id.create_review_phone, R.id.create_review_address,
				R.id.create_review_city, R.id.create_review_display_address };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(review[i], text(a, ids[i]).trim());
		}
		Jobs.click(a, "Submit");
		// Submitting finishes the screen and leaves the upload to a started service.
		assertTrue(a.isFinishing());

		// The upload started as Android starts it, its notification kept to read once it has
		// stopped itself.
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// startCommand delivers the intent with start id 1. The service then works in the
		// background, so the test waits for it to stop itself.
		ServiceUploadListing service = Robolectric.buildService(ServiceUploadListing.class, upload).create()
				.startCommand(0, 1).get();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		Jobs.waitFor(() -> shadowOf(service).isStoppedBySelf());
		// The notification's RemoteViews are inflated into a throwaway FrameLayout to read its
		// last status: the video, uploaded last, at full progress.
		View shown = notification.contentView.apply(service, new FrameLayout(service));
		assertEquals("Uploading video (1 of 1)", ((TextView) shown.findViewById(R.id.status_text)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.status_progress)).getProgress());

		// After a successful upload the draft's rows are gone from all four local tables.
		for (Uri uri : new Uri[] { ClassifiedsContract.Listings.buildListingUri("1"),
				ClassifiedsContract.ListingMeta.CONTENT_URI, ClassifiedsContract.Photos.CONTENT_URI,
				ClassifiedsContract.Videos.CONTENT_URI }) {
			assertNull(query(uri));
		}
		JSONArray mine = StandInApi.get("account/listings/").getJSONArray("objects");
		// The upload is the newest of the account's listings, so it is read from the end of the
		// list; StandInApi gave it id 9001.
		JSONObject listing = mine.getJSONObject(mine.length() - 1);
		assertEquals("/api/v1/listings/9001/", listing.getString("resource_uri"));
		assertEquals("Dell monitor", listing.getString("name"));
		assertEquals("/api/v1/categories/4/", listing.getJSONArray("categories").getString(0));
		// JSONArray.join quotes each string, which is why the payment methods read "Cash","Credit
		// Card" while the unit and optional text are plain.
		assertEquals("Per Day, Firm, \"Cash\",\"Credit Card\"", listing.getString("unit") + ", "
				+ listing.getString("optional_text") + ", " + listing.getJSONArray("payment_method").join(","));
		JSONArray photos = StandInApi.get("photos/?listing=9001").getJSONArray("objects");
		assertEquals(2, photos.length());
		// Of the two uploaded photos, only the first is marked primary.
		assertTrue(photos.getJSONObject(0).getBoolean("primary"));
		assertFalse(photos.getJSONObject(1).getBoolean("primary"));
		assertEquals(1, StandInApi.get("videos/?listing=9001").getJSONArray("objects").length());
	}

	@Test
	public void refusedSubmitKeepsTheDraftAndSaysWhy() throws Exception {
		ActivityCreate a = toStep(6);
		// Overwriting the stored token with one the API refuses makes the upload fail after
		// Submit.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.obvatro.settings", 0).edit()
				.putString("oauth_token", "expired").commit();
		Jobs.click(a, "Submit");
		Jobs.runServices();
		// Jobs.runServices runs the upload. The refusal is shown as a toast, and the draft listing
		// row stays in the provider.
		assertEquals("No valid access token", ShadowToast.getTextOfLatestToast());
		assertNotNull(query(ClassifiedsContract.Listings.buildListingUri("1")));
	}

	@Test
	public void editingAListingNotHeldLocallySavesItUnderItsOwnId() throws Exception {
		// Opening with a listing_id extra edits that listing. Its draft is saved under 104, and no
		// row is made under the new-draft id 1.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityCreate.class).putExtra("listing_id", "104");
		Robolectric.buildActivity(ActivityCreate.class, edit).setup().pause();
		assertNotNull(query(ClassifiedsContract.Listings.buildListingUri("104")));
		assertNull(query(ClassifiedsContract.Listings.buildListingUri("1")));
	}

	/** The device's media provider as a capture intent needs it: Uris for the files it is asked to scan. */
	public static class Media extends ContentProvider {
		/**
		 * Holds paths in the order the app asked for them; the n-th path's Uri has id n. The list
		 * is static, so open clears it for each flow.
		 */
		static final List<String> files = new ArrayList<>();

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Each call appends the path and returns a Files content Uri whose id is the list size
			// after the append: the first call gets id 1, the second id 2.
			files.add(path);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", files.size()));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Only call is answered; the other operations return null or zero.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The dashboard, signed in, syncs the categories; its Create opens the first step. */
	private static ActivityCreate open() throws Exception {
		// Media.files is static and would otherwise still hold an earlier test's paths, shifting
		// the ids that capture resolves.
		Media.files.clear();
		// Registers Media under MediaStore.AUTHORITY so the app's calls to the media provider
		// reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ActivityCreate a = Jobs.fromDashboard("Create", ActivityCreate.class);
		// Runs what opening the screen posted to the main thread before the test reads its views.
		Jobs.idle();
		return a;
	}

	/** Opens Create and fills each step before this one, tapping Next after each. */
	private static ActivityCreate toStep(int step) throws Exception {
		ActivityCreate a = open();
		// Step i is filled and then Next is tapped, so toStep(n) stops with step n showing.
		// toStep(2), for example, fills only step 1. Steps 4 and 5 only tap Next.
		for (int i = 1; i < step; i++) {
			if (i == 1) {
				((EditText) a.findViewById(R.id.EditTitle)).setText("Dell monitor");
				pick(categories(a), "Computers");
				((EditText) a.findViewById(R.id.EditDetails)).setText("24 inch, like new");
			} else if (i == 2) {
				fill2(a);
			} else if (i == 3) {
				((EditText) a.findViewById(R.id.EditPhone)).setText("316-555-0142");
				((EditText) a.findViewById(R.id.EditAddress)).setText("1200 N Market St");
				((EditText) a.findViewById(R.id.EditCity)).setText("Wichita, Kansas");
			}
			next(a);
		}
		return a;
	}

	private static void next(ActivityCreate a) {
		Jobs.click(a, "Next");
		// Running the main looper after the tap lets the next step's views appear before they are
		// looked up.
		Jobs.idle();
	}

	private static void fill2(ActivityCreate a) {
		((EditText) a.findViewById(R.id.EditPrice)).setText("25.50");
		// Unit position 2 is Per Day, and Payment methods positions 0 and 2 are Cash and Credit
		// Card, as step 2's test checks.
		choose(a, "Unit", 2);
		choose(a, "Optional text", 1);
		choose(a, "Payment methods", 0, 2);
	}

	/** Taps the button, then the items in its dialog, then OK. */
	private static void choose(ActivityCreate a, String button, int... items) {
		Jobs.click(a, button);
		Jobs.idle();
		// The dialog lives in a DialogFragment tagged "dialog", found through the screen's
		// fragment manager.
		AlertDialog dialog = (AlertDialog) dialog(a);
		for (int item : items) {
			// The position is passed as both position and id; in a multiple-choice list each click
			// ticks one more item.
			dialog.getListView().performItemClick(null, item, item);
		}
		// The choices take effect only when OK is tapped.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
	}

	private static android.app.Dialog dialog(ActivityCreate a) {
		return ((DialogFragment) a.fragMan.findFragmentByTag("dialog")).getDialog();
	}

	/** Taps Choose category and waits for the chooser's list. */
	private static ListView categories(ActivityCreate a) throws Exception {
		Jobs.click(a, "Choose category");
		Jobs.idle();
		// The chooser fragment's list fills from a cursor loaded in the background, so the test
		// waits until it is shown and non-empty.
		ListView list = ((FragmentChooseCategory) a.fragMan.findFragmentByTag(FragmentChooseCategory.TAG)).getListView();
		Jobs.waitFor(() -> list.isShown() && list.getAdapter().getCount() > 0);
		return list;
	}

	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Adapter items are cursor rows. The match is on the name column, and the click passes
			// the row's id, so the screen receives that category as picked.
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			if (name.equals(row.getString(row.getColumnIndex("name")))) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				Jobs.idle();
				return;
			}
		}
		// A name missing from the synced categories fails the test here rather than leaving the
		// step unfilled.
		throw new AssertionError("no category " + name);
	}

	/** Taps the add cell, picks camera or gallery, and delivers the picture as Android would. */
	private static void addPhoto(ActivityCreate a, boolean camera) throws Exception {
		GridView grid = (GridView) a.findViewById(R.id.photo_gridview);
		// The add cell is the grid's last position, after the photos already there.
		int count = grid.getAdapter().getCount();
		grid.performItemClick(grid.getChildAt(count - 1), count - 1, 0);
		Jobs.idle();
		((AlertDialog) dialog(a)).getListView().performItemClick(null, camera ? 0 : 1, 0);
		Jobs.idle();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent result = null;
		if (camera) {
			// The camera returns no data: it writes to the file behind EXTRA_OUTPUT, so the result
			// intent stays null.
			capture(request, png());
		} else {
			File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
			Files.write(picked.toPath(), png());
			// The gallery answers with the picked file's Uri as the result's data.
			result = new Intent().setData(Uri.fromFile(picked));
		}
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		// The new photo is decoded in the background, so the test waits for its cell.
		Jobs.waitFor(() -> grid.getChildCount() == count + 1);
	}

	/** Taps the empty grid's add cell, picks from the gallery and delivers an item gone by then. */
	private static void pickGone(ActivityCreate a, GridView grid) {
		// Cell 0 is the add cell only while nothing is in the grid, and both callers pass an empty
		// grid or slot.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Jobs.idle();
		((AlertDialog) dialog(a)).getListView().performItemClick(null, 1, 0);
		Jobs.idle();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// This file is never written, so the delivered Uri points at nothing.
		File gone = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gone");
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
		Jobs.idle();
	}

	/** Taps the video slot, records a new video and delivers it as the camera would. */
	private static void addVideo(ActivityCreate a) throws Exception {
		GridView slot = (GridView) a.findViewById(R.id.video_gridview);
		Jobs.waitFor(() -> slot.getChildCount() == 1);
		slot.performItemClick(slot.getChildAt(0), 0, 0);
		Jobs.idle();
		((AlertDialog) dialog(a)).getListView().performItemClick(null, 0, 0);
		Jobs.idle();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// Any bytes will do, because the tests only check that the video shows and is uploaded.
		capture(request, "a recorded video".getBytes());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
		Jobs.idle();
	}

	/** The camera app: writes what it took to the file behind the media Uri the intent asked for. */
	private static void capture(Intent request, byte[] taken) throws Exception {
		Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The media Uri's id n names the n-th path Media recorded, at index n minus 1: id 1 is
		// files.get(0).
		Files.write(new File(Media.files.get((int) ContentUris.parseId(output) - 1)).toPath(), taken);
	}

	private static byte[] png() {
		// Decodes fixed Base64 text into the bytes written for every photo.
		return java.util.Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNwa9pCEmIY1TCqYfhqAACXG3wQdqkQfwAAAABJRU5ErkJggg==");
	}

	/** Taps the first cell of the grid, confirms the removal with OK and waits until it shows. */
	private static void remove(ActivityCreate a, GridView grid, BooleanSupplier removed) throws Exception {
		// The first cell is clicked with its own item id: for photos that is the first photo, and
		// for the video slot its only cell.
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		Jobs.idle();
		((AlertDialog) dialog(a)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Removal finishes in the background, so the caller passes the condition the grid meets
		// once it is done.
		Jobs.waitFor(removed);
	}

	/** Waits until the AsyncTasks started so far have finished and delivered their results. */
	private static void tasksDone() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// AsyncTask's shared pool has finished every task once its completed count reaches its
		// task count. idle then runs the results those tasks queued on the main thread.
		Jobs.waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
		Jobs.idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The first row of the draft listing's table, or null when it has none. */
	private static Cursor query(Uri uri) {
		// Every table is read with listing_id = 1, the id a new draft uses.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, "listing_id=?",
				new String[] { "1" }, null);
		// An empty result gives null, so tests can assert that a table has no draft rows; a
		// non-null cursor is left on its first row.
		return c.moveToFirst() ? c : null;
	}
}
