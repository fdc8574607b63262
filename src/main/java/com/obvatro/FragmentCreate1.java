/*
 * Shows the first step of the listing form. It fills the title, the selected category and the
 * details from the ContentValues that the host ActivityCreate holds in listingData and
 * listingMeta. The values are read in onActivityCreated, so the host must have filled both before
 * then, and they are read again each time the activity is recreated.
 */
package com.obvatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentCreate1 extends Fragment {

    public static final String TAG = FragmentCreate1.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate, but don't attach to the root here
        return inflater.inflate(R.layout.fragment_create_1, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Keeps this fragment instance across activity recreation.
        setRetainInstance(true);

        final ActivityCreate activity = (ActivityCreate) getActivity();

        AnalyticsUtils.getInstance(activity).trackPageView("/create/step1");

        String name = activity.listingData.getAsString("name");
        String category = activity.listingMeta.getAsString("category");
        // Details are parsed with Html.fromHtml below, so markup in the stored text appears as
        // styled text in the field.
        String details = activity.listingData.getAsString("details");

        // A missing category shows the text None and missing details leave the field empty; the
        // name is passed on unchanged.
        if (category == null) {
            category = "None";
        }
        if (details == null) {
            details = "";
        }

        ((EditText) getView().findViewById(R.id.EditTitle)).setText(name);
        ((TextView) getView().findViewById(R.id.create_selected_category)).setText(category);
        ((EditText) getView().findViewById(R.id.EditDetails)).setText(Html.fromHtml(details));
    }
}
