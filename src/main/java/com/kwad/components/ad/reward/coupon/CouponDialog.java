/*
 * Builds a coupon pop-up from its own inflated layout, fills it from the first coupon of the ad's
 * product, and plays a fixed sequence. The card scales in, then the backdrop fades out over a
 * configured duration. After that same duration the card shrinks and fades, and it also slides
 * toward the start location when one was given. bind sets the text and posts the entry animation,
 * so it must run after construction for anything to show. The action button reports to the
 * optional listener.
 */
package com.kwad.components.ad.reward.coupon;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwad.components.ad.reward.card.RewardPresenter;
import com.kwad.components.ad.reward.card.RewardShowParams;
import com.kwad.components.ad.reward.kwai.RewardConfig;
import com.kwad.sdk.R;
import com.kwad.sdk.core.report.AdReportManager;
import com.kwad.sdk.core.response.helper.AdInfoHelper;
import com.kwad.sdk.core.response.helper.AdTemplateHelper;
import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdProductInfo;
import com.kwad.sdk.core.response.model.CouponInfo;
import com.kwad.sdk.utils.UiThreadHelper;
import com.kwad.sdk.widget.kwai.ViewLocationHelper;

public final class CouponDialog extends RewardPresenter implements View.OnClickListener {

	private final ViewGroup rootView;
	@Nullable
	CouponDialogListener   listener;
	private       View     cardView;
	private       ImageView bgView;
	private       TextView  titleView;
	private       TextView  contentView;
	private       TextView  descView;
	private       Button    actionButton;
	/**
	 * Screen position, x then y, that the card moves toward on exit; null, or fewer than two
	 * entries, means the card shrinks in place.
	 */
	private       int []    originLocation;

	/**
	 * Inflating with attachToRoot false lets parent supply layout params without adding the view
	 * to it here.
	 */
	public CouponDialog(Context context, @Nullable ViewGroup parent, @Nullable int [] location) {
		originLocation = location;

		rootView = (ViewGroup) LayoutInflater.from(context)
				.inflate(R.layout.ksad_reward_coupon_dialog, parent, false);
		cardView = rootView.findViewById(R.id.ksad_coupon_dialog_card);
		bgView = rootView.findViewById(R.id.ksad_coupon_dialog_bg);
		titleView = rootView.findViewById(R.id.ksad_coupon_dialog_title);
		contentView = rootView.findViewById(R.id.ksad_coupon_dialog_content);
		descView = rootView.findViewById(R.id.ksad_coupon_dialog_desc);
		actionButton = rootView.findViewById(R.id.ksad_coupon_dialog_btn_action);
		actionButton.setOnClickListener(this);
	}

	@Override
	public final ViewGroup getRootView() {
		return rootView;
	}

