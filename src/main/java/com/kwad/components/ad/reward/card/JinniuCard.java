/*
 * Fills a reward product card found under a given parent with product data from the ad template,
 * then animates it: three seconds after bind the card grows to its full height while the buy
 * button fades in, and five seconds after bind a highlight sweeps across the button three times.
 * The constructor looks up each child view once and keeps it in a field. bind builds a CardData
 * snapshot, hands it to bindView to fill those views, then posts both animations on the card root.
 * Clicks on the card root and on the buy button both go to the click handler, with different
 * arguments.
 */
package com.kwad.components.ad.reward.card;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwad.components.ad.reward.RewardClickHandler;
import com.kwad.components.ad.widget.KsPriceView;
import com.kwad.components.core.widget.KSCornerImageView;
import com.kwad.components.core.widget.KsLogoView;
import com.kwad.components.core.widget.KsStyledTextButton;
import com.kwad.sdk.R;
import com.kwad.sdk.core.imageloader.KSImageLoader;
import com.kwad.sdk.core.response.helper.AdInfoHelper;
import com.kwad.sdk.core.response.helper.AdTemplateHelper;
import com.kwad.sdk.core.response.model.AdInfo;
import com.kwad.sdk.core.response.model.AdProductInfo;
import com.kwad.sdk.core.response.model.AdTemplate;
import com.kwad.sdk.core.response.model.CouponInfo;
import com.kwad.sdk.utils.ScreenOrientationUtils;

public final class JinniuCard extends RewardPresenter implements View.OnClickListener {

	/**
	 * Receives the clicks of both the card root and the buy button, each sending its own pair of
	 * arguments.
	 */
	private RewardClickHandler         clickHandler;
	private ViewGroup                  parent;
	@Nullable
	private ViewGroup                  cardRoot;
	@Nullable
	private KSCornerImageView          iconView;
	@Nullable
	private TextView                   titleView;
	@Nullable
	private TextView                   descView;
	@Nullable
	private KsPriceView                priceView;
	@Nullable
	private TextView                   rightLabelView;
	@Nullable
	private KsStyledTextButton         buyButton;
	@Nullable
	private ImageView                  lightSweepView;
	@Nullable
	private View                       couponLayout;
	@Nullable
	private TextView                   couponView;
	@Nullable
	private TextView                   couponPrefixView;
	/**
	 * Supplied by the caller rather than looked up under parent; in portrait its margin params and
	 * original bottom margin are handed to the height listener during the expand animation.
	 */
	@Nullable
	private KsLogoView                 logoView;

