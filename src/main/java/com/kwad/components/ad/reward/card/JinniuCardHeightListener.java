/*
 * Animator update listener that resizes the card on each frame and moves the logo's bottom margin
 * by the same change in height.
 */
package com.kwad.components.ad.reward.card;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sets the card's height to the animated value and grows the logo's bottom margin by as much as
 * the card has grown.
 */
final class JinniuCardHeightListener implements ValueAnimator.AnimatorUpdateListener {

	private final int                          startHeight;
	private final ViewGroup.MarginLayoutParams logoParams;
	private final int                          originMarginBottom;
	private final View                         logoView;
	private final View                         cardView;

	JinniuCardHeightListener(JinniuCard card, int startHeight, ViewGroup.MarginLayoutParams logoParams,
			int originMarginBottom, View logoView, View cardView) {
		this.startHeight = startHeight;
		this.logoParams = logoParams;
		this.originMarginBottom = originMarginBottom;
		this.logoView = logoView;
		this.cardView = cardView;
	}

	@Override
	public final void onAnimationUpdate(ValueAnimator animation) {
		// The animator must produce Integer values, as ValueAnimator.ofInt does. Example:
		// startHeight 200, originMarginBottom 16 and an animated value of 260 give a margin of 76.
		// A value below startHeight shrinks the margin.
		int height = (Integer) animation.getAnimatedValue();
		ViewGroup.LayoutParams params = cardView.getLayoutParams();
		params.height = height;
		cardView.setLayoutParams(params);
		logoParams.bottomMargin = originMarginBottom + height - startHeight;
		logoView.setLayoutParams(logoParams);
	}
}
