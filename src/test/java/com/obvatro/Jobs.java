package com.obvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.StandInApi;

/**
 * What the tests do for the user and for Android: the stand-in API up with its seed, the tokens a
 * sign-in stores, the started services run in order, background work waited for, and what the
 * screen shows found and tapped.
 */
public class Jobs {

	/** The stand-in API with its seed, and the device clock on today (the seed's dates are real). */
	static void standIn() {
		StandInApi.start();
		StandInApi.reset();
		// Without this, the device clock would not be today, and the seed's real dates would
		// compare wrongly.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	/** Stores the tokens a sign-in gives for the seed's user; returns them. */
	static String[] signIn() {
		// token[0] is the access token and token[1] is its secret.
		String[] token = StandInApi.issueAccessToken();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.obvatro.settings", 0).edit()
				.putString("oauth_token", token[0]).putString("oauth_token_secret", token[1]).commit();
		return token;
	}

	/**
	 * Runs each started service's intent, in order, as Android would, until none is left: an
	 * IntentService instance handles the intents queued for it, in order, and is destroyed after
	 * the last; another service runs until it stops itself.
	 */
	static void runServices() throws Exception {
		// onHandleIntent is protected. It is called by reflection so each intent runs here, on
		// this thread, before the next.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		ShadowApplication started = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Services started while others run are queued too, and this loop runs them as well.
		while ((intent = started.getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			if (controller.get() instanceof IntentService) {
				handle.invoke(controller.get(), intent);
				// Consecutive intents for the same component go to the same instance. The first
				// intent for another component ends the run.
				while (started.peekNextStartedService() != null
						&& intent.getComponent().equals(started.peekNextStartedService().getComponent())) {
					handle.invoke(controller.get(), started.getNextStartedService());
				}
				controller.destroy();
			} else {
				// Flags 0 and start id 1, as Android gives a first start.
				Service service = controller.startCommand(0, 1).get();
				waitFor(() -> shadowOf(service).isStoppedBySelf());
			}
			// Results a service posted to the main thread run before the next service starts.
			idle();
		}
	}

	/** From the signed-in dashboard, its syncs run, taps an action and opens the screen it starts. */
	static <T extends Activity> T fromDashboard(String action, Class<T> screen) throws Exception {
		ActivityDashBoard dashboard = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();
		runServices();
		click(dashboard, action);
		return Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup().get();
	}

	/** Runs what is queued on the main thread. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ten seconds for background work (loaders, downloads) to make this true. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of 20 ms makes ten seconds. The main thread runs before each check, so a
		// condition already true returns without sleeping.
		for (int i = 0; i < 500; i++) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** The shown view whose text is exactly this, or null. */
	static TextView withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	static TextView withText(View view, String text) {
		// A hidden view hides its whole subtree, so its children are never searched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Only an exact, whole-text match counts.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = withText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the shown view with this text; fails when the screen has none. */
	static void click(Activity activity, String text) {
		TextView view = withText(activity, text);
		if (view == null) {
			throw new AssertionError("nothing on screen says \"" + text + "\"");
		}
		view.performClick();
	}
}
