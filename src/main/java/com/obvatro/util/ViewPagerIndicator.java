/*
 * Three equally weighted TextViews in a row hold the previous, current and next titles, with the
 * side ones in grey. init must run before the pager sends any page change, because showPosition
 * reads the provider and page count that init sets. Each onPageSelected redraws all three titles
 * from the provider. The scroll callbacks do nothing, so the titles change only once a page is
 * selected.
 */
package com.obvatro.util;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the current page's title of a ViewPager with the previous and next titles beside it, and
 * follows the pager as its page change listener.
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
	private final TextView mPrevious;
	private final TextView mCurrent;
	private final TextView mNext;
	private PageInfoProvider mProvider;
	private int mPageCount;
	private int mCurrentPosition;

	public interface PageInfoProvider {
		String getTitle(int pos);
	}

	public interface OnClickListener {
		void onPreviousClicked(View v);

		void onCurrentClicked(View v);

		void onNextClicked(View v);
	}

	public ViewPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		mPrevious = addTitle(context);
		mCurrent = addTitle(context);
		mNext = addTitle(context);
		mPrevious.setTextColor(Color.GRAY);
		mNext.setTextColor(Color.GRAY);
	}

	private TextView addTitle(Context context) {
		TextView title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		// Width 0 with weight 1 splits the row into equal thirds, whatever the length of each
		// title.
		addView(title, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return title;
	}

	public void init(int startPosition, int pageCount, PageInfoProvider provider) {
		mPageCount = pageCount;
		mProvider = provider;
		showPosition(startPosition);
	}

	/**
	 * At the edges a side stays blank. With 5 pages, position 0 shows no previous title and
	 * position 4 shows no next, while position 2 shows titles 1, 2 and 3.
	 */
	private void showPosition(int position) {
		mCurrentPosition = position;
		mPrevious.setText(position > 0 ? mProvider.getTitle(position - 1) : "");
		mCurrent.setText(mProvider.getTitle(position));
		mNext.setText(position < mPageCount - 1 ? mProvider.getTitle(position + 1) : "");
	}

	/**
	 * Colours the current page's title, from red, green and blue values 0 to 255.
	 */
	public void setFocusedTextColor(int[] rgb) {
		mCurrent.setTextColor(Color.rgb(rgb[0], rgb[1], rgb[2]));
	}

	/**
	 * This overload takes the indicator's own OnClickListener, not View's, and sends each title's
	 * click to its own callback.
	 */
	public void setOnClickListener(final OnClickListener listener) {
		mPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onPreviousClicked(v);
			}
		});
		mCurrent.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onCurrentClicked(v);
			}
		});
		mNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listener.onNextClicked(v);
			}
		});
	}

	/**
	 * The last position passed to init or onPageSelected, not a position mid-scroll.
	 */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	@Override
	public void onPageSelected(int position) {
		showPosition(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
