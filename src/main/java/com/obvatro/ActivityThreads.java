/*
 * Shows the user's message threads in a three-page swipeable pager (Sent, Inbox, Trash) that opens
 * on Inbox, with an ad banner and a refresh icon. Pager position is the shared key: TYPES_DATA
 * turns it into a provider thread type both when a page's fragment is built and when a refresh is
 * sent. A headless FragmentStatus, found or added by tag, hands its receiver to SyncService, and
 * sync progress returns through updateStatus, which spins or stops the icon. Choosing a thread
 * opens ActivityMessages.
 */
package com.obvatro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvatro.provider.ClassifiedsProvider;
import com.obvatro.rest.SyncService;
import com.obvatro.util.AnalyticsUtils;
import com.obvatro.util.ViewPagerIndicator;
import com.mopub.mobileads.MoPubView;
import com.dalvifen.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ActivityThreads extends FragmentActivity implements
		 FragmentThreads.OnThreadSelectedListener, FragmentStatus.OnStatusListener {
	
	/**
	 * Pager position (0 to 2) to provider thread-type constant; getItem and onRefreshClick both
	 * read it, so the key order here fixes page order.
	 */
	public static final Map<Integer, Integer> TYPES_DATA;

	static {
		Map<Integer, Integer> map = new HashMap<Integer, Integer>();
		map.put(0, ClassifiedsProvider.THREADS_SENT);
		map.put(1, ClassifiedsProvider.THREADS_INBOX);
		map.put(2, ClassifiedsProvider.THREADS_TRASH);
		TYPES_DATA = Collections.unmodifiableMap(map);
	}

	/**
	 * Same keys as TYPES_DATA; getTitle hands these labels to the indicator.
	 */
	public static final Map<Integer, String> TYPES_TITLES;
	static {
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(0, "Sent");
		map.put(1, "Inbox");
		map.put(2, "Trash");
		TYPES_TITLES = Collections.unmodifiableMap(map);
	}

	PagerAdapter mPagerAdapter;
	ViewPager mViewPager;
	ViewPagerIndicator mIndicator;
	
	FragmentManager fm;
	FragmentStatus mStatus;
	/**
	 * Last sync state passed to updateStatus.
	 */
	boolean mSyncing;

	ImageView loading;

	/* MoPub */
	private MoPubView mAdView;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_threads);

		/* MoPub Ad Start */
		mAdView = (MoPubView) findViewById(R.id.adview);
		mAdView.setAdUnitId(getResources().getString(R.string.ads_messages));
		mAdView.loadAd();
		
		fm = getSupportFragmentManager();

		// Reusing the fragment found by tag keeps one status fragment, and its receiver, when the
		// activity is recreated, instead of adding a second one.
		mStatus = (FragmentStatus) fm.findFragmentByTag(FragmentStatus.TAG);
		if (mStatus == null) {
			mStatus = new FragmentStatus();
			fm.beginTransaction().add(mStatus, FragmentStatus.TAG).commit();
		}

		mPagerAdapter = new PagerAdapter(fm);

		mViewPager = (ViewPager) findViewById(R.id.messages_pager);
		mViewPager.setAdapter(mPagerAdapter);
		// Opens on position 1 (Inbox); the indicator is given the same start position below so the
		// two agree.
		mViewPager.setCurrentItem(1);

		mIndicator = (ViewPagerIndicator) findViewById(R.id.indicator);
		// The indicator is the pager's page-change listener, so swipes move its labels too.
		mViewPager.setOnPageChangeListener(mIndicator);
		mIndicator.init(1, mPagerAdapter.getCount(), mPagerAdapter);
		mIndicator.setFocusedTextColor(new int[] { 255, 255, 255 });

		mIndicator.setOnClickListener(new OnIndicatorClickListener());

		TextView txt = (TextView) findViewById(R.id.navigation_name);
		txt.setText("Messages");
		
		loading = (ImageView)findViewById(R.id.threads_refresh);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mAdView != null) mAdView.destroy();
	}

	@Override
	public void updateStatus(boolean syncing, int result) {
    	mSyncing = syncing;
    	if(syncing) {
    		// One full turn about the pivot (31, 31) in absolute pixels, every 700 ms, repeating
    		// until clearAnimation runs when syncing turns false.
    		RotateAnimation anim  = new RotateAnimation(0.0f, 360.0f, 31.0f, 31.0f);   
    		anim.setInterpolator(new LinearInterpolator());   
    		anim.setRepeatCount(Animation.INFINITE);   
    		anim.setDuration(700);	       
    		loading.startAnimation(anim);    
    	} else if(!syncing){
    		loading.clearAnimation();
    	}

	}
	
	@Override
	public void onThreadSelected(String threadId) {
		Intent intent = new Intent(this, ActivityMessages.class);
		// ActivityMessages gets the chosen thread under the extra key "thread_id".
		intent.putExtra("thread_id", threadId);
		startActivity(intent);
	}
	

	/* Dashboard Callback */
	public void onHomeButtonClick(View v){
		AnalyticsUtils.getInstance(this).trackEvent("Messages", "Goto Dashboard", null, 0);
		Intent intent = new Intent(this, ActivityDashBoard.class);
		// With CLEAR_TOP, a dashboard already in the task is brought forward and the activities
		// above it are finished, rather than a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/* Refresh Callback */
	public void onRefreshClick(View v){
		// Position is mapped through TYPES_DATA, then to a type word; e.g. position 2 gives
		// THREADS_TRASH, "trash", and the URL "threads/?type=trash&limit=0".
		int currentPosition = mViewPager.getCurrentItem();
		Intent ApiIntent = new Intent(this, SyncService.class);
		String threadType = "";
		ApiIntent.putExtra("METHOD", SyncService.GET);
		ApiIntent.putExtra("FEATURE", ClassifiedsProvider.THREADS);
		
		switch(ActivityThreads.TYPES_DATA.get(currentPosition)){
			case ClassifiedsProvider.THREADS_SENT:
				threadType = "sent";
				break;
			case ClassifiedsProvider.THREADS_INBOX:
				threadType = "inbox";
				break;
			case ClassifiedsProvider.THREADS_TRASH:
				threadType = "trash";
				break;
			default:
				threadType = "";
		}
		
		AnalyticsUtils.getInstance(this).trackEvent("Messages", "Refresh", null, 0);
		
		ApiIntent.putExtra("URL", "threads/?type=" + threadType + "&limit=0");
        // Passing the status fragment's receiver is what lets SyncService report back to
        // updateStatus.
        ApiIntent.putExtra("com.obvatro.rest.STATUS_RECEIVER", mStatus.mReceiver);
        startService(ApiIntent);
	}

	class PagerAdapter extends FragmentPagerAdapter implements
			ViewPagerIndicator.PageInfoProvider {

		public PagerAdapter(FragmentManager fragman) {
			super(fragman);
		}

		@Override
		public Fragment getItem(int pos) {
			// FragmentPagerAdapter calls this only when no fragment for the position is already
			// held by the manager; each page is built for its own thread type.
			return FragmentThreads.newInstance(TYPES_DATA.get(pos));
		}

		@Override
		public int getCount() {
			// Fixed at 3 to match the three entries in TYPES_DATA and TYPES_TITLES.
			return 3;
		}

		@Override
		public String getTitle(int pos) {
			return TYPES_TITLES.get(pos);
		}

	}

	class OnIndicatorClickListener implements ViewPagerIndicator.OnClickListener {

		/**
		 * Tapping the current label does nothing.
		 */
		@Override
		public void onCurrentClicked(View v) {
		}

		@Override
		public void onNextClicked(View v) {
			// Clamped to the last page: from position 2, next stays on 2.
			mViewPager.setCurrentItem(Math.min(mPagerAdapter.getCount() - 1,
					mIndicator.getCurrentPosition() + 1));
		}

		@Override
		public void onPreviousClicked(View v) {
			// Clamped to the first page: from position 0, previous stays on 0.
			mViewPager.setCurrentItem(Math.max(0,
					mIndicator.getCurrentPosition() - 1));
		}
	}
}
