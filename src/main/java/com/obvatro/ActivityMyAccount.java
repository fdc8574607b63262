/*
 * Account screen that opens on an overview fragment with an ad banner, and lets the user swap in a
 * list of current or expired listings or a profile editor. Each swap replaces the content of
 * home_root and is pushed on the back stack, so Back returns to the previous screen. Saving the
 * profile reads seven text fields and writes them to the local current user row. It then sends the
 * same values to the server as a PUT and pops back to the screen shown before the editor.
 */
package com.obvatro;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ActivityMyAccount extends FragmentActivity{
	/**
	 * Values passed as the "type" argument to FragmentAccountListings to pick current or expired
	 * listings.
	 */
	public static final int CURRENT = 1;
	public static final int EXPIRED = 2;
	FragmentManager fm;
	/**
	 * Banner created in onCreate and released in onDestroy.
	 */
	private MoPubView mAdView;

    // Profile fields written to the current user record
    ContentValues userData = new ContentValues();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

		mAdView = (MoPubView) findViewById(R.id.adview);
		mAdView.setAdUnitId(getResources().getString(R.string.ads_myaccount));
		mAdView.loadAd();

        fm = getSupportFragmentManager();

        FragmentTransaction xact = fm.beginTransaction();

		FragmentAccountOverview fragmentAccountOverview = (FragmentAccountOverview) fm.findFragmentByTag(FragmentAccountOverview.TAG);
		// Added only on first creation; after recreation the restored overview fragment is kept.
		if (fragmentAccountOverview == null) {
			fragmentAccountOverview = new FragmentAccountOverview();
			xact.add(R.id.home_root, fragmentAccountOverview, FragmentAccountOverview.TAG);
		}
		
		xact.commit();

    }
    
	/**
	 * Destroys the ad view so it stops loading and frees its resources along with the activity.
	 */
	public void onDestroy(){
		super.onDestroy();
		if (mAdView != null){
			mAdView.destroy();
		}
	}    
    
    public void onHomeButtonClick(View v){
    	AnalyticsUtils.getInstance(this).trackEvent("My Account", "Goto Dashboard", null, 0);
		Intent intent = new Intent(this, ActivityDashBoard.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }
	

    public void showCurrentListings(View v) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("type", CURRENT);
    	changeFragment(bundle);
    }

    public void showExpiredListings(View v) {
    	Bundle bundle = new Bundle();
    	bundle.putInt("type", EXPIRED);
    	changeFragment(bundle);
    }
    
    /**
     * Every call creates a new listings fragment that replaces whatever fills home_root, and
     * records the change on the back stack so Back restores the earlier fragment.
     */
    private void changeFragment(Bundle bundle) {
    	FragmentTransaction transaction = fm.beginTransaction();
    	FragmentAccountListings fragment = new FragmentAccountListings();
    	fragment.setArguments(bundle);
    	transaction.replace(R.id.home_root, fragment, FragmentAccountListings.TAG);
    	transaction.addToBackStack(null);
    	transaction.commit();    	
    }

    public void editPersonalInformation(View v) {

    	FragmentTransaction transaction = fm.beginTransaction();
		FragmentAccountEdit fragment = new FragmentAccountEdit();
    	transaction.replace(R.id.home_root, fragment, FragmentAccountEdit.TAG);
    	transaction.addToBackStack(null);
		transaction.commit();    	
    }
    
    /**
     * Values are read from the EditText views currently in the layout. They go into the local
     * current user row first, and the server request follows.
     */
    public void savePersonalInformation(View v) {
		EditText accountFirstName = (EditText) findViewById(R.id.AccountFirstName);
		userData.put("first_name", accountFirstName.getText().toString());

		EditText accountLastName = (EditText) findViewById(R.id.AccountLastName);
		userData.put("last_name", accountLastName.getText().toString());

		EditText accountEmail = (EditText) findViewById(R.id.AccountEmail);
		userData.put("email", accountEmail.getText().toString());

		EditText accountDisplayName = (EditText) findViewById(R.id.AccountDisplayName);
		userData.put("display_name", accountDisplayName.getText().toString());

		EditText accountAddress = (EditText) findViewById(R.id.AccountAddress);
		userData.put("address", accountAddress.getText().toString());

		EditText accountCity = (EditText) findViewById(R.id.AccountCity);
		userData.put("city", accountCity.getText().toString());

		EditText accountPhone = (EditText) findViewById(R.id.AccountPhoneNumber);
		userData.put("phone_number", accountPhone.getText().toString());
		
		Uri currentUserUri = ClassifiedsContract.CurrentUser.CONTENT_URI;
		// With no selection, the update applies to the whole current user URI.
		getContentResolver().update(currentUserUri, userData, null, null);
			
		// Let server know we updated the profile
    	JSONObject payload = new JSONObject();
    	JSONObject profile = new JSONObject();
    	
		try {
			payload.put("first_name", accountFirstName.getText().toString());
			payload.put("last_name", accountLastName.getText().toString());
			payload.put("email", accountEmail.getText().toString());

			profile.put("display_name", accountDisplayName.getText().toString());
			profile.put("address", accountAddress.getText().toString());
			profile.put("city", accountCity.getText().toString());
			profile.put("phone_number", accountPhone.getText().toString());
			
			payload.put("profile", profile);

		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		Intent ApiIntent = new Intent(this, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.PUT);
		ApiIntent.putExtra("URL", "account/user/");
		ApiIntent.putExtra("PAYLOAD", payload.toString());
		// No status receiver is passed, so the result of the PUT is not reported back here.
		startService(ApiIntent);

		// Pops the editor off the back stack, returning to the screen that opened it.
		fm.popBackStack();
		Toast.makeText(this, "Your personal info has been updated", Toast.LENGTH_LONG).show();
    }
}
