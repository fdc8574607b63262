/*
 * Shows the send-seller-message layout as it stands, logs one page view each time
 * onActivityCreated runs, and sets a fixed title in the activity's navigation bar.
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

public class FragmentSendSellerMessage extends Fragment {
	
	public static final String TAG = FragmentSendSellerMessage.class.getName();
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_send_seller_message, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, yet onActivityCreated still runs for
        // each new activity, so the page view is logged again.
        setRetainInstance(true);
        
        AnalyticsUtils.getInstance(getActivity()).trackPageView("/listings/sendSellerMessage");

		TextView navigationName = (TextView) getActivity().findViewById(R.id.navigation_name);
		navigationName.setText("Send Seller a Message");

	}   
}
