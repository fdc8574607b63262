/*
 * Shows the user's watched listings with thumbnails and lets them open a listing or remove it from
 * the watchlist. onActivityCreated builds the adapter and starts the WATCHLIST loader;
 * onCreateLoader starts a SyncService fetch of the watchlist and queries listings joined with
 * watchlist rows. onLoadFinished swaps the cursor into the adapter and switches the layout from
 * its progress container to its list container. A long press opens FragmentWatchListDialog, and a
 * tap starts ActivityListings. The hosting activity must be an ActivityWatchList.
 */
package com.obvatro;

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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.ImageDownloader;
import com.dalvifen.android.R;

public class FragmentWatchList extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = FragmentWatchList.class
			.getName();

	SimpleCursorAdapter adapter;
	Cursor data;
	/**
	 * Set by onPause and onResume; onLoadFinished reads it together with the activity's sync flag.
	 */
	boolean mPaused;
	/**
	 * Shared by every row, so thumbnail downloads all go through one downloader for the fragment's
	 * lifetime.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The layout must contain progressContainer, listContainer and listingsEmpty; the private
		// setListShown and onLoadFinished look them up by id.
		return layoutInflater
				.inflate(R.layout.fragment_watchlist, container, false);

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

		String[] listingColumns = { "name",
				"price_details", "city",
				"primary_thumb",
				"is_business" };
		int[] listingIds = { R.id.listing_text, R.id.listing_price_details,
				R.id.listing_city, R.id.listing_thumb_icon,
				R.id.listing_business };

		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.item_listing, null, listingColumns, listingIds, 0);

		SimpleCursorAdapter.ViewBinder listingViewBinder = new SimpleCursorAdapter.ViewBinder() {

			// Only the columns at cursor indexes 9 and 10 get custom binding; false for the rest
			// lets SimpleCursorAdapter set them as text.
			public boolean setViewValue(View view, Cursor data, int columnIndex) {
				switch (columnIndex) {
				case 9: // is business entry
					int visibility;
					// A value of exactly 1 shows the business badge; 0 or anything else removes it
					// from the layout with GONE.
					if (data.getInt(columnIndex) == 1) {
						visibility = ImageView.VISIBLE;
					} else {
						visibility = ImageView.GONE;
					}
					ImageView imageView = (ImageView) view;
					imageView.setVisibility(visibility);
					return true;
				case 10: // thumb
					String thumbUrl = data.getString(columnIndex);
					// The text "null" stands for no thumbnail and shows the no_photo drawable; any
					// other value is fetched into the view by the downloader.
					if (thumbUrl.equals("null")) {
						((ImageView) view)
								.setImageResource(R.drawable.no_photo);
					} else {
						imageDownloader.download(thumbUrl, (ImageView) view);
					}
					return true;
				}
				return false;
			}
		};

		adapter.setViewBinder(listingViewBinder);

		setListAdapter(adapter);
		// Starts on the progress view, without animation, until the first load finishes.
		this.setListShown(false, false);

		getActivity().getSupportLoaderManager().restartLoader(
				ClassifiedsProvider.WATCHLIST, null, FragmentWatchList.this);

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Both ids come from the pressed row: watchlist_id names the server
						// resource to delete and listing_id is used for the analytics label.
						Cursor resCursor = (Cursor) adapter.getItem(position);
						Integer resourceId = resCursor.getInt(resCursor
								.getColumnIndex("watchlist_id"));
						Integer listingId = resCursor.getInt(resCursor
								.getColumnIndex("listing_id"));

						FragmentWatchListDialog dialog = FragmentWatchListDialog
								.newInstance(resourceId, listingId);
						ActivityWatchList activity = (ActivityWatchList) getActivity();

						dialog.show(activity.fm, "dialog");
						return true;
					}
				});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor data = (Cursor) adapter.getItem(position);
		// The id is passed to ActivityListings as a string extra.
		String listingId = data.getString(data
				.getColumnIndex("listing_id"));

		Intent intent = new Intent(getActivity(), ActivityListings.class);
		intent.putExtra("listing_id", listingId);
		startActivity(intent);

	}

	/**
	 * Each loader creation also starts a server fetch of the watchlist, reporting status to the
	 * activity's receiver.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ActivityWatchList context = (ActivityWatchList) getActivity();

		Intent ApiIntent = new Intent(context, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.GET);
		ApiIntent.putExtra("URL", "account/watchlist/");
		ApiIntent.putExtra("FEATURE", ClassifiedsProvider.WATCHLIST);
		ApiIntent.putExtra("com.obvatro.rest.STATUS_RECEIVER",
				context.mStatus.mReceiver);
		context.startService(ApiIntent);

		String[] projection = {
				"listings.*",
				"watchlists.watchlist_id", };
		// The selection joins the two tables on listing_id, so only listings that have a watchlist
		// row are returned, each with its watchlist_id.
		String selection = "listings.listing_id = watchlists.listing_id";

		return new CursorLoader(context, ClassifiedsContract.Watchlists.CONTENT_URI, projection, selection, null,
				null);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		ActivityWatchList activity = (ActivityWatchList) getActivity();
		
		// The result is applied unless the fragment is paused, no sync is running and the cursor
		// is closed; for example, a paused fragment with an open cursor still takes it.
		if (!mPaused || activity.mSyncing || !data.isClosed()) {

			if (data.moveToFirst()) {
				adapter.swapCursor(data);
				this.setListShown(true, false);
			} else {
				// An empty result shows the list container too, but with listingsEmpty set as the
				// empty view so the user sees the empty message instead of a blank list.
				adapter.swapCursor(data);
				this.setListShown(true, false);
				getListView().setEmptyView(
						getView().findViewById(R.id.listingsEmpty));
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * Replaces ListFragment's version because this layout has its own containers; it flips which
	 * of progressContainer and listContainer is visible.
	 */
	private void setListShown(boolean shown, boolean animate) {

		View root = this.getView();
		View mProgressContainer = root.findViewById(R.id.progressContainer);
		View mListContainer = root.findViewById(R.id.listContainer);

		if (mProgressContainer == null) {
			throw new IllegalStateException("Can't find containers");
		}

		if (shown) {
			// Every call in this file passes false, so the views switch without fading.
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils
						.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListContainer
						.startAnimation(AnimationUtils.loadAnimation(
								getActivity(), android.R.anim.fade_in));

			}
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer
						.startAnimation(AnimationUtils.loadAnimation(
								getActivity(), android.R.anim.fade_in));
				mListContainer.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));

			}
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		}
	}

}
