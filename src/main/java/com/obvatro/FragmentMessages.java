/*
 * Shows the messages of one thread oldest first, pinned to the bottom, with an ad banner as the
 * list header. onCreateLoader takes thread_id from the arguments and asks SyncService to fetch the
 * thread's messages with read=true. It also marks the thread as read in the local inbox and
 * returns a CursorLoader on the thread's rows sorted by sent_at. A SimpleCursorAdapter maps
 * sender, date and body into item_message, and a view binder formats two of those columns. The
 * host must be an ActivityMessages.
 */
package com.obvatro;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.DateHelper;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

public class FragmentMessages extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = FragmentMessages.class.getName();
	SimpleCursorAdapter adapter;
	boolean mPaused;
	/**
	 * Ad banner inside the list header. Each new view replaces it and destroys the previous one,
	 * and onDestroy releases the last.
	 */
	private MoPubView mAdView;

	@Override
	public void onPause() {
	    super.onPause();
	    mPaused = true;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    mPaused = false;
	    // Hands back a result that arrived while paused, so the list shows.
	    getActivity().getSupportLoaderManager().initLoader(ClassifiedsProvider.MESSAGES, getArguments(), this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
		// ALWAYS_SCROLL together with stack-from-bottom keeps the newest message in view,
		// including when rows are added.
		getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		getListView().setStackFromBottom(true);
		
		// Create a view that is the header (which has the ad in it) and add it to the list:
	    View adViewHeader = getActivity().getLayoutInflater().inflate(R.layout.header_messages_ad, null);
	    // The header is added before setListAdapter, the order older ListView versions require for
	    // headers.
	    getListView().addHeaderView(adViewHeader);
	    
	    // Find and initialize the ad inside the header, once the one of an earlier view is gone:
	    if (mAdView != null) {
	        mAdView.destroy();
	    }
	    mAdView = (MoPubView) adViewHeader.findViewById(R.id.adview);
        mAdView.setAdUnitId(getResources().getString(R.string.ads_messages));
	    mAdView.loadAd();
	    
		Bundle args = getArguments();
		
        String[] dataColumns = new String[] { "sender_name", "sent_at", "body" };
        int[] viewIDs = new int[] { R.id.message_user, R.id.message_date, R.id.message_body };
		// Starts without a cursor; the loader supplies one through swapCursor. Flags 0 means the
		// adapter registers no content observer of its own, so updates come only through the
		// loader.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.item_message, null, dataColumns, viewIDs, 0 /* flags */);
    
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				// Cases match column positions in the provider's rows, not names. Index 3 is
				// rendered as HTML and index 7 as a formatted date; any other column returns
				// false, so the adapter binds it as plain text.
				switch(columnIndex) {
				case 3:
					TextView body = (TextView) view;
					body.setText(Html.fromHtml(cursor.getString(columnIndex)));
					return true;
				case 7:
					TextView sent_at = (TextView) view;
					sent_at.setText(DateHelper.formatFromString(cursor.getString(columnIndex)));
					return true;
				default:
					return false;
				}
			}
		});
		setListAdapter(adapter);
		setListShown(false);
		// restartLoader runs onCreateLoader again, so the sync and the local mark-read repeat each
		// time a view is created.
		getActivity().getSupportLoaderManager().restartLoader(ClassifiedsProvider.MESSAGES, args, this);
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    if (mAdView != null) {
	        mAdView.destroy();
	    }
	}
	
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setListAdapter(null);
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final String threadId = args.getString("thread_id");
		final ActivityMessages context = (ActivityMessages) getActivity();

		AnalyticsUtils.getInstance(context).trackPageView("/messages/view/" + threadId);
		
        Intent ApiIntent = new Intent(context, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.GET);
        // For example, thread 7 gives messages/?thread=7&read=true&limit=0.
        ApiIntent.putExtra("URL", "messages/?thread=" + threadId + "&read=true&limit=0");
        // The feature code is the loader id, ClassifiedsProvider.MESSAGES in both loader calls
        // here.
        ApiIntent.putExtra("FEATURE", id);
        
        context.startService(ApiIntent);
		
        Uri baseUri = ClassifiedsContract.Messages.CONTENT_URI;
        String selection = "thread_id=?";
        String[] selectionArgs = new String[]{threadId};
        String sortBy = "sent_at ASC";
        
        // Marks the inbox thread as read locally at once, without waiting for the sync.
        // latest_read_at gets the text read, and the selection reuses thread_id=? with the same
        // argument.
        ContentValues markRead = new ContentValues();
		markRead.put("latest_read_at", "read");
		context.getContentResolver().update(ClassifiedsContract.Threads.CONTENT_URI_INBOX, markRead, selection, selectionArgs);
        
		return new CursorLoader(context, baseUri, null, selection, selectionArgs, sortBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		// The cursor is swapped in even while paused. Only showing the list is deferred to
		// onResume, and it stays hidden while the thread is empty.
		adapter.swapCursor(cursor);
		if (!mPaused) {
			if (cursor.getCount() != 0)
				setListShown(true);
		}	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// Drops the adapter's hold on the loader's cursor before the loader closes it.
		adapter.swapCursor(null);
	}
}
