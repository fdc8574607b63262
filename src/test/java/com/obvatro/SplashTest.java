/*
 * Checks the signed-out dashboard: it has no ad view but a Log in button, and its Register button
 * starts an ACTION_VIEW intent whose data is the api_registration string.
 */
package com.obvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalvifen.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** With no tokens stored the dashboard is the splash, and Register opens the registration page. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void splashOffersLogInAndRegisterOpensRegistration() {
		// Neither Jobs.standIn() nor a sign-in runs first, so no tokens are stored when the
		// activity is built.
		ActivityDashBoard activity = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();

		assertNull(activity.findViewById(R.id.adview));
		assertNotNull(Jobs.withText(activity, "Log in"));
		Jobs.click(activity, "Register");

		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.api_registration), browser.getDataString());
	}
}
