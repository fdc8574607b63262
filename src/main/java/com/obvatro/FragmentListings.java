/*
 * Lists search results for a category or a free-text query and pages in more as the user scrolls.
 * An AsyncJSONLoader fetches one page of SearchListing objects from the URL built in
 * onCreateLoader. onLoadFinished merges each page into the ordered set listings and hands the
 * whole set to the adapter. A scroll listener installed after each non-final page calls loadMore,
 * which stores the adapter count as the offset in the arguments and restarts the same loader. The
 * host must implement OnListingSelectedListener and be an ActivityListings, whose mSyncing flag
 * holds off paging.
 */
package com.obvatro;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatro.rest.AsyncJSONLoader;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.ListingsAdapter;
import com.obvatro.util.SearchListing;
import com.dalvifen.android.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashSet;
import java.util.List;

public class FragmentListings extends ListFragment implements LoaderManager.LoaderCallbacks<List<SearchListing>> {

	public static final String TAG = FragmentListings.class.getName();
	OnListingSelectedListener mListener;
	ListingsAdapter adapter;
	/**
	 * Set from onPause to onResume; while set, a loaded page is dropped without touching the list
	 * or the set.
	 */
	boolean mPaused;

    /**
     * Every listing loaded so far, in arrival order. Duplicates, as judged by SearchListing's
     * equals and hashCode, are kept only once, so overlapping pages do not repeat rows.
     */
    protected LinkedHashSet<SearchListing> listings = new LinkedHashSet<SearchListing>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

        try {
            mListener = (OnListingSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnListingSelectedListener");
        }
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    mPaused = true;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mPaused = false;
	}
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter from the list being destroyed; onActivityCreated builds a new one
        // for the next view.
        setListAdapter(null);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
	
		Bundle bundle = getArguments();
		
		TextView navigationName = (TextView) getActivity().findViewById(R.id.navigation_name);
		final String query = bundle.getString("query");
		// A search shows its query as the title; a category browse shows the name from the
		// arguments.
		if (query == null) {
			navigationName.setText(bundle.getString("name"));
		} else {
			navigationName.setText(query);
		}
		
		// The footer is added before setListAdapter, the order older ListView versions require for
		// a footer to be accepted.
		View footer = getActivity().getLayoutInflater().inflate(R.layout.footer_listings, null);
		// Not selectable: the footer has no listing behind it to open.
		getListView().addFooterView(footer, null, false);
		
		adapter = new ListingsAdapter(getActivity());

		setListAdapter(adapter);
		// The list stays hidden behind the progress view until the first page arrives.
		setListShown(false);
		
		// The loader id is category_id + 500, e.g. category 12 uses loader 512; loadMore uses the
		// same formula, so it restarts this same loader.
		getActivity().getSupportLoaderManager().restartLoader(bundle.getInt("category_id") + 500, bundle, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Read through the list's own adapter, which wraps the ListingsAdapter once a footer is
		// added, so the clicked position maps the way the list counts rows.
		SearchListing data = (SearchListing) getListView().getAdapter().getItem(position);
		String listingId = String.valueOf(data.getListingId());
		mListener.onListingSelected(listingId);
	}
	
	public void loadMore() {
		// The next page starts after the rows already shown, e.g. 40 rows shown gives offset 40.
		// The offset is written into the fragment's own arguments, so every later loader created
		// from them carries it.
		String offset = String.valueOf(adapter.getCount());
		Bundle bundle = getArguments();
		bundle.putString("offset", offset);
		getActivity().getSupportLoaderManager().restartLoader(bundle.getInt("category_id") + 500, bundle, this);
	}

