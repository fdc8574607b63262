package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvifen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInApi;

/** The watch list, synced from the stand-in; a tap opens the listing, a long-press unwatches it. */
@RunWith(RobolectricTestRunner.class)
public class WatchListTest {

	@Test
	public void watchListShowsListingsOpensAndUnwatches() throws Exception {
		Jobs.standIn();
		Jobs.signIn();
		ActivityWatchList watchList = Jobs.fromDashboard("Watch List", ActivityWatchList.class);
		Jobs.runServices();

		View refresh = watchList.findViewById(R.id.btn_title_refresh);
		// Robolectric's shadow records every animation started on the view, so the first one must
		// be the spin; a null getAnimation shows that none is attached once the services have run.
		assertTrue(shadowOf(refresh).getAnimations().get(0) instanceof RotateAnimation);
		assertNull(refresh.getAnimation());
		ListView list = ((ListFragment) watchList.getSupportFragmentManager().findFragmentByTag(FragmentWatchList.TAG))
				.getListView();
		// One row matches the seed, whose only watch entry is listing 101, sold by the business
		// user, which is why the badge below must be visible.
		Jobs.waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Samsung Galaxy phone", ((TextView) row.findViewById(R.id.listing_text)).getText().toString());
		ImageView badge = (ImageView) row.findViewById(R.id.listing_business);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(R.drawable.ic_business, shadowOf(badge.getDrawable()).getCreatedFromResId());
		ImageView thumb = (ImageView) row.findViewById(R.id.listing_thumb_icon);
		Jobs.waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);

		refresh.performClick();
		// Peeking, unlike getNextStartedService, leaves the intent queued for the runServices call
		// that follows.
		assertEquals("account/watchlist/", shadowOf(watchList).peekNextStartedService().getStringExtra("URL"));
		Jobs.runServices();

		// A tap opens the listing's detail.
		list.performItemClick(row, 0, 0);
		// setup() takes the new activity through create, start and resume before the fragment
		// lookup.
		ActivityListings listings = Robolectric.buildActivity(ActivityListings.class,
				shadowOf(watchList).getNextStartedActivity()).setup().get();
		assertNotNull(listings.getSupportFragmentManager().findFragmentByTag(FragmentListingDetail.TAG));
		Jobs.runServices();
		Jobs.waitFor(() -> Jobs.withText(listings, "Samsung Galaxy phone") != null);

		// A long-press asks, then unwatches it on the stand-in and here.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		Jobs.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Jobs.idle();
		Jobs.runServices();
		// StandInApi.get asks as ME, the user every issued token belongs to, so this is the list
		// the app just changed.
		assertEquals(0, StandInApi.get("account/watchlist/").getJSONArray("objects").length());
		Jobs.waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals(View.VISIBLE, watchList.findViewById(R.id.listingsEmpty).getVisibility());
	}
}