	/**
	 * Each view is looked up under parent and is null when the layout lacks that id, so later code
	 * checks each view before using it.
	 */
	public JinniuCard(RewardClickHandler clickHandler, ViewGroup parent, KsLogoView logoView) {
		this.clickHandler = clickHandler;
		this.logoView = logoView;
		this.parent = parent;
		cardRoot = this.parent.findViewById(R.id.ksad_reward_jinniu_root);
		iconView = this.parent.findViewById(R.id.ksad_reward_jinniu_icon);
		titleView = this.parent.findViewById(R.id.ksad_reward_jinniu_title);
		descView = this.parent.findViewById(R.id.ksad_reward_jinniu_desc);
		priceView = this.parent.findViewById(R.id.ksad_reward_jinniu_price);
		rightLabelView = this.parent.findViewById(R.id.ksad_reward_jinniu_right_label);
		buyButton = this.parent.findViewById(R.id.ksad_reward_jinniu_btn_buy);
		lightSweepView = this.parent.findViewById(R.id.ksad_reward_jinniu_light_sweep);
		couponLayout = this.parent.findViewById(R.id.ksad_reward_jinniu_coupon_layout);
		couponView = this.parent.findViewById(R.id.ksad_reward_jinniu_coupon);
		couponPrefixView = this.parent.findViewById(R.id.ksad_reward_jinniu_coupon_prefix);
		if (cardRoot != null) {
			cardRoot.setOnClickListener(this);
		}
		if (buyButton != null) {
			buyButton.setOnClickListener(this);
		}
		// In landscape the card width is replaced with the horizontal dimension, but only when the
		// card has FrameLayout params; other params keep the layout's width.
		Context context = cardRoot.getContext();
		if (!ScreenOrientationUtils.isPortrait(context)) {
			ViewGroup.LayoutParams params = cardRoot.getLayoutParams();
			if (params instanceof FrameLayout.LayoutParams) {
				FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) params;
				frameParams.width = context.getResources()
						.getDimensionPixelSize(R.dimen.ksad_reward_follow_card_width_horizontal);
				cardRoot.setLayoutParams(frameParams);
			}
		}
	}

	@Override
	public final ViewGroup getRootView() {
		return cardRoot;
	}

	@Override
	public final void bind(RewardShowParams model) {
		super.bind(model);
		if (model == null) {
			return;
		}
		AdInfo adInfo = AdTemplateHelper.getAdInfo(model.getAdTemplate());
		AdProductInfo product = AdInfoHelper.getProductInfo(adInfo);
		CardData cardData = new CardData();
		cardData.name = product.getName();
		// An empty product name falls back to the ad title, so the title view still has text for
		// products without a name.
		if (TextUtils.isEmpty(cardData.name)) {
			cardData.name = AdInfoHelper.getAdTitle(adInfo);
		}
		cardData.buttonText = AdInfoHelper.getActionBarText(adInfo);
		cardData.iconUrl = product.getIcon();
		cardData.description = AdInfoHelper.getAdDescription(adInfo);
		cardData.price = product.getPrice();
		cardData.originPrice = product.getOriginPrice();
		cardData.volume = product.getVolume();
		cardData.rating = product.getRating();
		// Only the first coupon is used; coupon and its prefix stay null when the list is empty or
		// its first entry is null, and bindView then hides the coupon layout.
		if (!product.isCouponListEmpty()) {
			CouponInfo couponInfo = product.getFirstCouponList();
			if (couponInfo != null) {
				cardData.coupon = CouponInfo.jinniuFormatCoupon(couponInfo);
				cardData.couponPrefix = couponInfo.getFormattedJinniuPrefix();
			}
		}
		bindView(model.getAdTemplate(), cardData);
		if (cardRoot != null) {
			// Runs three seconds after bind; if the card height is still 0 or it has no layout
			// params, animatorSet stays null and nothing is animated.
			cardRoot.postDelayed(new Runnable() {
				@Override
				public final void run() {
					AnimatorSet animatorSet = null;
					int cardHeight = cardRoot.getHeight();
					if (cardHeight > 0 && cardRoot.getLayoutParams() != null) {
						int targetHeight = cardRoot.getResources()
								.getDimensionPixelSize(R.dimen.ksad_reward_jinniu_card_height_full);

						// Grows from the current measured height to the full-height dimension over
						// 500 ms, for example from 200 px to 320 px.
						ValueAnimator expandAnim = ValueAnimator.ofInt(cardHeight, targetHeight);
						expandAnim.setDuration(500L);
						Interpolator expandInterp = PathInterpolatorCompat.create(0.51f, 0.0f, 0.67f, 1.0f);
						expandAnim.setInterpolator(expandInterp);
						// Only in portrait, and only when the logo has margin params, is an update
						// listener added; it gets the start height, the logo's margin params and
						// its original bottom margin.
						if (ScreenOrientationUtils.isPortrait(cardRoot.getContext())
								&& logoView != null
								&& logoView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
							ViewGroup.MarginLayoutParams marginLp
									= (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
							int originMarginBottom = marginLp.bottomMargin;
							expandAnim.addUpdateListener(new JinniuCardHeightListener(JinniuCard.this,
									cardHeight, marginLp, originMarginBottom, logoView, cardRoot));
						}

						AnimatorSet buttonAnimator = new AnimatorSet();
						// Holding alpha at 0 for 200 ms and then fading from 0 to 1 over 300 ms
						// makes the button sequence last 500 ms, the same as the height expansion
						// it plays alongside.
						ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(buyButton, "alpha", 0.0F, 0.0F);
						hideAnimator.setDuration(200);
						Interpolator showInterp = PathInterpolatorCompat.create(0.86f, 0.0f, 0.83f, 1.0f);

						Animator showAnimator = ObjectAnimator.ofFloat(buyButton, "alpha", 0, 1);
						showAnimator.setDuration(300);
						showAnimator.setInterpolator(showInterp);
						buttonAnimator.playSequentially(hideAnimator, showAnimator);

						animatorSet = new AnimatorSet();
						animatorSet.playTogether(expandAnim, buttonAnimator);
					}
					if (animatorSet != null) {
						animatorSet.start();
					}
				}
			}, 3000L);

			// Runs five seconds after bind and is skipped when the button is null or not yet
			// measured (width 0).
			cardRoot.postDelayed(new Runnable() {
				@Override
				public final void run() {
					if (buyButton == null) {
						return;
					}
					int width = buyButton.getWidth();
					if (width == 0) {
						return;
					}
					// The sweep target is the button width plus the sweep strip width; for
					// example, a 300 px button and a 60 px strip give translationX 360.
					float distance = width;
					AnimatorSet animatorSet = null;
					// If the sweep view is missing or has no width, animatorSet stays null and
					// nothing plays.
					if (lightSweepView != null && lightSweepView.getWidth() > 0) {
						distance += lightSweepView.getResources()
								.getDimension(R.dimen.ksad_jinniu_light_sweep_width);

						ObjectAnimator lightTrans = ObjectAnimator.ofFloat(
								lightSweepView,
								"translationX",
								distance
						);
						lightTrans.setDuration(1000L);
						Interpolator lightInterp = PathInterpolatorCompat.create(0.42f, 0.0f, 1.0f, 1.0f);
						lightTrans.setInterpolator(lightInterp);

						// Holding alpha at 1 for 1000 ms adds a pause after each sweep, so one
						// pass takes 2000 ms.
						ObjectAnimator intervalAnim = ObjectAnimator.ofFloat(lightSweepView, "alpha", 1.0F, 1.0F);
						intervalAnim.setDuration(1000L);
						animatorSet = new AnimatorSet();
						animatorSet.playSequentially(lightTrans, intervalAnim);
					}
					final AnimatorSet sweepAnimator = animatorSet;
					if (sweepAnimator != null) {
						// replay the light sweep until it has played three times
						sweepAnimator.addListener(new AnimatorListenerAdapter() {
							// Starts at 1 because the first start counts as a play: the first end
							// restarts and sets 2, the second restarts and sets 3, and the third
							// end returns, giving three passes of about 6000 ms in total.
							private int playCount = 1;
							@Override
							public final void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								if (playCount >= 3) {
									return;
								}
								sweepAnimator.start();
								playCount++;
							}
						});
						sweepAnimator.start();
					}
				}
			}, 5000L);
		}
	}

	/**
	 * Writes the CardData strings into whichever views exist; text fields with empty values leave
	 * the layout's existing text in place.
	 */
	private void bindView(@NonNull AdTemplate adTemplate, CardData cardData) {
		if (cardData == null) {
			return;
		}
		KSImageLoader.loadAppIcon(iconView, cardData.iconUrl, adTemplate, 4);
		if (titleView != null) {
			titleView.setText(cardData.name);
		}
		if (descView != null) {
			descView.setText(cardData.description);
		}
		if (priceView != null) {
			int endOriginPriceSize = priceView.getResources()
					.getDimensionPixelSize(R.dimen.ksad_reward_jinniu_end_origin_text_size);
			int endOriginPriceColor = priceView.getResources()
					.getColor(R.color.ksad_jinniu_end_origin_color);
			// Current and original price use the same size dimension, and the original price also
			// gets its own color before showPrice renders both.
			priceView.getConfig()
					.setPriceTextSize(endOriginPriceSize)
					.setOriginPriceTextSize(endOriginPriceSize)
					.setOriginPriceTextColor(endOriginPriceColor);
			priceView.showPrice(cardData.price, cardData.originPrice, true);
		}
		if (rightLabelView != null) {
			// Only one label is shown: volume wins over rating, and with neither the label is
			// hidden.
			if (!TextUtils.isEmpty(cardData.getVolume())) {
				rightLabelView.setText(cardData.getVolume());
			} else if (!TextUtils.isEmpty(cardData.getRating())) {
				rightLabelView.setText(cardData.getRating());
			} else {
				rightLabelView.setVisibility(View.GONE);
			}
		}
		if (couponView != null && !TextUtils.isEmpty(cardData.getCoupon())) {
			couponView.setText(cardData.getCoupon());
		}
		if (buyButton != null && !TextUtils.isEmpty(cardData.getButtonText())) {
			buyButton.setText(cardData.getButtonText());
		}

		// Coupon layout visibility depends only on the coupon text: empty text hides the whole
		// block, including the prefix set below.
		int visibility = TextUtils.isEmpty(cardData.getCoupon()) ? View.GONE : View.VISIBLE;
		if (couponLayout != null) {
			couponLayout.setVisibility(visibility);
		}
		if (couponPrefixView != null && !TextUtils.isEmpty(cardData.getCouponPrefix())) {
			couponPrefixView.setText(cardData.getCouponPrefix());
		}
	}

	@Override
	public final void onClick(View v) {
		if (v.equals(cardRoot)) {
			clickHandler.handleClick(v.getContext(), 118, 2);
		} else if (v.equals(buyButton)) {
			clickHandler.handleClick(v.getContext(), 1, 1);
		}
	}

	/**
	 * Plain holder filled in bind and read by bindView, partly through direct field access and
	 * partly through getters; each bind creates a new instance.
	 */
	static final class CardData {
		String  iconUrl;
		String  name;
		String  description;
		String  price;
		String  originPrice;
		@Nullable
		String  coupon;
		String  buttonText;
		String  volume;
		String  rating;
		String  couponPrefix;

		public final String getCoupon() {
			return coupon;
		}

		public final String getButtonText() {
			return buttonText;
		}

		public final String getVolume() {
			return volume;
		}

		public final String getRating() {
			return rating;
		}

		public final String getCouponPrefix() {
			return couponPrefix;
		}
	}
}
