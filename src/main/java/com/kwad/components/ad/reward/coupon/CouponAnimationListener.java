package com.kwad.components.ad.reward.coupon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.ViewGroup;

/**
 * At the end of the dialog's exit animation, takes its root view out of its parent and tells the
 * dialog's listener.
 */
final class CouponAnimationListener extends AnimatorListenerAdapter {

	private final CouponDialog dialog;
	private final AnimatorSet  animatorSet;

	CouponAnimationListener(CouponDialog dialog, AnimatorSet animatorSet) {
		this.dialog = dialog;
		this.animatorSet = animatorSet;
	}

	@Override
	public final void onAnimationEnd(Animator animation) {
		// Removed first so a later run of the same set neither detaches the view nor closes again.
		animatorSet.removeListener(this);
		ViewGroup root = dialog.getRootView();
		// The root may already be out of its parent.
		if (root.getParent() instanceof ViewGroup) {
			((ViewGroup) root.getParent()).removeView(root);
		}
		if (dialog.listener != null) {
			dialog.listener.onClose();
		}
	}
}
