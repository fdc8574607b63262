/*
 * Shows one classified listing whose id comes from the fragment arguments. It asks SyncService to
 * fetch the listing, its videos and the user's watchlist entry, then renders whatever the content
 * provider holds for that listing. A CursorLoader on the listing URI fills the detail views in
 * onLoadFinished. Two directly observed cursors keep the watch icon and the video button in step
 * with provider changes. The host activity must implement OnVideoClickListener. mPaused, set in
 * onPause and cleared in onResume, stops the loader and the video observer from touching views
 * while the fragment is not resumed.
 */
package com.obvatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.DateHelper;
import com.obvatro.util.ImageDownloader;
import com.dalvifen.android.R;

public class FragmentListingDetail extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

	public static final String TAG = FragmentListingDetail.class.getName();
	/**
	 * Host activity, cast in onAttach; it receives the video id when the video button is tapped.
	 */
	OnVideoClickListener mListener;
	/**
	 * Footer watch button; its icon is set only by the watchlist observer in onActivityCreated.
	 */
	ImageButton watchImage;
	/**
	 * Videos rows for this listing, queried in onActivityCreated and closed in onDestroyView; both
	 * the click handler and the video observer read it.
	 */
	Cursor videoCursor;
	String vidListingId;
	
    private final ImageDownloader imageDownloader = new ImageDownloader();
    
    /**
     * True between onPause and onResume; while set, onLoadFinished and the video observer leave
     * the views alone.
     */
    boolean mPaused;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        try {
            mListener = (OnVideoClickListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the host, so a host without the interface fails as
            // soon as it attaches.
            throw new ClassCastException(activity.toString() + " must implement OnVideoClickListener");
        }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listing_detail, container, false);
		ImageButton videoButton = (ImageButton) view.findViewById(R.id.listing_detail_video);
		videoButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// videoCursor is assigned in onActivityCreated and requeried by the video observer,
				// so a tap always reads the newest rows. An empty result does nothing.
				if (videoCursor.moveToFirst()) {
					// Only the first row's video_id is passed on, even when the listing has
					// several videos.
					String videoId = videoCursor.getString(videoCursor.getColumnIndex("video_id"));
	                mListener.onVideoClick(videoId);
				}
			}
		});		
		return view;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    mPaused = true;
	    // Hide the progress indicator even if loading has not finished
	    getActivity().findViewById(R.id.progressContainer).setVisibility(View.GONE);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mPaused = false;
	    // Hands back a result that arrived while paused, so the details show.
	    getActivity().getSupportLoaderManager().initLoader(ClassifiedsProvider.LISTINGS, getArguments(), this);
	}

	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // onActivityCreated queries it again with the next view.
	    videoCursor.close();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, but onAttach and onActivityCreated
        // still run again for each new activity and view, so all the setup below repeats.
        setRetainInstance(true);
		
        final Activity activity = getActivity();
		final Bundle bundle = getArguments();
		
        // Starts with the progress indicator visible and the content hidden; onLoadFinished
        // reverses this once a listing row arrives. It needs getView(), which is set by the time
        // onActivityCreated runs.
        setDetailsShown(false);
        
		watchImage = (ImageButton) getView().findViewById(R.id.detail_footer_watch);
		
		// The arguments must carry listing_id; it keys the watchlist and video queries, the sync
		// requests and the loader.
		final String listingId = bundle.getString("listing_id");
		vidListingId = listingId;
		
		String[] selectionArgsWatch = new String[] { listingId };
		// managedQuery hands this cursor's lifecycle to the activity, which deactivates and
		// requeries it as the activity stops and restarts.
		final Cursor watchListCursor = activity.managedQuery(ClassifiedsContract.Watchlists.CONTENT_URI,
				null, "listing_id=?",
				selectionArgsWatch, null);
		// The Handler binds to the thread running onActivityCreated, the main thread, so onChange
		// runs where views may be changed.
		watchListCursor.registerContentObserver(new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				// Returning true lets notifications flagged as self changes reach onChange as
				// well.
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				watchListCursor.requery();
				// The icon follows the row count, e.g. a count of 0 gives the plain icon and a
				// count of 1 the highlighted one; before the first change notification the
				// layout's icon stays.
				if (watchListCursor.getCount() == 0) {
					watchImage.setImageResource(R.drawable.ic_footer_watch);
				} else {
					watchImage.setImageResource(R.drawable.ic_footer_watch_on);
				}
			}
		});
		
		String[] selectionArgsVids = new String[]{listingId};
		// This cursor is not managed by the activity: it is requeried on each change below and
		// closed with the view.
		videoCursor = getActivity().getContentResolver().query(ClassifiedsContract.Videos.CONTENT_URI, null, "listing_id=?", selectionArgsVids, null);
		videoCursor.registerContentObserver(new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}
			
			@Override
			public void onChange(boolean selfChange) {
				// While paused the change is dropped and the cursor is not requeried, so the
				// button keeps its old state until a later change arrives after onResume.
				if (!mPaused) {
					videoCursor.requery();
					ImageButton videoImage = (ImageButton) getView().findViewById(R.id.listing_detail_video);
					if (videoCursor.moveToFirst()) {
						videoImage.setImageResource(R.drawable.play_icon);
						videoImage.setVisibility(View.VISIBLE);
					} else {
						// With no video row the button is hidden until a change brings one.
						videoImage.setVisibility(View.GONE);
					}
				}
			}
		});
		
        // Asks SyncService for this listing's watchlist entry, tagged with the WATCHLIST feature
        // code; e.g. listing 42 gives the relative URL account/watchlist/?listing=42.
        Intent ApiIntent = new Intent(activity, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.GET);
        ApiIntent.putExtra("URL", "account/watchlist/?listing=" + listingId);
        ApiIntent.putExtra("FEATURE", ClassifiedsProvider.WATCHLIST);

        activity.startService(ApiIntent);
		
		// restartLoader always runs onCreateLoader afresh, which starts its syncs again; the later
		// initLoader in onResume reuses this loader instead of creating one.
		getActivity().getSupportLoaderManager().restartLoader(ClassifiedsProvider.LISTINGS, bundle, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Context context = getActivity();
		// Both loader calls pass the fragment arguments, so this is the same listing_id used in
		// onActivityCreated.
		final String listingId = args.getString("listing_id");
		Uri baseUri = ClassifiedsContract.Listings.buildListingUri(listingId);
		
		// Logged each time a loader is created, e.g. /listings/view/42.
		AnalyticsUtils.getInstance(context).trackPageView("/listings/view/" + listingId);
		
        // Two separate service starts, each with its own feature code: the listing itself
        // (listings/set/42/) and then its videos (videos/?listing=42).
        Intent ApiIntent = new Intent(context, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.GET);
        ApiIntent.putExtra("URL", "listings/set/" + listingId + "/");
        ApiIntent.putExtra("FEATURE", ClassifiedsProvider.LISTINGS_ID);
        
        context.startService(ApiIntent);
        
        Intent VideoIntent = new Intent(context, SyncService.class);
        VideoIntent.putExtra("METHOD", SyncService.GET);
        VideoIntent.putExtra("URL", "videos/?listing=" + listingId);
        VideoIntent.putExtra("FEATURE", ClassifiedsProvider.VIDEOS);
        
        context.startService(VideoIntent);
		
        // No projection, selection or sort order: every column of the single-listing URI is
        // returned, and onLoadFinished reads them by name.
        return new CursorLoader(context, baseUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// Only the first row is used; an empty cursor or a paused fragment leaves the progress
		// indicator showing.
		if (cursor.moveToFirst() && !mPaused) {
			String name = cursor.getString(cursor.getColumnIndex("name"));
			String primary_thumb = cursor.getString(cursor.getColumnIndex("primary_thumb"));
			String details = cursor.getString(cursor.getColumnIndex("details"));
			String price = cursor.getString(cursor.getColumnIndex("price_details"));
			String optional_text = cursor.getString(cursor.getColumnIndex("optional_text"));
			String city = cursor.getString(cursor.getColumnIndex("city"));
			String posted = cursor.getString(cursor.getColumnIndex("date_posted"));
			String expires = cursor.getString(cursor.getColumnIndex("date_expire"));
			String user_joined = cursor.getString(cursor.getColumnIndex("user_date_joined"));
			// Any is_business value other than 1 counts as a private seller.
			boolean is_business = cursor.getInt(cursor.getColumnIndex("is_business")) == 1;
			String user = cursor.getString(cursor.getColumnIndex("username"));
			String phone_number = cursor.getString(cursor.getColumnIndex("phone_number"));
			String payment_method = cursor.getString(cursor.getColumnIndex("payment_method"));
			
			View view = getView();
			((TextView) view.findViewById(R.id.listing_detail_name)).setText(name);

			// A missing thumbnail is stored as the text "null"; then the placeholder is shown and
			// the image stops responding to clicks.
			if (primary_thumb.equals("null")) {
				((ImageView) view.findViewById(R.id.listing_detail_primary_thumb)).setImageResource(R.drawable.no_photo);
				view.findViewById(R.id.listing_detail_primary_thumb).setClickable(false);
			} else {
				imageDownloader.download(primary_thumb, (ImageView) view.findViewById(R.id.listing_detail_primary_thumb));
			}
			
			// The phone label and number are made visible only for a real number; otherwise they
			// keep whatever visibility the layout gives them.
			if (!phone_number.equals("null") && !phone_number.equals("")) {
				view.findViewById(R.id.phone_number_txt).setVisibility(View.VISIBLE);	
				view.findViewById(R.id.listing_detail_phone_number).setVisibility(View.VISIBLE);	

				((TextView)view.findViewById(R.id.listing_detail_phone_number)).setText(phone_number);			
			}

			
			WebView wv = (WebView) view.findViewById(R.id.listing_detail_details);
			wv.setBackgroundColor(Color.TRANSPARENT);
			// The details hold HTML and are rendered with a null base URL and an empty history URL
			// over the transparent background set above.
			wv.loadDataWithBaseURL(null, details, "text/html", "utf-8", "");
			((TextView) view.findViewById(R.id.listing_detail_price_details)).setText(price);
			((TextView) view.findViewById(R.id.listing_detail_city)).setText(city);
			
			// Like the thumbnail, an absent optional text arrives as the text "null" and is shown
			// as N/A.
			if (optional_text.equals("null"))
				optional_text = "N/A";
			
			((TextView) view.findViewById(R.id.listing_detail_optional_text)).setText(optional_text);
			((TextView) view.findViewById(R.id.listing_detail_posted)).setText(DateHelper.formatFromString(posted));
			((TextView) view.findViewById(R.id.listing_detail_expires)).setText(DateHelper.formatFromString(expires));
			((TextView) view.findViewById(R.id.listing_detail_user_date_joined)).setText(DateHelper.formatFromStringNoTime(user_joined));
			
			// Business sellers get the business view shown and the name label changed; for other
			// sellers both keep their layout state.
			if (is_business) {
				view.findViewById(R.id.listing_detail_business).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.display_name_txt)).setText("Business Name  ");
			}

			((TextView) view.findViewById(R.id.listing_detail_username)).setText(user);
			
        	// Unlike the fields above, payment_method is checked for Java null and the empty
        	// string, not for the text "null".
        	if (payment_method == null || payment_method.equals(""))
        		payment_method = "N/A";
        	
        	((TextView) view.findViewById(R.id.listing_detail_payment_method)).setText(payment_method);

			
			// Fades the progress indicator out and the content in.
			setDetailsShown(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
	}
	
    /**
     * Swaps the activity's progress container and this fragment's main_content using fade
     * animations. The progress view is looked up in the activity layout, so the activity must
     * provide it or an IllegalStateException is thrown.
     */
    private void setDetailsShown(boolean shown) {
		View mProgressContainer = getActivity().findViewById(R.id.progressContainer);
		View mDetailsContainer = getView().findViewById(R.id.main_content);
        
		if (mProgressContainer == null) {
            throw new IllegalStateException("Can't find containers");
        }
        
        if (shown) {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mDetailsContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.GONE);
			mDetailsContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mDetailsContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.VISIBLE);
            mDetailsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Implemented by the host activity; onVideoClick receives the video_id of the first videos row
     * for the listing.
     */
    public interface OnVideoClickListener {
        public void onVideoClick(String videoId);
    }
}