	@Override
	public final void bind(final RewardShowParams params) {
		super.bind(params);
		CouponViewModel couponVM = null;
		AdInfo adInfo = AdTemplateHelper.getAdInfo(params.getAdTemplate());
		AdProductInfo productInfo = AdInfoHelper.getProductInfo(adInfo);
		// Only the first coupon in the product's list is shown; with no product, no list, an empty
		// list or a null first entry, every text view keeps its layout text while the animations
		// still run.
		if (productInfo != null && productInfo.couponList != null && productInfo.couponList.size() > 0) {
			CouponInfo coupon = productInfo.couponList.get(0);
			if (coupon != null) {
				couponVM = new CouponViewModel(coupon);
			}
		}
		if (couponVM != null) {
			if (titleView != null) {
				titleView.setText(couponVM.title);
			}
			if (contentView != null) {
				int prefixSize = rootView.getContext()
						.getResources()
						.getDimensionPixelSize(R.dimen.ksad_coupon_dialog_value_prefix_text_size);
				// The span covers only index 0, the ¥ sign, so only that sign takes the prefix
				// size; for example, value 20 shows as ¥20 with just the ¥ resized.
				AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(prefixSize);
				SpannableString value = new SpannableString("¥" + couponVM.value);
				value.setSpan(sizeSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				contentView.setText(value);
			}
			if (descView != null) {
				descView.setText(couponVM.condition);
			}
			if (actionButton != null) {
				actionButton.setText(couponVM.actionWords);
			}
		}
		// Read once so the backdrop fade and the delay before the exit animation use the same
		// length.
		final long duration = RewardConfig.couponDialogDuration.getValue();
		// Posted to the root's message queue so the entry animation starts on a later frame rather
		// than inside bind.
		rootView.post(new Runnable() {
			@Override
			public final void run() {
				ObjectAnimator cardScaleX = ObjectAnimator.ofFloat(cardView, "scaleX", 0.0F, 1.0F);
				ObjectAnimator cardScaleY = ObjectAnimator.ofFloat(cardView, "scaleY", 0.0F, 1.0F);
				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.setDuration(300L);
				animatorSet.playTogether(cardScaleX, cardScaleY);
				animatorSet.addListener(new AnimatorListenerAdapter() {
					@Override
					public final void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The listener removes itself, so the report and the exit chain run only
						// once even if this animator is started again.
						animatorSet.removeListener(this);
						AdReportManager.reportAction(params.getAdTemplate(), 169, null);
						// Fades the backdrop from whatever alpha it has now, not from 1.
						ObjectAnimator bgAlpha = ObjectAnimator.ofFloat(bgView,
								"alpha", bgView.getAlpha(), 0);
						bgAlpha.setDuration(duration);
						bgAlpha.start();
						UiThreadHelper.runDelayed(new Runnable() {
							@Override
							public final void run() {
								// shrink the card, move it toward the origin location if known, and fade it out
								Interpolator interpolator
										= PathInterpolatorCompat.create(0.89f, 0.02f, 0.72f, 1.0f);

								ObjectAnimator scaleX = ObjectAnimator.ofFloat(cardView, "scaleX", 1.0f, 0);
								ObjectAnimator scaleY = ObjectAnimator.ofFloat(cardView, "scaleY", 1.0f, 0);
								scaleX.setInterpolator(interpolator);
								scaleY.setInterpolator(interpolator);
								scaleX.setDuration(500L);
								scaleY.setDuration(500L);
								ObjectAnimator translateX = null;
								ObjectAnimator translateY = null;
								// The offset is the origin minus the card's current location; for
								// example, origin (100, 1500) with the card at (300, 800) gives
								// translationX -200 and translationY 700.
								if (originLocation != null && originLocation.length >= 2) {
									int[] targetPos = ViewLocationHelper.getViewLocation(cardView);
									if (targetPos != null) {
										Interpolator interp = PathInterpolatorCompat.create(0.33f, 0.0f, 0.83f, 1.0f);
										translateX = ObjectAnimator.ofFloat(
												cardView,
												"translationX",
												originLocation[0] - targetPos[0]
										);
										translateY = ObjectAnimator.ofFloat(
												cardView,
												"translationY",
												originLocation[1] - targetPos[1]
										);
										translateX.setInterpolator(interp);
										translateY.setInterpolator(interp);
										translateX.setDuration(500L);
										translateY.setDuration(500L);
									}
								}
								// Alpha holds at 1 for 200 ms, then drops to 0 over 200 ms, so the
								// card is invisible at 400 ms while the 500 ms scale and move are
								// still finishing.
								ObjectAnimator visibleAnim = ObjectAnimator.ofFloat(cardView, "alpha", 1.0f, 1.0f);
								visibleAnim.setDuration(200);
								ObjectAnimator invisibleAnim = ObjectAnimator.ofFloat(cardView, "alpha", 1.0f, 0);
								invisibleAnim.setDuration(200);
								AnimatorSet alphaSet = new AnimatorSet();
								alphaSet.playSequentially(visibleAnim, invisibleAnim);
								AnimatorSet exitAnimator = new AnimatorSet();
								if (translateX != null) {
									exitAnimator.playTogether(scaleX, scaleY, alphaSet, translateX, translateY);
								} else {
									exitAnimator.playTogether(scaleX, scaleY, alphaSet);
								}
								// The end of the exit animation is handled by
								// CouponAnimationListener, which gets this dialog and the exit
								// animator.
								exitAnimator.addListener(new CouponAnimationListener(CouponDialog.this, exitAnimator));
								exitAnimator.start();
							}
						}, null, duration);
					}
				});
				animatorSet.start();
			}
		});
	}

	@Override
	public final void onClick(View v) {
		if (v.equals(actionButton) && listener != null) {
			listener.onActionClick();
		}
	}

	public interface CouponDialogListener {
		void onClose();
		void onActionClick();
	}

	static final class CouponViewModel {
		CharSequence title;
		CharSequence value;
		CharSequence condition;
		CharSequence actionWords;

		public CouponViewModel(@NonNull CouponInfo coupon) {
			title = coupon.displayTitle;
			value = coupon.displayValue;
			// A non-empty displayBase is placed into the threshold template, so 50 gives 满50可用;
			// otherwise the condition line is empty.
			condition = !TextUtils.isEmpty(coupon.displayBase)
					? String.format("满%s可用", coupon.displayBase)
					: "";
			actionWords = coupon.displayActionWords;
		}
	}
}
