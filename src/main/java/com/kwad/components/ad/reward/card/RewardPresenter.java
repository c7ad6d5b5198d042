package com.kwad.components.ad.reward.card;

import android.view.ViewGroup;

/**
 * A view on the reward page: bound to the ad being shown, with its root view.
 */
public abstract class RewardPresenter {

	protected RewardShowParams params;

	public void bind(RewardShowParams params) {
		// params is null until bind is called.
		this.params = params;
	}

	public abstract ViewGroup getRootView();
}
