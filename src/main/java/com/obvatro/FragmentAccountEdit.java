/*
 * Fills the account edit form from the stored current user and gives the city field live
 * suggestions. On creation the current-user row is copied into the host ActivityMyAccount's
 * userData and its fields are written into the EditTexts. A TextWatcher on the city field decides
 * on each edit whether to fetch suggestions; if so, an AsyncTask queries a web autocomplete
 * service off the UI thread and then refills the shared ArrayAdapter that backs the dropdown.
 */
package com.obvatro;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentAccountEdit extends  Fragment {
	public static final String TAG = FragmentAccountEdit.class.getName();
	
	/**
	 * Shared: the watcher reads it to spot an exact match, and each task clears and refills it.
	 */
	ArrayAdapter<String> adapter;
	HttpClient httpClient;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
		return inflater.inflate(R.layout.fragment_account_edit, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		
		// The host must be ActivityMyAccount; userData is that activity's field, so the form reads
		// the activity's copy.
		ActivityMyAccount activity = (ActivityMyAccount) getActivity();
		AnalyticsUtils.getInstance(activity).trackPageView("/account/edit");
		
		Cursor user = activity.getContentResolver().query(
		    	ClassifiedsContract.CurrentUser.CONTENT_URI, null, null,
                null, null);
		
		// With no user row, userData is left as it was and the reads below see its earlier values
		// or null.
		if (user.moveToFirst()) {
			DatabaseUtils.cursorRowToContentValues(user, activity.userData);
		}
		user.close();
		String firstName = activity.userData.getAsString("first_name");
		String lastName = activity.userData.getAsString("last_name");
		String email = activity.userData.getAsString("email");
	    String displayName = activity.userData.getAsString("display_name");
	    String address = activity.userData.getAsString("address");
	    String city = activity.userData.getAsString("city");
	    String phone = activity.userData.getAsString("phone_number");
	    
	    ((EditText)getView().findViewById(R.id.AccountFirstName)).setText(firstName);
	    ((EditText)getView().findViewById(R.id.AccountLastName)).setText(lastName);
	    ((EditText)getView().findViewById(R.id.AccountEmail)).setText(email);
	    ((EditText)getView().findViewById(R.id.AccountDisplayName)).setText(displayName);
	    ((EditText)getView().findViewById(R.id.AccountAddress)).setText(address);
	    ((EditText)getView().findViewById(R.id.AccountPhoneNumber)).setText(phone);

		// Kept in a field so every AutoCompleteApiTask reuses the client from SyncService.
		httpClient = SyncService.getHttpClient(activity);
		adapter = new ArrayAdapter<String>(activity, R.layout.item_city_autocomplete);
        
	    AutoCompleteTextView cityField = (AutoCompleteTextView)getView().findViewById(R.id.AccountCity);
 	    // Set before the listener is attached, so filling in the saved city does not start a
 	    // request.
 	    cityField.setText(city);
 	    cityField.setAdapter(adapter);
 	    cityField.addTextChangedListener(new TextWatcher() {
 	        private boolean shouldAutoComplete = true;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				
				// Reset on every edit. Text shorter than 2 characters returns with the flag still
				// true, so a request is made (typing "B" fetches for "B"). Text that equals a
				// current suggestion, ignoring case, sets it false, so picking "Boston" from the
				// list does not fetch again.
				shouldAutoComplete = true;
				if(s.length() >= 2){
				
					for(int i=0; i< adapter.getCount(); i++){
						if(adapter.getItem(i).equalsIgnoreCase(s.toString())){
							shouldAutoComplete = false;
							return;
						}
					}
				
				} else {
					return;
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			    if(shouldAutoComplete){
			    	// One new task per qualifying edit.
			    	new AutoCompleteApiTask().execute(s);  
			    }
			}
		});
	
	}
	
	private class AutoCompleteApiTask extends AsyncTask<CharSequence, Void, JSONArray> {

		@Override
		protected JSONArray doInBackground(CharSequence... s) {
			
			JSONArray data = null;
			
			try {
		    	// The typed text is URL-encoded as UTF-8 and the country is fixed to US.
		    	String apiUrl = "http://autocomplete.wunderground.com/aq?format=JSON&c=US&query=" + URLEncoder.encode(s[0].toString(), "UTF-8");
		    	
    			HttpUriRequest request = new HttpGet(apiUrl);
            	HttpResponse response = httpClient.execute(request);
            	String responseString = EntityUtils.toString(response.getEntity());
            	JSONObject apiResults = new JSONObject(responseString);
    			
    			// Any failure (network, bad JSON, missing key) leaves data null.
    			data = apiResults.getJSONArray("RESULTS");

		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
			
			return data;
			
		}

		protected void onPostExecute(JSONArray data) {
			
			// Cleared first; with null data, data.length() throws and is caught, so a failed
			// request leaves the dropdown empty.
			adapter.clear();
			
			try{
			    for(int i=0; i< data.length(); i++){
					JSONObject city = (JSONObject) data.get(i);
					// Only each result's "name" is shown.
					adapter.add(city.getString("name"));
				}
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
			
		}
		
	}

}
