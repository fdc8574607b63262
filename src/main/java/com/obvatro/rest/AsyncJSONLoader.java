package com.obvatro.rest;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.obvatro.util.SearchListing;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of search listings from the URL given at construction and keeps the last
 * delivered list so it can be handed out again on restart.
 */
public class AsyncJSONLoader extends AsyncTaskLoader<List<SearchListing>> {
	private static final String TAG = "Classifieds";
	private final Context context;
	private final String urlStr;
	private final HttpClient httpClient;
	private List<SearchListing> result = null;

	public AsyncJSONLoader(Context context, String urlStr) {
		super(context);
		this.context = context;
		this.urlStr = urlStr;
		this.httpClient = SyncService.getHttpClient(context);
		
	}

	@Override
    public List<SearchListing> loadInBackground() {
		// Created before the request; a failed or partly parsed response returns null instead,
		// which the caller takes for a load error.
		List<SearchListing> data = new ArrayList<SearchListing>();
		// A fresh consumer per load picks up whatever token is stored at the moment this runs.
		final OAuthConsumer mConsumer = Oauth.getConsumer(context);
		
		HttpUriRequest request = new HttpGet(urlStr);
		// Any failure (signing, network, JSON or id parsing) is printed, and no listings are
		// returned.
		try {
			// The request must be signed before it is executed; signing afterwards would not
			// affect what was sent.
			mConsumer.sign(request);
			final HttpResponse response = httpClient.execute(request);
			String responseString = EntityUtils.toString(response.getEntity());
			
			JSONArray objects = new JSONObject(responseString).getJSONArray("objects");
			
			for(int i = 0; i < objects.length(); i++) {
				SearchListing tempListing = new SearchListing();
				
				JSONObject object = objects.getJSONObject(i);
			
				
				// The listing id is the sixth segment of the resource URI
				int listingId = Integer.parseInt(object.getString("resource_uri").split("/")[5]);
				tempListing.setListingId(listingId);
				tempListing.setName(object.getString("name"));
				tempListing.setPriceDetails(object.getString("price_details"));
				tempListing.setCity(object.getString("city"));
				tempListing.setPrimaryThumb(object.getString("primary_thumb"));
				tempListing.setIsBusiness(object.getBoolean("is_business"));
				
				data.add(tempListing);
				
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			data = null;
		}
		 
		return data;
	}

	/**
	 * Called when there is new data to deliver to the client. The super class will take care of delivering it; the implementation here just adds a little more
	 * logic.
	 */
	@Override
	public void deliverResult(List<SearchListing> data) {
		// A result that arrives after reset is dropped and the cached list cleared, so a reset
		// loader never delivers.
		if (isReset()) {
			// An async query came in while the loader is reset. We don't need the result.
			if (result != null) {
				result = null;
			}
		} else {
			// Cached even while stopped, so onStartLoading can deliver it later without reloading.
			result = data;
			if (isStarted()) {
				// If the Loader is in a started state, have the superclass deliver the results to the client.
				super.deliverResult(data);
			}
		}
	}
	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// Cached data is shown at once, before any reload triggered below.
		if (result != null) {
			// If we currently have a result available, deliver it immediately.
			deliverResult(result);
		}
		// A reload runs only when content changed or nothing is cached yet.
		if (takeContentChanged() || result == null) {
			// If the data has changed since the last time it was loaded or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		
		// Attempt to cancel the current load task if possible.
		super.onStopLoading();
		// Cancels the running task; a result it still delivers goes through deliverResult.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Stopping after reset also cancels any load still in flight.
		super.onReset();
		// Ensure the loader is stopped.
		onStopLoading();
	}

	public String getUrlStr() {
		return urlStr;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("urlStr=");
		writer.println(urlStr);
		writer.print(prefix);
		writer.print("result=");
		writer.println(result);
	}
}
