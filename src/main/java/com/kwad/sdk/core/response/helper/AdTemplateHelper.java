/*
 * Picks a template's first ad. A null template or an empty list gives null, so callers must check
 * the result.
 */
package com.kwad.sdk.core.response.helper;

import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdTemplate;

public final class AdTemplateHelper {

	/** The template's first ad, or null. */
	public static AdInfo getAdInfo(AdTemplate adTemplate) {
		if (adTemplate == null || adTemplate.adInfoList.isEmpty()) {
			return null;
		}
		return adTemplate.adInfoList.get(0);
	}
}
