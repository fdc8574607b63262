/*
 * Shows the report-listing layout as it stands, records one page view each time onActivityCreated
 * runs, and puts a fixed title in the activity's navigation bar; nothing is loaded here.
 */
package com.obvatro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvatro.util.AnalyticsUtils;
import com.dalvifen.android.R;

public class FragmentReportListing extends Fragment {
	
	public static final String TAG = FragmentReportListing.class.getName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_report_listing, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        
        AnalyticsUtils.getInstance(getActivity()).trackPageView("/listings/reportListing");
		// The title view lives in the activity layout, so the host must provide navigation_name.
		TextView navigationName = (TextView) getActivity().findViewById(R.id.navigation_name);
		navigationName.setText("Report Listing");	
		
	}   
}
