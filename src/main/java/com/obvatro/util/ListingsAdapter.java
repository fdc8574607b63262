package com.obvatro.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvifen.android.R;

import java.util.Collection;

/**
 * Shows search results in item_listing rows: name, price details, city, thumbnail and the business
 * badge.
 */
public class ListingsAdapter extends ArrayAdapter<SearchListing> {
	private final LayoutInflater mInflater;
	/**
	 * One downloader serves all rows; each thumbnail's tag decides which download is shown.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	public ListingsAdapter(Context context) {
		super(context, R.layout.item_listing);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the shown results with the given ones, in their order.
	 */
	public void setData(Collection<SearchListing> data) {
		clear();
		for (SearchListing item : data) {
			add(item);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row comes back as it was; every field below is set again, so nothing carries
		// over from its earlier listing.
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.item_listing, parent, false);
		}
		SearchListing item = getItem(position);

		((TextView) view.findViewById(R.id.listing_text)).setText(item.getName());
		((TextView) view.findViewById(R.id.listing_price_details)).setText(item.getPriceDetails());
		((TextView) view.findViewById(R.id.listing_city)).setText(item.getCity());

		ImageView thumb = (ImageView) view.findViewById(R.id.listing_thumb_icon);
		// The text "null", not a Java null, marks a listing with no thumbnail.
		if (item.getPrimaryThumb().equals("null")) {
			// Clearing the tag drops a download still running for the row's earlier listing.
			thumb.setTag(null);
			thumb.setImageResource(R.drawable.no_photo);
		} else {
			imageDownloader.download(item.getPrimaryThumb(), thumb);
		}

		// Set in both cases for the same reason.
		view.findViewById(R.id.listing_business).setVisibility(item.isBusiness() ? View.VISIBLE : View.GONE);
		return view;
	}
}
