/*
 * Step five of listing creation shows a single video cell for the current listing and opens
 * FragmentCreate5Dialog to add or remove a video. A loader on the activity queries the listing's
 * non-deleted video rows and swaps the cursor into ListingVideoAdapter, which always presents
 * exactly one cell. That cell shows an add prompt, a thumbnail or play icon for the first video,
 * or a disabled notice when the device has no camera. Clicks pass the row's video_id to the dialog
 * through its arguments.
 */
package com.obvatro;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentCreate5 extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	
	public static final String TAG = FragmentCreate5.class.getName();
	/**
	 * These are the dialog type codes that FragmentCreate5Dialog reads from its "type" argument.
	 */
	public static final int DELETE = 0;
	public static final int ADD = 1;

	
	SimpleCursorAdapter adapter;
	/**
	 * Set in onActivityCreated. The adapter's bindView reads it for its camera checks.
	 */
	ActivityCreate activity;
	String videoID;
	boolean mPaused;
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
        	ActivityCreate activity = (ActivityCreate) getActivity();
        	FragmentCreate5Dialog newFragment = new FragmentCreate5Dialog();
        	Bundle args = new Bundle();
        	// The cursor adapter reports id 0 when no row exists at the position, so the empty
        	// cell opens the add dialog. Otherwise the row's video_id is passed along for removal.
        	if (id==0){
        		args.putInt("type", ADD);
        	}
        	else{
            	Cursor cursor = (Cursor) adapter.getItem(position);
        	    args.putInt("type", DELETE);
        	    args.putString("video_id", cursor.getString(cursor.getColumnIndex("video_id")));
        		}

        	newFragment.setArguments(args);
        	// The dialog is shown through the activity's fragMan manager under the tag "dialog".
        	newFragment.show(activity.fragMan, "dialog");
		}
	};
	
	/**
	 * A cursor adapter fixed to one cell, which binds the first video row, or a null cursor when
	 * there is none.
	 */
	public class ListingVideoAdapter extends SimpleCursorAdapter {

		public ListingVideoAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
		}
		
		@Override
		public int getItemViewType(int position) {
			// Returns 1 when a row exists at the position and 0 otherwise, so filled and empty
			// cells use different view types.
			int type = 0;
			Cursor cursor = mCursor;
			if (cursor == null)
				type = 0;
				else if (!cursor.moveToPosition(position)) 
					type = 0;
			    else
					type=1;

			return type;
		}
		@Override
		public int getCount() {
			// There is exactly one cell however many rows the cursor holds, so only position 0 is
			// ever bound.
			return 1;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Cursor cursor = mCursor;
			// A cursor that cannot reach the position is replaced by null so bindView draws the
			// empty add state. newView still receives the real cursor.
			if (mCursor!=null&&!mCursor.moveToPosition(position))
					cursor = null;
			
			View view;
			if (convertView == null) {
	            view = newView(mContext, mCursor, parent);
	        } else {
	            view = convertView;
	       }
	        bindView(view, mContext, cursor);
	        return view;
	    }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
				final int count = mTo.length;
				final int[] to = mTo;
				String vidLocation = null;
				ImageView upload_video_btn = (ImageView)view.findViewById(R.id.videoPreview);
				TextView upload_video_txt = (TextView)view.findViewById(R.id.upload_video_txt);
				// Loops over the mapped views, here only videoPreview, and sets the shared button
				// and label for whichever state applies.
				for (int i = 0; i < count; i++) {
		            View v = view.findViewById(to[i]);
		            if (v != null) {	
		            	 // Without a camera the button is disabled and given an explanatory label,
		            	 // whatever the cursor holds.
		            	 if (!activity.hasCamera()){
		            		 upload_video_btn.setImageResource(R.drawable.upload_icon);
		           			 upload_video_txt.setText(getResources().getString(R.string.video_no_camera));		            			            			           			    
		            		 upload_video_btn.setEnabled(false);
		            	 }else if ((cursor!=null) && 
		            			 activity.hasCamera()){
		            	     String vidURL = cursor.getString(cursor.getColumnIndex("url"));

		            	     // A content URI is resolved to a file path through the activity, and
		            	     // a file URI uses its path directly. For any other scheme,
		            	     // vidLocation stays null.
		            	     if (Uri.parse(vidURL).getScheme().equalsIgnoreCase("content"))
		            	    	 vidLocation = activity.getFilePathFromContentUri(Uri.parse(vidURL),  getActivity().getContentResolver());
		            	    	 else if (Uri.parse(vidURL).getScheme().equalsIgnoreCase("file"))		            	    	
		            	    		 vidLocation = Uri.parse(vidURL).getPath();		            	    
		           		           		                
		            	     // A remote http video gets a play icon instead of a thumbnail,
		            	     // because the thumbnail is built from a local path.
		            	     if (Uri.parse(vidURL).getScheme().equalsIgnoreCase("http")){
		            	    	 upload_video_btn.setImageResource(R.drawable.play_icon);
		            	     }else{
			            	     Bitmap bmThumbnail = ThumbnailUtils.createVideoThumbnail(vidLocation, MediaStore.Images.Thumbnails.MINI_KIND);
			            	     upload_video_btn.setImageBitmap(bmThumbnail);		            	     
		            	     }
		           			
		           			// Any existing video gets the remove label, which matches the DELETE
		           			// dialog a click opens.
		           			upload_video_txt.setText(getResources().getString(R.string.video_rem));		           			
		           		}else if ((cursor==null)&& 
		            			activity.hasCamera()){
		            			 upload_video_btn.setImageResource(R.drawable.upload_icon);	
		            			 upload_video_txt.setText(getResources().getString(R.string.video_add));
		            	}
		            	
		            }
		        }
		}   
		     
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_5, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
	 }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is kept across configuration changes, but the views, adapter and loader
		// hookup are rebuilt here each time the activity is created.
		setRetainInstance(true);
		activity = (ActivityCreate) getActivity();
		AnalyticsUtils.getInstance(activity).trackPageView("/create/step5");
    	
		GridView videoview = (GridView) getView().findViewById(R.id.video_gridview);
		// The adapter starts with a null cursor until the loader supplies one. Only the url column
		// maps to the preview view.
		adapter = new ListingVideoAdapter(
                activity,
                R.layout.item_create_video, 
                null,
                new String[] { "url" },
                new int[] { R.id.videoPreview },
               0);
		videoview.setAdapter(adapter);
		videoview.setOnItemClickListener(itemClickListener);
		// Loader id VIDEOS on the activity's manager. Its cursor arrives in onLoadFinished.
		activity.getSupportLoaderManager().initLoader(ClassifiedsProvider.VIDEOS, null, this);
	}
	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final ActivityCreate activity = (ActivityCreate) getActivity();
        // Selects only rows for the activity's listingId whose deleted flag is 0, so rows flagged
        // by the dialog are left out of this query.
        final String sel = "listing_id=? AND deleted=?";
        final String[] selArgs = new String[] { activity.listingId, "0" };
        return new CursorLoader(activity, 
        		ClassifiedsContract.Videos.CONTENT_URI,
        	    null, 
        	    sel, 
        	    selArgs,
        	    null);
	}
	
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor d) {        		
    				// swapCursor hands back the old cursor without closing it, because the loader
    				// owns and closes the cursors it delivers.
    				adapter.swapCursor(d);   
    }
 
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the reference before the loader closes the cursor, which leaves the empty add cell
        // showing.
        adapter.swapCursor(null);
    }

}
