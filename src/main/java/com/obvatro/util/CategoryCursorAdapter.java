package com.obvatro.util;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;

import com.dalvifen.android.R;

/**
 * Lists every category of the tree in one list, each name indented by its depth column (1 for
 * top-level categories, 2 and 3 below them).
 */
public class CategoryCursorAdapter extends SimpleCursorAdapter {
	private static final int INDENT_DP = 16;

	public CategoryCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The superclass binds the name first; only its left padding is changed afterwards.
		super.bindView(view, context, cursor);
		int depth = cursor.getInt(cursor.getColumnIndex("depth"));
		// Example: depth 2 at density 1.5 is 2 x 16 x 1.5 = 48 px; adding 0.5 before the cast
		// rounds to the nearest pixel.
		int indent = (int) (depth * INDENT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
		View name = view.findViewById(R.id.category_name);
		// Set on every bind, so a recycled row never keeps another depth's indent.
		name.setPadding(indent, name.getPaddingTop(), name.getPaddingRight(), name.getPaddingBottom());
	}
}
