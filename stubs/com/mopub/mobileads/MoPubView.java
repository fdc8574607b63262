package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for MoPub's ad view: no registry here serves the MoPub SDK. It keeps only the members
 * the app calls and shows an empty ad slot; nothing is fetched from the network.
 */
public class MoPubView extends FrameLayout {

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) {
		// Nothing to load from: the id is not used.
	}

	public void loadAd() {
		// No ad network here: the slot stays empty.
	}

	public void destroy() {
		// Nothing was loaded, so nothing to release.
	}
}
