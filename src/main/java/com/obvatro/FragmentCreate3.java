/*
 * Step three of listing creation loads phone, address, city and a show-address checkbox from the
 * activity's listing data, then offers city suggestions while the user types. Each qualifying edit
 * of the city field starts a background request. That request's JSON results replace the contents
 * of the adapter feeding the dropdown. The text watcher and the task share that adapter, and the
 * watcher uses it to tell whether the typed text is already one of the suggestions.
 */
package com.obvatro;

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
import android.widget.CheckBox;
import android.widget.EditText;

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

public class FragmentCreate3 extends Fragment {
	public static final String TAG = FragmentCreate3.class.getName();
	/**
	 * Both fields are set in onActivityCreated. The background task reads httpClient, and
	 * onPostExecute rewrites adapter.
	 */
	HttpClient httpClient;
	ArrayAdapter<String> adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_3, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		boolean showAddress; 
		ActivityCreate activity = (ActivityCreate) getActivity();
		AnalyticsUtils.getInstance(activity).trackPageView("/create/step3");
		
		String phone = activity.listingData.getAsString("phone_number");
		// A missing value or the literal text "null" shows as an empty field rather than the word
		// null.
		if (phone == null || phone.equalsIgnoreCase("null")) phone = "";
		String address = activity.listingData.getAsString("address");
		if (address == null || address.equalsIgnoreCase("null")) address = "";
		String city = activity.listingData.getAsString("city");
		// getAsInteger returns an Integer that is unboxed here, and any non-zero value checks the
		// box.
		int show = activity.listingMeta.getAsInteger("show_address");
		showAddress = show != 0;
		
		((EditText) getView().findViewById(R.id.EditPhone)).setText(phone);
		((EditText) getView().findViewById(R.id.EditAddress)).setText(address);
		((CheckBox) getView().findViewById(R.id.CheckBoxShowAddress)).setChecked(showAddress);
		
		httpClient = SyncService.getHttpClient(activity);
		adapter = new ArrayAdapter<String>
		  (activity, R.layout.item_city_autocomplete); 
		AutoCompleteTextView cityText = (AutoCompleteTextView)getView()
		  .findViewById(R.id.EditCity); 
		cityText.setText(city);
		cityText.setAdapter(adapter); 
		cityText.addTextChangedListener(new TextWatcher() {
			//so autocomplete does not keep being called after user picks city from list
			private boolean shouldAutoComplete = true;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The flag is reset on every change and cleared only when text of at least two
				// characters equals a current suggestion, ignoring case. For example,
				// "springfield" matching the listed "Springfield" stops the next lookup.
				shouldAutoComplete = true;
				if (s.length()>=2){
					for (int i=0;i<adapter.getCount();i++){
						if (adapter.getItem(i).equalsIgnoreCase(s.toString())){
							shouldAutoComplete = false;
							return;
						}
					}
				}					
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {					
			}
			@Override
			public void afterTextChanged(Editable s) {
				// This runs after onTextChanged for the same edit, so it sees the flag that call
				// just set. Each edit that passes starts its own task.
				if (shouldAutoComplete)
					new AutoCompleteApiTask().execute(s);
			}
		});
	}
	
	private class AutoCompleteApiTask extends AsyncTask<CharSequence, Void, JSONArray>
	{
		@Override
		protected JSONArray doInBackground(CharSequence... s)
		{
			JSONArray root = null;
			try{
				// The typed text is URL-encoded as UTF-8 and sent as the query. The reply is
				// parsed as a JSON object whose RESULTS array is returned.
				String url = "http://autocomplete.wunderground.com/aq?format=JSON&c=US&query=" + URLEncoder.encode(s[0].toString(), "UTF-8") ;
				HttpUriRequest request = new HttpGet(url);
				HttpResponse response = httpClient.execute(request);
				String result = EntityUtils.toString(response.getEntity());
				JSONObject jsonObject = new JSONObject(result);  
			    root = jsonObject.getJSONArray("RESULTS"); 				

			}catch (Exception e) {
				e.printStackTrace();
			}
			return root;
		}
		
		@Override
		protected void onPostExecute(JSONArray result) {
			// Old suggestions are cleared first, so a null result, whose loop throws and is caught
			// below, leaves the list empty.
			adapter.clear();
			try {				
				for (int i=0;i<result.length();i++)
				{
					JSONObject city = (JSONObject) result.get(i);
					// Only each entry's name field becomes a suggestion.
					adapter.add(city.getString("name"));
				}				
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
