/*
 * Shows one folder of message threads (inbox, sent, trash or all) as a list and reports taps to
 * the hosting activity. newInstance stores the folder number under "type"; onActivityCreated and
 * onResume pass that number as the loader id, and onCreateLoader maps it to a content URI and a
 * type filter. Each time a loader is created it also starts SyncService to fetch the threads from
 * the server, reporting progress to the activity's status receiver. onLoadFinished swaps the
 * cursor into ThreadCursorAdapter, which inflates a different row layout for read and unread
 * threads. The hosting activity must be an ActivityThreads that implements
 * OnThreadSelectedListener.
 */
package com.obvatro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.DateHelper;
import com.dalvifen.android.R;

public class FragmentThreads extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = FragmentThreads.class
			.getName();

	public interface OnThreadSelectedListener {
		public void onThreadSelected(String threadId);
	}

	/**
	 * Created in onActivityCreated; the list and long-click handlers read their rows from it, so
	 * they rely on that method having run first.
	 */
	ThreadCursorAdapter adapter;
	OnThreadSelectedListener mListener;
	/**
	 * Set by onCreateLoader from the loader id, so it stays null until the first loader is
	 * created; the long-click dialog receives it as its folder.
	 */
	String threadType;
	/**
	 * True between onPause and onResume; onLoadFinished still swaps the cursor while paused but
	 * leaves the progress or list view untouched.
	 */
	boolean mPaused;
	
	/**
	 * Create a new instance of FragmentThreads,
	 */
	static FragmentThreads newInstance(int feature) {
		FragmentThreads f = new FragmentThreads();

		// Supply the thread type as an argument.
		Bundle args = new Bundle();
		// The number becomes the loader id in onCreateLoader, so it must be one of the
		// ClassifiedsProvider thread ids to get a filtered folder.
		args.putInt("type", feature);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnThreadSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnThreadSelectedListener");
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
		// Hands back a result that arrived while paused, so the list shows.
		getActivity().getSupportLoaderManager().initLoader(getArguments().getInt("type", 0), null, this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The instance and its adapter survive rotation; only the view is rebuilt.
		setRetainInstance(true);
		mPaused = false;

		setEmptyText("There are no messages.");

		String[] threadColumns = { "name",
				"latest_sender",
				"latest_sent_at" };
		int[] threadIds = { R.id.thread_name,
				R.id.thread_latest_sender, R.id.thread_latest_sent_at };

		adapter = new ThreadCursorAdapter(getActivity(),
				R.layout.item_thread_read, null, threadColumns, threadIds, 0);

		// Handles only the column at cursor index 6; returning false for every other column lets
		// SimpleCursorAdapter bind it as plain text.
		SimpleCursorAdapter.ViewBinder threadViewBinder = new SimpleCursorAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor data, int columnIndex) {
				switch (columnIndex) {
				case 6: // sent at
					TextView textView = (TextView) view;
					String date = data.getString(columnIndex);
					// The stored date can be the literal text "null"; that case leaves the cell
					// blank instead of passing it to DateHelper.
					if (date.equals("null")) {
						textView.setText("");
					} else {
						textView.setText(DateHelper.formatFromString(date));
					}
					return true;
				}
				return false;
			}
		};

		adapter.setViewBinder(threadViewBinder);

		setListAdapter(adapter);
		this.setListShown(false);

		// restartLoader discards any earlier loader, so onCreateLoader runs again and a fresh sync
		// is started each time the activity is created.
		getActivity().getSupportLoaderManager().restartLoader(
				getArguments().getInt("type", 0), null,
				FragmentThreads.this);

		getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {

						// The adapter returns its cursor already moved to this row, so thread_id
						// is read from the pressed thread.
						Cursor threadCursor = (Cursor) adapter.getItem(position);
						Integer threadID = threadCursor.getInt(threadCursor
								.getColumnIndex("thread_id"));

						if (threadType != "trash") {
							FragmentThreadsDialog dialog = FragmentThreadsDialog
									.newInstance(threadID, threadType);
							ActivityThreads activity = (ActivityThreads) getActivity();
							dialog.show(activity.fm, "dialog");
						} else {
							Toast
									.makeText(
											getActivity(),
											R.string.threads_no_trash_del,
											Toast.LENGTH_LONG).show();
						}
						return true;
					}
				});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		final Cursor cursor = (Cursor) adapter.getItem(position);
		String threadId = cursor.getString(cursor
				.getColumnIndex("thread_id"));

		// The id is passed on as a string; the listener decides what to open.
		mListener.onThreadSelected(threadId);
	}

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ActivityThreads activity = (ActivityThreads) getActivity();

		// Creating the loader also triggers a server fetch, so the local table is refreshed while
		// the cached rows load.
		Intent ApiIntent = new Intent(activity, SyncService.class);
		ApiIntent.putExtra("METHOD", SyncService.GET);
		ApiIntent.putExtra("FEATURE", ClassifiedsProvider.THREADS);
		
		Uri content_uri;

		switch (id) {
		case ClassifiedsProvider.THREADS_INBOX:
			threadType = "inbox";
			content_uri = ClassifiedsContract.Threads.CONTENT_URI_INBOX;			
			break;
		case ClassifiedsProvider.THREADS_SENT:
			threadType = "sent";
			content_uri = ClassifiedsContract.Threads.CONTENT_URI_SENT;
			break;
		case ClassifiedsProvider.THREADS_TRASH:
			threadType = "trash";
			content_uri = ClassifiedsContract.Threads.CONTENT_URI_TRASH;
			break;
		default:
			// With an unknown id the type is empty and the selection is dropped, so every thread
			// shows.
			threadType = "";
			content_uri = ClassifiedsContract.Threads.CONTENT_URI;
			break;
		}
		
		AnalyticsUtils.getInstance(activity).trackPageView("/messages/" + threadType);
		
		// For example, id THREADS_SENT gives selection "type=?" with the argument "sent", while an
		// unknown id gives no selection at all.
		String selection = threadType.length() == 0 ? null : "type=?";
		String[] selectionArgs = threadType.length() == 0 ? null : new String[] { threadType };

		// With limit=0 and the type from above, inbox requests "threads/?type=inbox&limit=0".
		ApiIntent.putExtra("URL", "threads/?type="
				+ threadType + "&limit=0");
		ApiIntent.putExtra("com.obvatro.rest.STATUS_RECEIVER",
				activity.mStatus.mReceiver);
		activity.startService(ApiIntent);

		// Rows come newest first by their latest message time.
		return new CursorLoader(activity, content_uri, null, selection,
				selectionArgs, "latest_sent_at DESC");
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		adapter.swapCursor(data);

		if (!mPaused) {
			ActivityThreads activity = (ActivityThreads) getActivity();
	
			// The list is shown once only: when the activity is still syncing and the cursor is
			// empty, the progress view stays until a later load brings rows or the sync ends.
			if (!getListView().isShown()) {
				if (!activity.mSyncing || data.getCount() != 0) {
					this.setListShown(true);
				}
			}
		}
		
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	public class ThreadCursorAdapter extends SimpleCursorAdapter {

		private LayoutInflater mInflater;

		public ThreadCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Must match the two values getItemViewType returns (0 and 1) so the ListView recycles a
		 * row only into a row of the same layout.
		 */
		@Override
		public int getViewTypeCount() {
			// Count the standard View and the one that replaces it
			return 2;
		}

		/**
		 * Returns 1 (unread) when latest_read_at holds the text "null", otherwise 0 (read); with
		 * no cursor every row counts as read.
		 */
		@Override
		public int getItemViewType(int position) {
			int read = 0;
			Cursor cursor = getCursor();
			if (cursor != null) {
				cursor.moveToPosition(position);
				if (cursor.getString(
						cursor.getColumnIndex("latest_read_at")).equals("null")) {
					read = 1;
				}
			}
			return read;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (!mDataValid) {
				throw new IllegalStateException(
						"this should only be called when the cursor is valid");
			}
			// getItemViewType also moves the cursor, but to the same position, so bindView below
			// still binds this row.
			if (!mCursor.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position "
						+ position);
			}

			View v;
			int type = getItemViewType(position);

			// A recycled convertView already has the layout for this type, because the ListView
			// hands back views by view type.
			if (convertView == null) {
				switch (type) {
				case 1: // Unread
					v = mInflater.inflate(R.layout.item_thread_unread, null);
					break;
				default: // Read
					v = mInflater.inflate(R.layout.item_thread_read, null);
				}
			} else {
				v = convertView;
			}

			bindView(v, mContext, mCursor);
			return v;
		}

	}

}
