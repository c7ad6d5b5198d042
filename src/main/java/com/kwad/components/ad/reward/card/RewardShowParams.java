package com.kwad.components.ad.reward.card;

import com.kwad.sdk.core.response.model.AdTemplate;

/**
 * What the reward page shows: its ad.
 */
public class RewardShowParams {

	private final AdTemplate adTemplate;

	public RewardShowParams(AdTemplate adTemplate) {
		// The ad is fixed for the params' lifetime; another ad needs new params.
		this.adTemplate = adTemplate;
	}

	public AdTemplate getAdTemplate() {
		return adTemplate;
	}
}
