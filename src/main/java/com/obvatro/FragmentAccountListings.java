/*
 * Lists the user's own listings, current or expired or sold depending on the "type" argument, from
 * the local provider through a cursor loader. Each loader creation also starts a SyncService fetch
 * of account listings, so the list shows local rows while new data arrives. A custom ViewBinder
 * formats chosen cursor columns, and setListShown swaps a progress container for the list once
 * rows load. mPaused keeps UI changes from running while the fragment is paused, and tapping a row
 * opens a dialog for that listing.
 */
package com.obvatro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.DateHelper;
import com.dalvifen.android.R;

public class FragmentAccountListings extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = FragmentAccountListings.class.getName();

	SimpleCursorAdapter adapter;
	/**
	 * Set in onPause and cleared in onResume; read by onLoadFinished and setListShown.
	 */
	boolean mPaused;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_account_listings, container, false);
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// The arguments must carry "type"; the same bundle is handed to the loader as its args.
		final Bundle bundle = getArguments();
		TextView tv = (TextView) this.getView().findViewById(R.id.account_heading_text);
		final int type = bundle.getInt("type");
	
		// Any other type leaves the heading as the layout has it.
		if (type == ActivityMyAccount.CURRENT) {
			tv.setText("Current Listings");
		} else if (type == ActivityMyAccount.EXPIRED) {
			tv.setText("Expired or Sold Listings");
		}
		// Indexed by the cursor's queue_status value.
		final String[] status = getResources().getStringArray(R.array.listing_queue_status);
		// Paired by position with the view ids in to.
		String[] from = new String[] { "name",
				"date_expire", "hits",
				"queue_status", "price_details" };

		int[] to = new int[] { R.id.account_listing_name, R.id.account_renew_in,
				R.id.account_views, R.id.account_queue_status, R.id.account_price_details };

		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.item_account_listing, null, from, to, 0);

		SimpleCursorAdapter.ViewBinder listingViewBinder = new SimpleCursorAdapter.ViewBinder() {
			// i is the cursor column index, so these cases depend on the column order of the
			// account-listings query, which uses a null projection.
			public boolean setViewValue(View view, Cursor cursor, int i) {
				boolean retVal = false;
				switch (i) {
					case 14:
						((TextView) view).setText("Renew "
								+ DateHelper.getRenewIn(cursor.getString(i)));
						retVal = true;
						break;
					case 16:
						((TextView) view).setText(status[cursor.getInt(i)]);
						retVal = true;
						break;
					case 17:
						((TextView) view).setText(cursor.getString(i) + " views");
						retVal = true;
						break;
					case 6:
					    long listingExpires = DateHelper.millisFromString(cursor.getString(cursor.getColumnIndex("date_expire")));
					    long now = System.currentTimeMillis();
					    // An expiry time equal to now already counts as expired.
					    boolean isExpired = listingExpires <= now;
					    
					    if(isExpired){
					    	((TextView) view).setText("Expired");
					    } else {
					    	((TextView) view).setText(cursor.getString(i));
					    }
					    
					    retVal = true;
			        	break;
					default:
						// allow remaining columns to use default binding
						retVal = false;
				}
				return retVal;
			}
		};

		adapter.setViewBinder(listingViewBinder);
		setListAdapter(adapter);
		// Shows the progress container without animation until the first load finishes.
		setListShown(false, false);

		// restartLoader drops any existing loader with this id, so onCreateLoader, and with it a
		// new sync, runs each time this method runs.
		getActivity().getSupportLoaderManager().restartLoader(
				ClassifiedsProvider.ACCOUNT_LISTINGS, bundle, this);

	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to the tapped row.
		Cursor data = (Cursor) adapter.getItem(position);
		String listingId = data.getString(data.getColumnIndex("listing_id"));
		
		FragmentAccountListingsDialog dialog = FragmentAccountListingsDialog.newInstance(listingId);

		ActivityMyAccount activity = (ActivityMyAccount)getActivity();
		
		dialog.show(activity.fm, "dialog");
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Context context = getActivity();
		
		int type = args.getInt("type");
		
		Intent ApiIntent = new Intent(context, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.GET);
		ApiIntent.putExtra("URL", "account/listings/");
		ApiIntent.putExtra("FEATURE", ClassifiedsProvider.ACCOUNT_LISTINGS);
		// Every loader creation starts a sync of account listings with FEATURE ACCOUNT_LISTINGS; the cursor

		// refreshes from local data meanwhile.
		context.startService(ApiIntent);

		// Compared against SQLite datetime(). Current means not yet expired and not sold; expired
		// means past expiry or sold, so an unexpired sold listing falls under expired. A
		// date_expire exactly equal to now matches neither.
		String selection = null;
		String[] selectionArgs = null;
		if (type == ActivityMyAccount.CURRENT) {
			selection = "date_expire > datetime() AND is_sold = 0";			
		} else if (type == ActivityMyAccount.EXPIRED) {
			selection = "date_expire < datetime() OR is_sold = 1";
		}

		// Rows are grouped by queue status, soonest expiry first within each group.
		return new CursorLoader(context, ClassifiedsContract.Listings.ACCOUNT_URI, null, selection,
				selectionArgs, "queue_status ASC, date_expire ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Skipped only when the fragment is paused and the cursor is already closed.
		if (!mPaused || !data.isClosed()) {
			if (data.moveToFirst()) {
				adapter.swapCursor(data);
				setListShown(true, true);
			} else {
				adapter.swapCursor(data);
				setListShown(true, true);
				// An empty result still swaps and shows the list, but points it at the
				// listingsEmpty view.
				getListView().setEmptyView(getView().findViewById(R.id.listingsEmpty));
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the cursor the loader is resetting.
		adapter.swapCursor(null);
	}

	/**
	 * Private helper that toggles between the progress and list containers, fading them when
	 * animate is set; it does nothing while paused.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (!mPaused) {
			View mProgressContainer;
			View mListContainer;
			View root = getView();

			mProgressContainer = root.findViewById(R.id.progressContainer);
			mListContainer = root.findViewById(R.id.listContainer);

			// Only the progress container is checked; mListContainer is used without a check.
			if (mProgressContainer == null) {
				throw new IllegalStateException("Can't find containers");
			}

			if (shown) {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
					mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				}

				mProgressContainer.setVisibility(View.GONE);
				mListContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
					mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				}

				mProgressContainer.setVisibility(View.VISIBLE);
				mListContainer.setVisibility(View.GONE);
			}
		}
	}

}
