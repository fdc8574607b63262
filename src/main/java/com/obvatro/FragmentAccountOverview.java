/*
 * Shows the signed-in user's profile fields on the account overview. When the activity is created,
 * the fragment restarts the CURRENTUSER loader on the activity's loader manager. Creating that
 * loader first asks SyncService to GET account/user/, then returns a CursorLoader over the local
 * current-user table. Each finished load copies the first row's columns into six text views.
 */
package com.obvatro;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsContract;
import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentAccountOverview extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>{

    public static final String TAG = FragmentAccountOverview.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_overview, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Keeps this fragment instance across activity recreation.
        setRetainInstance(true);
        AnalyticsUtils.getInstance(getActivity()).trackPageView("/account/overview");
        // restartLoader rather than initLoader, so every call builds a new loader and so sends a
        // new sync request from onCreateLoader. The id is registered on the activity's loader
        // manager, so it shares one id space with any other fragment attached to the same
        // activity.
        getActivity().getSupportLoaderManager().restartLoader(ClassifiedsProvider.CURRENTUSER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        Intent ApiIntent = new Intent(context, SyncService.class);
        ApiIntent.putExtra("METHOD", SyncService.GET);
        ApiIntent.putExtra("URL", "account/user/");
        ApiIntent.putExtra("FEATURE", ClassifiedsProvider.CURRENTUSER);
        // The sync is only started here. The loader reads whatever user row is stored right now,
        // and a later load can show the synced row.
        context.startService(ApiIntent);

        return new CursorLoader(
                context,
                ClassifiedsContract.CurrentUser.CONTENT_URI,
                null,
                null,
                null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor user) {
        // Does nothing until the user row exists, for example before the first sync finishes, or
        // once the overview has been replaced and its view is gone while the activity's loader
        // still reloads.
        if(user.moveToFirst() && getView() != null) {
            // Columns are looked up by name on each load; the name field joins first and last name
            // with a single space.
            String first_name = user.getString(user.getColumnIndex("first_name"));
            String last_name = user.getString(user.getColumnIndex("last_name"));
            String email = user.getString(user.getColumnIndex("email"));
            String display_name = user.getString(user.getColumnIndex("display_name"));
            String address = user.getString(user.getColumnIndex("address"));
            String city = user.getString(user.getColumnIndex("city"));
            String phone = user.getString(user.getColumnIndex("phone_number"));

            View v = getView();
            ((TextView) v.findViewById(R.id.account_overview_name)).setText(first_name + " " + last_name);
            ((TextView) v.findViewById(R.id.account_overview_email)).setText(email);
            ((TextView) v.findViewById(R.id.account_overview_display_name)).setText(display_name);
            ((TextView) v.findViewById(R.id.account_overview_address)).setText(address);
            ((TextView) v.findViewById(R.id.account_overview_city)).setText(city);
            ((TextView) v.findViewById(R.id.account_overview_phone)).setText(phone);
        }
    }

    /**
     * This fragment keeps no reference to the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
