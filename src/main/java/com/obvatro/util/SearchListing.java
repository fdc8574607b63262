/*
 * Holds one search result's fields, filled through its setters and read by ListingsAdapter rows;
 * its identity rests on the listing id alone.
 */
package com.obvatro.util;

/**
 * One search result. Two results with the same listing id are equal, so a set of results holds a
 * listing once.
 */
public class SearchListing {
	private int listingId;
	private String name;
	private String priceDetails;
	private String city;
	private String primaryThumb;
	private boolean isBusiness;

	public int getListingId() {
		return listingId;
	}

	public void setListingId(int listingId) {
		this.listingId = listingId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPriceDetails() {
		return priceDetails;
	}

	public void setPriceDetails(String priceDetails) {
		this.priceDetails = priceDetails;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * ListingsAdapter treats the text "null" here as no thumbnail and shows its placeholder.
	 */
	public String getPrimaryThumb() {
		return primaryThumb;
	}

	public void setPrimaryThumb(String primaryThumb) {
		this.primaryThumb = primaryThumb;
	}

	public boolean isBusiness() {
		return isBusiness;
	}

	public void setIsBusiness(boolean isBusiness) {
		this.isBusiness = isBusiness;
	}

	/**
	 * Only listingId is compared, so two results with the same id but different names or prices
	 * are equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof SearchListing && ((SearchListing) o).listingId == listingId;
	}

	/**
	 * Returning the id itself keeps hashing consistent with equals: listing 42 hashes to 42, so
	 * equal results always share a bucket.
	 */
	@Override
	public int hashCode() {
		return listingId;
	}
}
