package com.obvatro.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Lays a ListAdapter's item views in one horizontally scrolling row, refilled whenever the
 * adapter's data changes; a tapped item is passed to the OnItemClickListener with its position.
 */
public class HorizontalListView extends HorizontalScrollView {
	private final LinearLayout mRow;
	private ListAdapter mAdapter;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			refill();
		}

		@Override
		public void onInvalidated() {
			refill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		// A HorizontalScrollView takes a single child, so every item goes into this row.
		addView(mRow);
	}

	/**
	 * The first fill is posted, so it runs after the caller has finished setting up, as a list
	 * fills on its first layout.
	 */
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		post(new Runnable() {
			public void run() {
				// refill clears the row first, so a fill already caused by a data change is not
				// duplicated.
				refill();
			}
		});
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	private void refill() {
		mRow.removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			final int position = i;
			// convertView is always null, so the adapter builds a new view for every item on each
			// refill.
			View child = mAdapter.getView(position, null, mRow);
			child.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						// The AdapterView argument is null here; listeners must not use it.
						mOnItemClickListener.onItemClick(null, v, position, mAdapter.getItemId(position));
					}
				}
			});
			mRow.addView(child);
		}
	}
}
