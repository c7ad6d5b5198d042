package com.kwad.components.ad.reward;

import android.content.Context;

/**
 * The reward page's handling of a click on one of its views.
 */
public interface RewardClickHandler {
	void handleClick(Context context, int itemId, int clickType);
}
