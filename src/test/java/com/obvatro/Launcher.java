/*
 * Runs the Phone test through JUnitCore as a plain program. The test starts StandInApi, builds the
 * dashboard under Robolectric, runs the main looper and prints the screen's title and visible
 * texts. Failures are printed to standard error and give a non-zero exit status.
 */
package com.obvatro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInApi;

/**
 * The README's start: starts the stand-in API, then launches ActivityDashBoard under Robolectric
 * as the phone would, and prints what its screen shows.
 */
public class Launcher {

	public static void main(String[] args) {
		// Robolectric needs its own runner, so the work sits in a JUnit test that main runs.
		Result result = JUnitCore.runClasses(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The exit status is 0 only when the test passed, and 1 otherwise.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Phone {
		@Test
		public void launch() {
			StandInApi.start();
			Activity activity = Robolectric.buildActivity(ActivityDashBoard.class).setup().get();
			// Runs what the dashboard posted while starting, so the printed screen is the one it
			// settles on.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + activity.getTitle() + " ==");
			print(activity.getWindow().getDecorView());
		}
	}

	/** Prints each visible text, buttons in brackets, in screen order. */
	static void print(View view) {
		// A hidden view's whole subtree is skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button extends TextView, so it is tested first to get its brackets. Empty TextViews
		// print nothing.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
