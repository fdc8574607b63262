/*
 * Shows the photos of one listing, whose id comes from the intent extras. It queries the local
 * photo rows with the primary photo first and starts a GET sync for that listing's photos.
 * Thumbnails appear in a horizontal list, and the adapter requeries when the rows change. A
 * WebView shows the large image: at first the primary photo, picked while its thumbnail is bound,
 * and then any thumbnail the user taps. A progress dialog covers each page load.
 */
package com.obvatro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.HorizontalListView;
import com.obvatro.util.ImageDownloader;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

public class ActivityPhotos extends Activity {

	HorizontalListView photoview;
	WebView mainPhoto;
    /**
     * Fetches thumbnail images into the list's ImageViews.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * HTML most recently loaded into the main photo view.
	 */
	private String photoData;
	private MoPubView mAdView;
	Cursor photoCursor;

	ProgressDialog pd;

	boolean mFirstRun;
	SimpleCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

		mAdView = (MoPubView) findViewById(R.id.adview);
		mAdView.setAdUnitId(getResources().getString(R.string.ads_listings));
		mAdView.loadAd();
         
    	mFirstRun = true;
    	
        photoview = (HorizontalListView) findViewById(R.id.listing_detail_photoview );

    	Bundle extras = getIntent().getExtras();
    			
    	String listingId = extras.getString("listingId");
    	// Descending on is_primary puts a row with 1 before rows with 0, so the primary photo is
    	// at position 0.
    	String sortOrder = "is_primary DESC";
		String[] selectionArgs = new String[] { listingId };
		// The rows may be empty until the sync below writes them; FLAG_AUTO_REQUERY makes the
		// adapter requery when the cursor's content changes.
		photoCursor = managedQuery(ClassifiedsContract.Photos.CONTENT_URI, null, "listing_id=?", selectionArgs, sortOrder);
		
	    Intent ApiIntent = new Intent(this, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.GET);
    	// For listingId "17" the request URL is "photos/?listing=17".
    	ApiIntent.putExtra("URL", "photos/?listing="+listingId);
    	ApiIntent.putExtra("FEATURE", ClassifiedsProvider.PHOTOS);
    	startService(ApiIntent);

		mAdapter = new SimpleCursorAdapter(
                    this, R.layout.item_photo, photoCursor, new String[] { "thumb" },new int[] { R.id.photo }, SimpleCursorAdapter.FLAG_AUTO_REQUERY);
		

		// Returns true for every column, which skips the adapter's default binding. The primary
		// row calls setMainPhoto each time its thumbnail is bound, for example after a requery.
		SimpleCursorAdapter.ViewBinder photoBinder = new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

				String url;
				int pos;
				
				switch (columnIndex) {
				// Thumbnail column
				case 5:
					url = cursor.getString(columnIndex);
					imageDownloader.download(url, (ImageView) view);
					if (cursor.getInt(cursor.getColumnIndex("is_primary")) == 1){
						pos = cursor.getPosition();
						setMainPhoto(pos);

					}

				break;
				}
				return true;
			}
		};

		mAdapter.setViewBinder(photoBinder);
		photoview.setAdapter(mAdapter);
		 
		photoview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	// A tap shows the tapped row's full-size photo in place of the current one.
			    	setMainPhoto(position);
			     }
		 });       
    	
		mainPhoto = (WebView) findViewById(R.id.listing_detail_photo);
		// Wide viewport, overview mode and an initial scale of 1 show the whole image zoomed out,
		// and the built-in controls let the user zoom in.
		mainPhoto.getSettings().setBuiltInZoomControls(true);
		mainPhoto.getSettings().setLoadWithOverviewMode(true);
		mainPhoto.getSettings().setUseWideViewPort(true);
		mainPhoto.setInitialScale(1);
		mainPhoto.setHorizontalScrollBarEnabled(false);
		mainPhoto.setVerticalScrollBarEnabled(false);
        mainPhoto.setWebViewClient(new PhotoWebViewClient());

    }
    
	public void onDestroy(){
		super.onDestroy();
		if (mAdView != null){
			mAdView.destroy();
		}
		// Dismisses any open loading dialog so it does not outlive the activity's window.
		if (pd != null) {
			pd.dismiss();
		}
	}    
    
	/**
	 * Uses the row's "url" column, not "thumb", and wraps it in an img tag positioned by CSS.
	 * Relative references resolve against the base URL passed to loadDataWithBaseURL.
	 */
	private void setMainPhoto(Integer pos) {

		Cursor photo = (Cursor)mAdapter.getItem(pos);
		String photoUrl = photo.getString(photo.getColumnIndex("url"));
		
		photoData = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />"
				+ "<style type=\"text/css\">"
				+ "div.centered"
	            + "{"
	            + "display:block;"
	            + "position:absolute;"
	            + "top:15%;"
	            + "left:10%;"
	            + "}"
	            + "</style>"
				+ "</head><body>"
				+ "<div class=\"centered\">"
				+ "<p><img src=\""
				+ photoUrl
				+ "\"></a>"
				+ "</p></div>"
				+ "</body></html>";
		
		mainPhoto.loadDataWithBaseURL("http://photos.listings.example/", photoData, "text/html", "utf-8", null);
	}
	
	private class PhotoWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
    		// A dialog opens on a page start unless one is already showing.
    		if (pd == null || !pd.isShowing()) {
    		pd = ProgressDialog.show(ActivityPhotos.this, "", "Loading, please wait...", true, true, 
   				 new DialogInterface.OnCancelListener() {
   		             @Override
   		             public void onCancel(DialogInterface dialog) {
   		             }
   		         });
    		}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
    		// Clearing pd after dismissing it lets the next page start open a new dialog.
    		if (pd != null && pd.isShowing()) {
    			pd.dismiss();
    			pd = null;
    		}
        }
    	
    }
}
