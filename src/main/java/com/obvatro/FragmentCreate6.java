/*
 * Step six of listing creation is a read-only review screen. It copies title, category, details,
 * price, unit, optional text, payment methods, contact fields and address visibility from the
 * activity's listingData and listingMeta into text views. Absent or empty values are shown as
 * "None", and flags become readable words.
 */
package com.obvatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentCreate6 extends Fragment {
	
	public static final String TAG = FragmentCreate6.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_create_6, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		ActivityCreate activity = (ActivityCreate) getActivity();
		AnalyticsUtils.getInstance(activity).trackPageView("/create/step6");
		View view = getView();
		String title = activity.listingData.getAsString("name");
		String category = activity.listingMeta.getAsString("category");
		String details = activity.listingData.getAsString("details");
		((TextView) view.findViewById(R.id.create_review_title)).setText(title);
		((TextView) view.findViewById(R.id.create_review_category)).setText(category);
		((TextView) view.findViewById(R.id.create_review_details)).setText(Html.fromHtml(details));
		// The price is shown with a dollar-sign prefix, but an is_free value of exactly 1 replaces
		// it with "Free!". That value is unboxed to int, so the key must be present.
		String price = "$" + activity.listingData.getAsString("price");
		int free = activity.listingData.getAsInteger("is_free");
		if (free == 1) price = "Free!";
		String unit = activity.listingMeta.getAsString("unit");
		// Meta values absent from the ContentValues come back null and are displayed as None.
		if (unit == null) unit = "None";
		String opttext = activity.listingMeta.getAsString("optional_text");
		if (opttext == null) opttext = "None";
		String payments = activity.listingMeta.getAsString("payment_methods");
		if (payments == null) payments = "None";
		((TextView) view.findViewById(R.id.create_review_price)).setText(price);
		((TextView) view.findViewById(R.id.create_review_unit)).setText(unit);
		((TextView) view.findViewById(R.id.create_review_optional_text)).setText(opttext);
		((TextView) view.findViewById(R.id.create_review_payments)).setText(payments);
		String phone = activity.listingData.getAsString("phone_number");
		// An empty contact field is displayed as None.
		if (phone.equals("")) phone = "None";
		String address = activity.listingData.getAsString("address");
		if (address.equals("")) address = "None";
		String city = activity.listingData.getAsString("city");
		if (city.equals("")) city = "None";
		int show = activity.listingMeta.getAsInteger("show_address");
		String showAddress = "No";
		// Only the value 1 reads Yes, and 0 or any other value reads No.
		if (show == 1) showAddress = "Yes";
		
		((TextView) view.findViewById(R.id.create_review_phone)).setText(phone);
		((TextView) view.findViewById(R.id.create_review_address)).setText(address);
		((TextView) view.findViewById(R.id.create_review_city)).setText(city);
		((TextView) view.findViewById(R.id.create_review_display_address)).setText(showAddress);
	}
}
