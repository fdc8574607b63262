package com.obvatro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.ImageDownloader;
import com.dalvifen.android.R;

/**
 * Step four, a grid of this listing's non-deleted photos backed by a loader, plus a cell that adds
 * a photo.
 */
public class FragmentCreate4 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = FragmentCreate4.class.getName();

	private final ImageDownloader imageDownloader = new ImageDownloader();
	SimpleCursorAdapter adapter;
	ActivityCreate activity;

	/**
	 * An item id of 0 means the add cell, past the cursor's rows, and opens the ADD chooser.
	 * Otherwise the row's photo_id is passed for a DELETE confirmation.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> gridView, View v, int position, long id) {
			ActivityCreate activity = (ActivityCreate) getActivity();
			FragmentCreate4Dialog newFragment = new FragmentCreate4Dialog();
			Bundle args = new Bundle();
			// CursorAdapter.getItemId returns 0 for a position past the cursor's rows, which is
			// the add cell, so a photo row's _id must never be 0.
			if (id==0){
				args.putInt("type", FragmentCreate4Dialog.ADD);
			}
			else{
				// getItem moves the adapter's cursor to this row before its photo_id is read.
				Cursor cursor = (Cursor) adapter.getItem(position);
				args.putInt("type", FragmentCreate4Dialog.DELETE);
				args.putString("photo_id", cursor.getString(cursor.getColumnIndex("photo_id")));
			}

			newFragment.setArguments(args);
			newFragment.show(activity.fragMan, "dialog");
		}
	};

	/**
	 * The loader's photos followed by one add cell; getCount and getView make room for that extra
	 * position.
	 */
	public class ListingPhotoAdapter extends SimpleCursorAdapter {

		public ListingPhotoAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}

		@Override
		public int getCount() {
			// One cell per photo, and the add cell last.
			return (mCursor == null) ? 1 : mCursor.getCount() + 1;
		}

		/**
		 * Replaces CursorAdapter.getView, which throws when the cursor cannot move to the
		 * position, as it cannot for the add cell.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			// The add cell's position is past the cursor's rows, so it binds with a null cursor.
			if (mCursor!=null&&!mCursor.moveToPosition(position))
				cursor = null;

			View view;
			if (convertView == null) {
				// ResourceCursorAdapter.newView only inflates item_create_photo, so the cursor
				// passed in is not read.
				view = newView(mContext, mCursor, parent);
			} else {
				view = convertView;
			}
			bindView(view, mContext, cursor);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ImageView photoPreview = (ImageView)view.findViewById(R.id.photoPreview);
			ImageView photoRemove = (ImageView)view.findViewById(R.id.photoRemove);
			// Both branches set the image and the remove button's visibility, because a recycled
			// view can move between a photo cell and the add cell.
			if (cursor == null){
				photoPreview.setImageResource(R.drawable.upload_icon);
				photoRemove.setVisibility(View.GONE);
			}else{
				String photoURL = cursor.getString(cursor.getColumnIndex("url"));

				// http URLs come from the server; anything else names a local file.
				if (Uri.parse(photoURL).getScheme().equalsIgnoreCase("http")){
					imageDownloader.download(photoURL, photoPreview);
				}else{
					// Decoded at a quarter size, enough for a grid cell.
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Each side is divided by 4: a 2048x1536 photo decodes to 512x384, a sixteenth
					// of the pixels.
					options.inSampleSize = 4;
					photoPreview.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(photoURL).getPath(), options));
				}
				// ActivityCreate.deletePhoto(View) reads the photo id from the tag.
				photoRemove.setTag(cursor.getString(cursor.getColumnIndex("photo_id")));
				photoRemove.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_4, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is kept across configuration changes, but onActivityCreated still runs for
		// each new activity and builds a new adapter.
		setRetainInstance(true);
		activity = (ActivityCreate) getActivity();
		AnalyticsUtils.getInstance(activity).trackPageView("/create/step4");

		GridView photoview = (GridView) getView().findViewById(R.id.photo_gridview);
		// Flags 0 means no automatic requery, because the cursor comes from the loader via
		// swapCursor.
		adapter = new ListingPhotoAdapter(
				activity,
				R.layout.item_create_photo,
				null,
				new String[] { "url" },
				new int[] { R.id.photoPreview },
				0);
		photoview.setAdapter(adapter);
		photoview.setOnItemClickListener(itemClickListener);
		// Loader id PHOTOS on the activity's manager. Its cursor arrives in onLoadFinished.
		activity.getSupportLoaderManager().initLoader(ClassifiedsProvider.PHOTOS, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final ActivityCreate activity = (ActivityCreate) getActivity();
		final String sel = "listing_id=? AND deleted=?";
		// Only rows for this listing with deleted=0, so a photo soft-deleted by the dialog drops
		// out on reload.
		final String[] selArgs = new String[] { activity.listingId, "0" };
		// A null projection returns every column; the adapter needs _id, url and photo_id.
		return new CursorLoader(activity,
				ClassifiedsContract.Photos.CONTENT_URI,
				null,
				sel,
				selArgs,
				null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor d) {
		// swapCursor, unlike changeCursor, leaves the old cursor open; the loader owns its cursors
		// and closes them.
		adapter.swapCursor(d);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close its cursor, so the reference is dropped first; the grid
		// then shows only the add cell.
		adapter.swapCursor(null);
	}

}
