/*
 * Looks up an ad's product, title, action bar text and description. Only getProductInfo returns
 * null for a null adInfo; the other getters need a non-null one.
 */
package com.kwad.sdk.core.response.helper;

import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdProductInfo;

public final class AdInfoHelper {

	public static AdProductInfo getProductInfo(AdInfo adInfo) {
		return adInfo == null ? null : adInfo.productInfo;
	}

	public static String getAdTitle(AdInfo adInfo) {
		return adInfo.adTitle;
	}

	public static String getActionBarText(AdInfo adInfo) {
		return adInfo.actionBarText;
	}

	public static String getAdDescription(AdInfo adInfo) {
		return adInfo.adDescription;
	}
}
