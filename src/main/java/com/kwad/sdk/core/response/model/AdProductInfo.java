/*
 * Public fields hold the product's texts exactly as given, and the getters return them unchanged.
 */
package com.kwad.sdk.core.response.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The product that the ad sells.
 */
public class AdProductInfo {
	public String           name;
	public String           icon;
	public String           price;
	public String           originPrice;
	public String           volume;
	public String           rating;
	/**
	 * Starts empty, but since the field is public it can be set to null; isCouponListEmpty covers
	 * both cases.
	 */
	public List<CouponInfo> couponList = new ArrayList<CouponInfo>();

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getPrice() {
		return price;
	}

	public String getOriginPrice() {
		return originPrice;
	}

	public String getVolume() {
		return volume;
	}

	public String getRating() {
		return rating;
	}

	public boolean isCouponListEmpty() {
		return couponList == null || couponList.isEmpty();
	}

	/**
	 * Returns null when the list is null or empty, so callers must test the result before
	 * formatting it.
	 */
	public CouponInfo getFirstCouponList() {
		return isCouponListEmpty() ? null : couponList.get(0);
	}
}
