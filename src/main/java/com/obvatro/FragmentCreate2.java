/*
 * Shows the second step of the listing form. It reads price, the free flag, unit, optional text
 * and payment methods from the host ActivityCreate's listingData and listingMeta and writes them
 * into this step's widgets. The price field also gets a MoneyValueFilter that limits what can be
 * typed into it.
 */
package com.obvatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.MoneyValueFilter;
import com.dalvifen.android.R;

public class FragmentCreate2 extends Fragment {

    public static final String TAG = FragmentCreate2.class.getName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // inflate, but don't attach to the root here
        return inflater.inflate(R.layout.fragment_create_2, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Keeps this fragment instance across activity recreation.
        setRetainInstance(true);

        ActivityCreate activity = (ActivityCreate) getActivity();

        AnalyticsUtils.getInstance(activity).trackPageView("/create/step2");

        String price = activity.listingData.getAsString("price");
        // getAsInteger returns an Integer that is unboxed here, so listingData must hold is_free;
        // any nonzero value checks the Free box.
        int iFree = activity.listingData.getAsInteger("is_free");
        boolean free =  iFree != 0;
        String unit = activity.listingMeta.getAsString("unit");
        String option = activity.listingMeta.getAsString("optional_text");
        String payments = activity.listingMeta.getAsString("payment_methods");

        // Unit and optional text treat both null and the literal text "null", in any letter case,
        // as missing and show None; payments treats only null that way.
        if (unit == null || unit.equalsIgnoreCase("null")) {
            unit = "None";
        }
        if (option == null || option.equalsIgnoreCase("null")) {
            option = "None";
        }
        if (payments == null) {
            payments = "None";
        }

        // The price field is looked up in the whole activity rather than in this fragment's view,
        // so the first view with that id is the one filled.
        EditText editPrice = (EditText) activity.findViewById(R.id.EditPrice);
        editPrice.setText(price);
        // setFilters replaces any filters the field already had with this single money filter.
        editPrice.setFilters(new InputFilter[] {
                new MoneyValueFilter()
        });
        ((CheckBox) getView().findViewById(R.id.CheckBoxFree)).setChecked(free);
        ((TextView) getView().findViewById(R.id.create_selected_unit)).setText(unit);
        ((TextView) getView().findViewById(R.id.create_selected_optionaltext)).setText(option);
        ((TextView) getView().findViewById(R.id.create_selected_payments)).setText(payments);
    }
}
