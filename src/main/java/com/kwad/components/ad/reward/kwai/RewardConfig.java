package com.kwad.components.ad.reward.kwai;

/**
 * Settings of the reward page.
 */
public final class RewardConfig {

	/** How long the coupon dialog's background fades, in ms. */
	public static final LongItem couponDialogDuration = new LongItem(1500L);

	public static final class LongItem {
		/**
		 * No setter, and only this package can construct items.
		 */
		private long value;

		LongItem(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
}
