/*
 * Lists the top-level categories, sorted by name, for browsing listings. Once the activity is
 * created, the fragment sets up an adapter that maps the name column to one text view, hides the
 * list behind the progress indicator and restarts the CATEGORIES loader. Each loaded cursor is
 * swapped into the adapter. A tap reads the slug, name and category id from the tapped row and
 * passes them to the host activity through OnCategorySelectedListener. The mPaused flag, set in
 * onPause and cleared in onResume, stops a load that finishes while paused from changing the
 * list's visibility.
 */
package com.obvatro;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentCategories extends ListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Set in onAttach; it is the host activity itself.
     */
    OnCategorySelectedListener mListener;
    SimpleCursorAdapter adapter;
    boolean mPaused;

    public static final String TAG = FragmentCategories.class.getName();

    public interface OnCategorySelectedListener {
        void onCategorySelected(String slug, String name, int categoryId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement the listener; otherwise attaching fails with a
        // ClassCastException that names the activity.
        try {
            mListener = (OnCategorySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCategorySelectedListener");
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
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setRetainInstance(true);

        AnalyticsUtils.getInstance(getActivity()).trackPageView("/listings/categories");

        ((TextView) getActivity().findViewById(R.id.navigation_name)).setText("Categories");

        String[] from = {"name"};
        int[] to = {R.id.category_name};
        // Created with a null cursor, so rows arrive only through onLoadFinished; flags 0 means
        // the adapter registers no content observer of its own.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.item_category,
                null,
                from,
                to,
                0);

        setListAdapter(adapter);
        setListShown(false);
        getActivity().getSupportLoaderManager().restartLoader(ClassifiedsProvider.CATEGORIES, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem returns the adapter's cursor moved to that position, so the columns read belong
        // to the tapped row.
        Cursor category = (Cursor) adapter.getItem(position);
        String slug = category.getString(category.getColumnIndex("slug"));
        String name = category.getString(category.getColumnIndex("name"));
        int categoryId = category.getInt(category.getColumnIndex("category_id"));
        mListener.onCategorySelected(slug, name, categoryId);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String select;
        String[] selectArgs;
        String sort;

        // only top-level categories
        baseUri = ClassifiedsContract.Categories.CONTENT_URI;
        // The depth value is bound as a selection argument, so only rows with depth 1 come back.
        select = "depth=?";
        selectArgs = new String[] {"1"};
        sort = "name ASC";

        return new CursorLoader(
                this.getActivity(),
                baseUri,
                null,
                select,
                selectArgs,
                sort);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Swap new cursor in.
        adapter.swapCursor(cursor);
        if (!mPaused) {
            // The host must be ActivityListings, because its mSyncing flag is read here.
            ActivityListings a = (ActivityListings) getActivity();
            if (!this.getListView().isShown()) {
                // While a sync runs, an empty result keeps the progress indicator up; the list is
                // shown once a load has rows or when no sync is running. Example: on first start,
                // with a sync running and an empty table, the list stays hidden; a later load with
                // 12 rows shows it.
                if (!a.mSyncing) {
                    setListShown(true);
                } else if (cursor.getCount() != 0) {
                    setListShown(true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Swap null cursor in.
        adapter.swapCursor(null);
    }
}
