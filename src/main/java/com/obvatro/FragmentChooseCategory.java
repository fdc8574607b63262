/*
 * Lists every category, ordered by _id, for choosing one while creating a listing. The host
 * activity must implement OnCategorySelectedListener. The CATEGORIES loader is restarted on the
 * activity's loader manager, and each loaded cursor is swapped into a CategoryCursorAdapter that
 * uses the depth-1 item layout. The list is placed below the create title bar and appears only
 * once a load returns rows. As in the browsing list, mPaused stops loads that finish while paused
 * from changing visibility.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.util.CategoryCursorAdapter;
import com.dalvifen.android.R;

public class FragmentChooseCategory extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>{

    SimpleCursorAdapter adapter;
    OnCategorySelectedListener mListener;
    boolean mPaused;

    public static final String TAG = FragmentChooseCategory.class.getName();

    public interface OnCategorySelectedListener {
        void onCategorySelected(String slug, String name, int category_id);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnCategorySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCategorySelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the ListFragment's default view and only replaces its layout parameters; the BELOW
        // rule takes effect only when the parent is a RelativeLayout that contains the
        // create_listings_titlebar view.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParam.addRule(RelativeLayout.BELOW, R.id.create_listings_titlebar);
        v.setLayoutParams(layoutParam);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read in onLoadFinished, so a load that finishes while paused leaves list visibility
        // unchanged.
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        String[] from = {"name"};
        int[] to = {R.id.category_name};
        // Starts with a null cursor; rows arrive only through onLoadFinished.
        adapter = new CategoryCursorAdapter(
                getActivity(),
                R.layout.item_category_depth1,
                null,
                from,
                to,
                0);
        setListAdapter(adapter);
        setListShown(false);

        // restartLoader discards any existing loader under this id, so each activity creation runs
        // a fresh query.
        getActivity().getSupportLoaderManager().restartLoader(ClassifiedsProvider.CATEGORIES, null, this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Cursor category = (Cursor) adapter.getItem(position);
        String slug = category.getString(category.getColumnIndex("slug"));
        String name = category.getString(category.getColumnIndex("name"));
        int category_id = category.getInt(category.getColumnIndex("category_id"));
        mListener.onCategorySelected(slug, name, category_id);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri baseUri;
        String select;
        String[] selectArgs;
        String sort;

        // With no selection, rows of every depth come back in _id order.
        sort = "_id ASC";
        baseUri = ClassifiedsContract.Categories.CONTENT_URI;
        select = null;
        selectArgs = null;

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
            if (!this.getListView().isShown()) {
                // No sync state is checked here, so an empty table leaves the progress indicator
                // showing until a load returns at least one row.
                if (cursor.getCount() != 0) {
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

    /**
     * Converts density-independent pixels to physical pixels; adding 0.5 before the int cast
     * rounds to the nearest pixel. Example: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px; 5
     * dp at density 1.33 gives 6.65 + 0.5 = 7.15, so 7 px.
     */
    public int getPxFromDip(int padding_in_dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (padding_in_dp * scale + 0.5f);
    }
}
