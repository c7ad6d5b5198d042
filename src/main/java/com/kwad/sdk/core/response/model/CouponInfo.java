package com.kwad.sdk.core.response.model;

import android.text.TextUtils;

/**
 * A coupon of the product, in the words that the ad server gives for display.
 */
public class CouponInfo {
	public String displayTitle;
	public String displayValue;
	public String displayBase;
	public String displayActionWords;

	/**
	 * The coupon as the product card shows it: "满199减20", or "20元" without a base.
	 */
	public static String jinniuFormatCoupon(CouponInfo coupon) {
		// No value means nothing to show, so null; coupon itself must not be null.
		if (TextUtils.isEmpty(coupon.displayValue)) {
			return null;
		}
		if (TextUtils.isEmpty(coupon.displayBase)) {
			return coupon.displayValue + "元";
		}
		// Base 199 and value 20 give "满199减20".
		return "满" + coupon.displayBase + "减" + coupon.displayValue;
	}

	/**
	 * The label before the coupon on the product card: the coupon's title.
	 */
	public String getFormattedJinniuPrefix() {
		return displayTitle;
	}
}
