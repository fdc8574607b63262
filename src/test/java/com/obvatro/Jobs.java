package com.obvatro;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What the tests do for the user and for Android: find and tap what the screen shows. */
public class Jobs {

	/** The shown view whose text is exactly this, or null. */
	static TextView withText(Activity activity, String text) {
		return withText(activity.getWindow().getDecorView(), text);
	}

	static TextView withText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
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
