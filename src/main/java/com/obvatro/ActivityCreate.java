/*
 * Runs a step-by-step wizard for writing one listing. onCreate loads the listing row and its meta
 * row from the content provider into two in-memory ContentValues, or seeds defaults, then shows
 * step one. stepNext checks the visible step's fields with isValid, which also copies them into
 * those values, then saves and replaces the container with the next step's fragment. Selection
 * callbacks write choices into listingMeta, and saveState inserts both sets on each advance and on
 * every pause. Photo and video results become rows in their own tables; a result that carries a
 * content uri is first copied into the external cache dir as upload<id>.jpg or .mp4.
 */
package com.obvatro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.ServiceUploadListing;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Random;

public class ActivityCreate extends FragmentActivity implements FragmentChooseCategory.OnCategorySelectedListener {

	/**
	 * Columns of the listings row; filled from the query or defaults in onCreate and from isValid,
	 * and inserted by saveState.
	 */
	ContentValues listingData  = new ContentValues();
	/**
	 * Columns of the meta row: category, unit, optional text, payment methods and show_address,
	 * written by the selection callbacks and by step three's validation.
	 */
	ContentValues listingMeta  = new ContentValues();
	ContentValues videosData   = new ContentValues();
	
	FragmentManager fragMan;
		
	/**
	 * Taken from the "listing_id" extra, or "1" when the intent has no extras; several places pass
	 * it to Integer.parseInt, so it must hold a number.
	 */
	String listingId;
	/**
	 * Request codes passed to startActivityForResult, so onActivityResult can tell a photo result
	 * from a video result.
	 */
	final int PHOTO_CAPTURE = 101;
	final int VIDEO_CAPTURE = 201;
	/**
	 * File uri that a capture writes to, or that a copied result was saved to; onSaveInstanceState
	 * keeps it so a result delivered after the activity is recreated can still find its file.
	 */
	Uri outputFileUri, preURI;
	/**
	 * photoId and videoId are drawn from 0 to 999 when a capture or pick starts; the temp ids name
	 * the local copies made in onActivityResult.
	 */
	Integer photoId, videoId, tempPhotoId, tempVideoId;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create);


		if(savedInstanceState != null) {

			String outputFileString = savedInstanceState.getString("outputFileUri");
			if (outputFileString != null)
				outputFileUri = Uri.parse(outputFileString);

			// getInt returns 0 when the key is absent, so after any restore these ids are set, to 0
			// if they were never saved.
			videoId = savedInstanceState.getInt("videoId");

			photoId = savedInstanceState.getInt("photoId");

		}

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if(b == null)
			listingId = "1";
		else
			listingId = b.getString("listing_id");

		String where = "listing_id=?";
		final String[] whereArgs = {listingId};
		// The listing is fetched by its own uri, while the meta row is matched on its listing_id
		// column.
		Cursor listing = this.getContentResolver().query(ClassifiedsContract.Listings.buildListingUri(listingId), null, null, null, null);
		Cursor listingMet = this.getContentResolver().query(ClassifiedsContract.ListingMeta.CONTENT_URI, null, where, whereArgs, null);

		// The first row is copied if present; otherwise only the id and is_free 0 are set, and
		// later steps add the rest.
		if(listing.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(listing, listingData);
		else{
			listingData.put("listing_id", Integer.parseInt(listingId));
			listingData.put("is_free", 0);
		}
		// The same fallback for the meta row: the listing's id and the address shown by default.
		if(listingMet.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(listingMet, listingMeta);

		else{
			listingMeta.put("listing_id", Integer.parseInt(listingId));
			listingMeta.put("show_address", 1);
		}

		listing.close();
		listingMet.close();

		fragMan = getSupportFragmentManager();
		FragmentTransaction xact= fragMan.beginTransaction();

		// After recreation the fragment manager already holds the restored steps, so step one is
		// added only when no fragment with its tag exists; otherwise a second copy would be
		// stacked on top.
		if (fragMan.findFragmentByTag(FragmentCreate1.TAG) == null) 
			xact.add(R.id.home_root, new FragmentCreate1(), FragmentCreate1.TAG);
		xact.commit();
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);

		// Only values that are set are written; a missing id comes back as 0 through getInt.
		if (outputFileUri != null) {
			savedInstanceState.putString("outputFileUri", outputFileUri.toString());
		}
		if (videoId != null) {
			savedInstanceState.putInt("videoId", videoId);
		}

		if (photoId != null) {
			savedInstanceState.putInt("photoId", photoId);
		}


	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on each pause keeps edits made so far in the provider, even if the user leaves
		// mid-step.
		saveState();
	}

	/**
	 * Calls insert with the full current values each time; the same rows are sent again on later
	 * saves.
	 */
	public void saveState() {
		this.getContentResolver().insert(ClassifiedsContract.Listings.CONTENT_URI, listingData);
		if (listingMeta.size()!=0)
			this.getContentResolver().insert(ClassifiedsContract.ListingMeta.CONTENT_URI, listingMeta);
	}
	public void onHomeButtonClick(View v) {
		AnalyticsUtils.getInstance(this).trackEvent("Create", "Goto Dashboard", null, 0);
		Intent intent = new Intent(this, ActivityDashBoard.class);
		// If a dashboard is already on the task's back stack, the activities above it, this one
		// included, are closed instead of stacking a new dashboard.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * The category list replaces the current step and is pushed on the back stack with no name, so
	 * the single popBackStack in onCategorySelected returns to the step underneath.
	 */
	public void chooseCategory(View v) {
		FragmentTransaction transaction = fragMan.beginTransaction();

		transaction.replace(R.id.home_root, new FragmentChooseCategory(), FragmentChooseCategory.TAG);
		transaction.addToBackStack(null);
		transaction.commit();

		InputMethodManager imm = (InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

	}

	/**
	 * The picker is popped before storing; category_id is what step one's validation checks.
	 */
	@Override
	public void onCategorySelected(String category_slug, String category_name,
			int category_id) {
		fragMan.popBackStack();
		listingMeta.put("category", category_name);
		listingMeta.put("category_id", category_id);

	}

	/**
	 * Needs step two in the manager under its tag with a created view, because the chosen unit
	 * label is written into that view; the stored unit is what step two's validation checks.
	 */
	public void onUnitSelected(String unit_name, String unit_id) {
		listingMeta.put("unit", unit_name);
		listingMeta.put("unit_id", unit_id);

		AnalyticsUtils.getInstance(this).trackEvent("Create", "Select Unit", null, 0);
		FragmentCreate2 step = (FragmentCreate2) fragMan.findFragmentByTag(FragmentCreate2.TAG);
		TextView unitText = (TextView) step.getView().findViewById(R.id.create_selected_unit);
		unitText.setText(unit_name);
	}

	/**
	 * Works like onUnitSelected, but no validation step reads these values.
	 */
	public void onOptionalTextSelected(String optional_name, String optional_id) {
		listingMeta.put("optional_text", optional_name);
		listingMeta.put("optional_text_id", optional_id);

		AnalyticsUtils.getInstance(this).trackEvent("Create", "Select Optional Text", null, 0);
		FragmentCreate2 step = (FragmentCreate2) fragMan.findFragmentByTag(FragmentCreate2.TAG);
		TextView optionalText = (TextView) step.getView().findViewById(R.id.create_selected_optionaltext);
		optionalText.setText(optional_name);
	}
	
	/**
	 * Same pattern for payment methods; the id is stored as the string it arrives as.
	 */
	public void onPaymentMethodsSelected(String payment_name, String payment_id) {
		listingMeta.put("payment_methods", payment_name);
		listingMeta.put("payment_methods_id", payment_id);

		AnalyticsUtils.getInstance(this).trackEvent("Create", "Select Payment Methods", null, 0);
		FragmentCreate2 step = (FragmentCreate2) fragMan.findFragmentByTag(FragmentCreate2.TAG);
		TextView paymentText = (TextView) step.getView().findViewById(R.id.create_selected_payments);
		paymentText.setText(payment_name);
	}

	public void showDialog(View v) {    	
		// The clicked view's tag must be a numeric string; that number is handed to the dialog.
		int message = Integer.parseInt((String) v.getTag());
		FragmentCreateDialog dialog = FragmentCreateDialog.newInstance(message);
		dialog.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * The tag names the step to return to. changeFragment names each transaction after the step it
	 * leaves, so from step 4 the stack holds "step1", "step2" and "step3"; a tag of "2" pops
	 * "step2" inclusively and leaves step 2 showing.
	 */
	public void stepPrevious(View v) {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		int gotoStep = Integer.parseInt((String) v.getTag());
		AnalyticsUtils.getInstance(this).trackEvent("Create", "Previous Step", "Step "+gotoStep, 0);
		fragMan.popBackStack("step"+gotoStep, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * The tag is the current step number; isValid copies the fields into the values before
	 * saveState writes them.
	 */
	public void stepNext(View v) {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

		int currentStep = Integer.parseInt((String) v.getTag());
		if (isValid(currentStep)) {
			saveState();
			changeFragment(currentStep+1);
		} else {  
			AnalyticsUtils.getInstance(this).trackEvent("Create", "Validation Error", "Step "+currentStep, 0);
		}
	}
	public void openTOS(View v) {
		// The terms address comes from a string resource and is opened by whatever app handles
		// ACTION_VIEW for it.
		String strURL = getString(R.string.tos);
		Uri uri = Uri.parse(strURL);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	/**
	 * Static so any Context can call it; removes the video row and the cache file named by the
	 * same upload<id>.mp4 scheme used when videos are saved.
	 */
	public static void deleteVideo(Context context, String videoId) {

		String where = "video_id=?";
		String[] whereArg = { videoId };
		context.getContentResolver().delete(ClassifiedsContract.Videos.CONTENT_URI, where, whereArg);
		String videoPath = context.getExternalCacheDir() + File.separator + "upload" +videoId+".mp4";
		File file = new File(videoPath);
		if (file.exists())
			file.delete();

	}

	/**
	 * The random id stands until a result with a content uri arrives; onActivityResult then
	 * replaces it with the copy's id.
	 */
	public void selectVideo() {
		Random r = new Random();
		videoId = r.nextInt(1000);

		Intent video_intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		video_intent.setType("video/*");
		startActivityForResult(video_intent, VIDEO_CAPTURE);
	}


	/**
	 * Ids are drawn from only 0 to 999, so a new draw can repeat the name of an earlier file.
	 */
	public void takeVideo() {
		Random r = new Random();
		videoId = r.nextInt(1000);
		File vidDirectory = getExternalCacheDir();

		if(!vidDirectory.exists())
			vidDirectory.mkdir();


		Intent video_intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
		final File videoFile = new File(getExternalCacheDir().getAbsolutePath() + File.separator + "upload" +videoId+".mp4");

		// Only above API 10 is the camera told where to write; on older versions the result's
		// content uri is copied instead. The duration limit is in seconds.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ){
			outputFileUri = Uri.fromFile(videoFile);
			video_intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		}

		video_intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
		startActivityForResult(video_intent, VIDEO_CAPTURE);
	}

	/**
	 * Maps a step number to its fragment. The default label sits before case 1 and falls through
	 * into it, so 0 or 8 shows step one.
	 */
	public void changeFragment(int step) {

		Fragment fragmentInstance;
		String tag;

		switch(step) {
		default:
		case 1:
			fragmentInstance = new FragmentCreate1();
			tag = FragmentCreate1.TAG;
			break;
		case 2:
			fragmentInstance = new FragmentCreate2();
			tag = FragmentCreate2.TAG;
			break;
		case 3:
			fragmentInstance = new FragmentCreate3();
			tag = FragmentCreate3.TAG;
			break;
		case 4:
			fragmentInstance = new FragmentCreate4();
			tag = FragmentCreate4.TAG;
			break;
		case 5:
			fragmentInstance = new FragmentCreate5();
			tag = FragmentCreate5.TAG;
			break;
		case 6:
			fragmentInstance = new FragmentCreate6();
			tag = FragmentCreate6.TAG;
			break;
		case 7:
			fragmentInstance = null;
			tag = null;
			break;
		}

		// Step 7, reached by stepNext on step 6, has no fragment: the upload service gets the
		// numeric listing id and this activity finishes.
		if (tag == null) {
			Intent intent = new Intent(this, ServiceUploadListing.class);
			intent.putExtra("listing_id", Integer.parseInt(listingId) );

			startService(intent);
			finish();
			Toast.makeText(this, "Success! Your listing and photos will upload in the background.", Toast.LENGTH_LONG).show();
		} else {

			FragmentTransaction transaction = fragMan.beginTransaction();
			transaction.replace (R.id.home_root, fragmentInstance, tag);
			// The back stack entry is named after the step being left (moving to 3 records
			// "step2"), which is the name stepPrevious pops.
			transaction.addToBackStack("step"+(step-1));
			transaction.commit();

		}

	}

	/**
	 * Reads views by id from the current layout, so it must be called for the step whose fragment
	 * is showing. Every check runs even after one fails, so every bad field is marked at once;
	 * fields that pass are copied into listingData or listingMeta.
	 */
	private boolean isValid(int step) {

		boolean valid = true;
		switch(step) {
		case 1: //first step
		{
			EditText title = (EditText) findViewById(R.id.EditTitle);
			title.setError(null);

			if ( title.getText().toString().length() == 0 ) {
				title.setError( "You must enter a title" );
				valid = false;
			} else {
				listingData.put("name", title.getText().toString());
			}

			// A category counts as chosen only when category_id exists, set by onCategorySelected
			// or loaded with the meta row.
			String categoryName = listingMeta.getAsString("category_id");
			if (categoryName == null) {
				ImageView iv = (ImageView) findViewById(R.id.create_select_category_warning);
				iv.setVisibility(View.VISIBLE);
				valid = false;
			}
			EditText details = (EditText) findViewById(R.id.EditDetails);
			details.setError(null);
			if ( details.getText().toString().length() == 0 ) {
				details.setError( "A description is required" );
				valid = false;
			} else {
				// Saved as HTML via Html.toHtml, so text styling in the editor is kept.
				listingData.put("details", Html.toHtml(details.getText()) );
			}
		}
		break;
		case 2: 
		{
			EditText price = (EditText) findViewById(R.id.EditPrice);
			// Price is stored as raw text with no check; is_free is stored as 1 or 0.
			listingData.put("price", price.getText().toString() );

			CheckBox free = (CheckBox) findViewById(R.id.CheckBoxFree);
			listingData.put("is_free", free.isChecked() ? 1 : 0);

			String units = listingMeta.getAsString("unit");
			if (units == null) {
				ImageView iv = (ImageView) findViewById(R.id.create_select_unit_warning);
				iv.setVisibility(View.VISIBLE);
				valid = false;
			}
		}
		break;
		case 3:
		{
			EditText phone = (EditText) findViewById(R.id.EditPhone);
			listingData.put("phone_number", phone.getText().toString() );


			EditText address = (EditText) findViewById(R.id.EditAddress);
			listingData.put("address", address.getText().toString() );

			EditText city = (EditText) findViewById(R.id.EditCity);
			String cityText = city.getText().toString();
			city.setError(null);
			if ( cityText.length() == 0 ) {
				city.setError( "You must enter your City, State" );
				valid = false;
			} else {
				// "Wichita, Kansas" splits into "Wichita" and " Kansas", whose trimmed length 6
				// passes; "Wichita, KS" fails the four-letter check, and "Wichita" alone gives one
				// part and fails the format check.
				String split[] = cityText.split(",");
				if (split.length < 2) {
					city.setError( "Please enter in the format City, State" );
					valid = false;
				} else if (split[1].trim().length() < 4 ) {
					city.setError( "Please spell out the state completely \n(e.g. Kansas)" );
					valid = false;
				} else {
					listingData.put("city", cityText);
				}
			}

			CheckBox showaddress = (CheckBox) findViewById(R.id.CheckBoxShowAddress);
			// Written to meta, not to listingData, which is where onCreate's default of 1 lives.
			listingMeta.put("show_address", showaddress.isChecked() ? 1 : 0);
			break;
		}
		}

		return valid;
	}


	public void selectPhoto() {

		Random r = new Random();
		// A picked photo is copied under a fresh temp id in onActivityResult, so this id is
		// replaced when the result carries a uri.
		photoId = r.nextInt(1000);

		AnalyticsUtils.getInstance(this).trackEvent("Create", "Choose Photo", null, 0);
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PHOTO_CAPTURE);
	}


	public void takePhoto() {

		Random r = new Random();
		photoId = r.nextInt(1000);

		File imgDirectory = getExternalCacheDir();

		// The camera is given upload<id>.jpg in the cache dir; onActivityResult uses this uri and
		// id when the result carries no content uri.
		if(!imgDirectory.exists())
			imgDirectory.mkdir();

		String imagePath = imgDirectory + File.separator + "upload" +photoId+".jpg";

		File file = new File(imagePath);
		outputFileUri = Uri.fromFile(file);

		AnalyticsUtils.getInstance(this).trackEvent("Create", "Take Photo", null, 0);
		Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
		intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri );
		startActivityForResult(intent, PHOTO_CAPTURE );
	}


	public void deletePhoto(View v) {
		// The view's tag carries the photo id as a string, matching the photo_id column.
		String photoId = (String) v.getTag();
		AnalyticsUtils.getInstance(this).trackEvent("Create", "Delete Photo", null, 0);
		deletePhoto(this, photoId);
	}

	/**
	 * Removes the photo row and the cache file upload<id>.jpg named by the same scheme as
	 * takePhoto and the result copy.
	 */
	public static void deletePhoto(Context context, String photoId) {
		String where = "photo_id=?";
		String[] whereArg = { photoId };
		context.getContentResolver().delete(ClassifiedsContract.Photos.CONTENT_URI, where, whereArg);
		String imagePath = context.getExternalCacheDir() + File.separator + "upload" +photoId+".jpg";
		File file = new File(imagePath);
		if (file.exists())
			file.delete();

	}

	public boolean hasCamera() {
		// True when the device reports at least one camera.
		return Camera.getNumberOfCameras() > 0;
	}




	/**
	 * Fresh random names are prepared for both kinds on every call, though at most one is used.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Uri fileUri = null;
		ParcelFileDescriptor mInputPFD = null;
		ParcelFileDescriptor mVideoInputPFD = null;
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		FileChannel videoInputChannel = null;
		FileChannel videoOutputChannel = null;
		FileOutputStream tempOutstream = null;
		FileOutputStream tempVideoOutstream = null;
		Random r = new Random();
		tempPhotoId = r.nextInt(1000);
		tempVideoId = r.nextInt(1000);
		File imgDirectory = getExternalCacheDir();
		String imagePath = imgDirectory + File.separator + "upload" +tempPhotoId+".jpg";
		File file = new File(imagePath);
		final Uri tempFileUri = Uri.fromFile(file);

		String videoPath = imgDirectory + File.separator + "upload" +tempVideoId+".mp4";
		File videoFile = new File(videoPath);
		final Uri tempVideoFileUri = Uri.fromFile(videoFile);

		// Results that were cancelled or have another request code skip both branches, and nothing
		// is written.
		if (requestCode == PHOTO_CAPTURE && resultCode == RESULT_OK) {
			if (data != null) {
				fileUri= data.getData();
				if (fileUri != null) {
					try {
						// The result uri is opened read-only through the content resolver, so both
						// content and file uris can be read.
						mInputPFD = getContentResolver().openFileDescriptor(fileUri, "r");
					} catch (FileNotFoundException e) {
						// Nothing to copy: no photo row is written.
						e.printStackTrace();
						return;
					}
					FileDescriptor fd = mInputPFD.getFileDescriptor();
					FileInputStream photoIn = new FileInputStream(fd);
					
					try {
						tempOutstream = new FileOutputStream(file);
					}catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					
					try {
						inputChannel = photoIn.getChannel();

						outputChannel = tempOutstream.getChannel();

						// Copies the whole source, inputChannel.size() bytes, into the new file
						// from its start.
						outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
					} catch (IOException e) {
						// A partial copy is not stored.
						e.printStackTrace();
						return;
					} finally {
						// Channels, the input stream and the descriptor are closed on both the
						// success and the failure path.
						try {
							inputChannel.close();
							outputChannel.close();
							photoIn.close();
							mInputPFD.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// From here the stored url and id name the local copy, not the picked item.
					outputFileUri = tempFileUri;
					photoId = tempPhotoId;
				}



			}

			// A row is written on every successful result, using photoId chosen when the capture
			// began, or the copy's id for a picked item.
			ContentValues newPhoto = new ContentValues();
			// is_primary starts at 0 for every new photo.
			newPhoto.put("photo_id", photoId);
			newPhoto.put("listing_id", Integer.parseInt(listingId));
			newPhoto.put("is_primary", 0);
			newPhoto.put("url", outputFileUri.toString());
			getContentResolver().insert(ClassifiedsContract.Photos.CONTENT_URI, newPhoto);
		}
		// Mirrors the photo branch: copy a returned uri to upload<tempVideoId>.mp4, otherwise use
		// the capture file and id chosen in takeVideo.
		if (requestCode == VIDEO_CAPTURE && resultCode == RESULT_OK) {
			if (data != null) 
			{
				fileUri= data.getData();

				if (fileUri != null) 
				{
					try {
						mVideoInputPFD = getContentResolver().openFileDescriptor(fileUri, "r");
					} catch (FileNotFoundException e) {
						// Nothing to copy: no video row is written.
						e.printStackTrace();
						return;
					}
					FileDescriptor videoFD = mVideoInputPFD.getFileDescriptor();
					FileInputStream videoIn = new FileInputStream(videoFD);
					try {
						tempVideoOutstream = new FileOutputStream(videoFile);
					} catch (FileNotFoundException e) {

						e.printStackTrace();
					}
					try {
						videoInputChannel = videoIn.getChannel();

						videoOutputChannel = tempVideoOutstream.getChannel();

						videoOutputChannel.transferFrom(videoInputChannel, 0, videoInputChannel.size());
					} catch (IOException e) {
						e.printStackTrace();
						return;
					} finally {
						try {
							videoInputChannel.close();
							videoOutputChannel.close();
							videoIn.close();
							mVideoInputPFD.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// As for photos, the stored url and id now name the local copy.
					outputFileUri = tempVideoFileUri;
					videoId = tempVideoId;
				}
			}
			// A local instance is built here; the field of the same name is left untouched.
			ContentValues videosData = new ContentValues();
			videosData.put("video_id", videoId);
			videosData.put("listing_id", Integer.parseInt(listingId));
			videosData.put("url", outputFileUri.toString());
			getContentResolver().insert(ClassifiedsContract.Videos.CONTENT_URI, videosData);
		}
	}
	/**
	 * Queries the media store's DATA column for the uri and returns the value from the first row
	 * of the cursor.
	 */
	public String getFilePathFromContentUri(Uri selectedVideoUri,
			ContentResolver contentResolver) {
		String filePath;
		String[] filePathColumn = {MediaStore.MediaColumns.DATA};

		Cursor cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null);

		cursor.moveToFirst();

		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		filePath = cursor.getString(columnIndex);
		cursor.close();
		return filePath;
	}
}