	@Override
	public Loader<List<SearchListing>> onCreateLoader(int id, Bundle args) {
        String categorySlug = args.getString("slug");
        String offset = args.getString("offset");
        String query = args.getString("query");
		
        String strUrl = getString(R.string.api_base) + "search/listings/";
        
        // URL examples: slug cars with no offset gives
        // .../search/listings/?category=cars&sold=false, and a later page adds &offset=20. The
        // first request logs a page view; later ones log a Load More event carrying the offset.
        if (categorySlug != null) {
        	if (offset == null) {
        		AnalyticsUtils.getInstance(getActivity()).trackPageView("/listings/category/" + categorySlug);
        	} else {
        		AnalyticsUtils.getInstance(getActivity()).trackEvent("Listings", "Load More", "Category: " + categorySlug, Integer.parseInt(offset));
        	}
        	
        	strUrl += "?category=" + categorySlug + "&sold=false";
        }
        
        if (query != null) {
        	if (offset == null) {
        		AnalyticsUtils.getInstance(getActivity()).trackPageView("/listings/search");
        	} else {
        		AnalyticsUtils.getInstance(getActivity()).trackEvent("Listings", "Load More", "Query: " + query, Integer.parseInt(offset));
        	}
        	
        	// The query is form-encoded, e.g. red bike becomes q=red+bike; if encoding throws, no
        	// q parameter is added.
        	String encodedQuery = query;
        	try {
				encodedQuery = URLEncoder.encode(encodedQuery, "UTF-8");
				strUrl += "?q=" + encodedQuery;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }

        if (offset != null)
        	strUrl += "&offset=" + offset;

        return new AsyncJSONLoader(getActivity(), strUrl);
	}

	@Override
	public void onLoadFinished(Loader<List<SearchListing>> cursorLoader, List<SearchListing> listingsToAdapter) {
		if (!mPaused) {
			final ActivityListings activity = (ActivityListings) getActivity();
			ListView list = getListView();
			
			// A null page is treated as a failed load: the activity is closed and a toast is
			// shown.
			if (listingsToAdapter == null) {
				activity.finish();
				Toast.makeText(activity, "An error occurred, please try again later.", Toast.LENGTH_LONG).show();
			} else {
				setListShown(true);
				// A page with no listing new to the list (empty, or only ones an earlier page held),
				// while the list already shows every listing held, means the end of the results. The
				// footer is hidden and a no-op scroll listener replaces the paging one.
				if (!listings.addAll(listingsToAdapter) && adapter.getCount() == listings.size()) {
					// An empty first page also lands here, since nothing is added and both counts
					// are 0; the empty text then shows.
					adapter.setData(listings);
					if (listings.size() == 0) {
						setEmptyText("There are no matching listings");
					}
					// No new data, must have reached end of list
					list.findViewById(R.id.listings_footer_item).setVisibility(View.GONE);
					list.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						}
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}
					});
				} else {
					// New listings arrived: the adapter gets the full set again, and a fresh
					// paging listener with reset counters replaces the old one.
					adapter.setData(listings);
					list.setOnScrollListener(new AbsListView.OnScrollListener() {

						// Paging starts when no more than visibleThreshold rows lie past the
						// visible ones. loading stays true until totalItemCount grows past
						// previousTotal, i.e. until the new page lands, so one scroll position
						// cannot request the same page twice.
						private int visibleThreshold = 5;
						private int previousTotal = 0;
						private boolean loading = true;

						@Override
						public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
							if (loading) {
								if (totalItemCount > previousTotal) {
									loading = false;
									previousTotal = totalItemCount;
								}
							}
							// Example: 25 rows in all with 8 visible from row 12 gives 25 - 8 = 17
							// <= 5 + 12 = 17, so the next page is requested unless the activity is
							// syncing.
							if (!activity.mSyncing && !loading && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {
								loadMore();
								loading = true;
							}
						}

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
						}
					});
				}
			}
		}
	}


	@Override
	public void onLoaderReset(Loader<List<SearchListing>> loader) {
		adapter.clear();
	}
	
    /**
     * Implemented by the host; it receives the tapped row's listing id as a string.
     */
    public interface OnListingSelectedListener {
        public void onListingSelected(String listingId);
    }
}
