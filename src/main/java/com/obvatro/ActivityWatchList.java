/*
 * Hosts the watch-list screen: an ad banner, a FragmentWatchList placed in home_root, and a
 * headless FragmentStatus that reports sync progress. Refresh asks SyncService to fetch the watch
 * list, passing the status fragment's receiver, and progress comes back through updateStatus,
 * which spins the refresh icon while syncing and stops it afterwards. Both fragments are looked up
 * by tag first, so a recreated activity reuses them instead of adding copies.
 */
package com.obvatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

public class ActivityWatchList extends FragmentActivity implements FragmentStatus.OnStatusListener {

	Bundle extras;
	MoPubView mAdView;
	FragmentManager fm;
	FragmentStatus mStatus;
	ProgressBar progressBar;
	/**
	 * Starts true and is overwritten by each updateStatus call.
	 */
	boolean mSyncing = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
			
		 setContentView(R.layout.activity_watchlist);
		 
		 /* MoPub Ad Start */
		 mAdView = (MoPubView) findViewById(R.id.adview);
		 mAdView.setAdUnitId(getResources().getString(R.string.ads_watchlist));
		 mAdView.loadAd();
		 
		 fm = getSupportFragmentManager();
		 // Found by tag first so recreation keeps one status fragment and its receiver.
		 mStatus = (FragmentStatus) fm.findFragmentByTag(FragmentStatus.TAG);
		 if (mStatus == null) {
		 	mStatus = new FragmentStatus();
		 	fm.beginTransaction().add(mStatus, FragmentStatus.TAG).commit();
		 }

		 // Separate transaction for the list; it is committed even when nothing was added.
		 FragmentTransaction xact = fm.beginTransaction();
		 
		 // Adding only when the tag is missing stops a second list fragment being stacked in
		 // home_root after recreation.
		 if(fm.findFragmentByTag(FragmentWatchList.TAG) == null){
			 xact.add(R.id.home_root, new FragmentWatchList(), FragmentWatchList.TAG);
		 }

		 xact.commit();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mAdView != null) mAdView.destroy();
    }
	
	public void onHomeButtonClick(View v){
		AnalyticsUtils.getInstance(this).trackEvent("Watch List", "Goto Dashboard", null, 0);
		Intent intent = new Intent(this, ActivityDashBoard.class);
		// CLEAR_TOP brings an existing dashboard forward and finishes what sits above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	 }
	
	public void onRefreshClick(View v) {
		 	AnalyticsUtils.getInstance(this).trackEvent("WatchList", "Refresh", null, 0);
    		Intent ApiIntent = new Intent(this, SyncService.class);
        	ApiIntent.putExtra("METHOD", SyncService.GET);
        	// FEATURE WATCHLIST and this URL tell SyncService which data to download and store; results
        	// come back through mStatus.mReceiver.
        	ApiIntent.putExtra("URL", "account/watchlist/");
        	ApiIntent.putExtra("FEATURE", ClassifiedsProvider.WATCHLIST);
            ApiIntent.putExtra("com.obvatro.rest.STATUS_RECEIVER", mStatus.mReceiver);
            startService(ApiIntent);
		 }
	
	@Override
	public void updateStatus(boolean syncing, int result) {
		mSyncing = syncing;
		// The icon is looked up on each call rather than kept in a field.
		ImageView loading = (ImageView)findViewById(R.id.btn_title_refresh);
		if(syncing) {
			// One turn about the absolute pivot (31, 31) every 700 ms, repeated until
			// clearAnimation.
			RotateAnimation anim  = new RotateAnimation(0.0f, 360.0f, 31.0f, 31.0f);   
			anim.setInterpolator(new LinearInterpolator());   
			anim.setRepeatCount(Animation.INFINITE);   
			anim.setDuration(700);	       
			loading.startAnimation(anim);    
		} else if(!syncing){
			loading.clearAnimation();
		}
	}
}
