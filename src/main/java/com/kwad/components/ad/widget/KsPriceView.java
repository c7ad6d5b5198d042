/*
 * Builds one spannable string per call. It holds the price in its size and then, only when asked
 * and non-empty, a space and the original price in its own size and color, struck through. Config
 * holds the three settings, and they are read at each call.
 */
package com.kwad.components.ad.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a price and, struck through, the original price, each in its configured size.
 */
public class KsPriceView extends TextView {

	private final Config config = new Config();

	public KsPriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Config getConfig() {
		return config;
	}

	public void showPrice(String price, String originPrice, boolean showOriginPrice) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		// Example: showPrice("99", "199", true) gives "¥99 ¥199". The first span covers 0..3, the
		// space at 3 is unstyled, and the three original-price spans cover 4..8.
		append(text, "¥" + price, new AbsoluteSizeSpan(config.priceTextSize));
		if (showOriginPrice && !TextUtils.isEmpty(originPrice)) {
			text.append(' ');
			append(text, "¥" + originPrice, new AbsoluteSizeSpan(config.originPriceTextSize),
					new ForegroundColorSpan(config.originPriceTextColor), new StrikethroughSpan());
		}
		setText(text);
	}

	private static void append(SpannableStringBuilder text, String part, Object... spans) {
		// start is taken before appending, so each span covers exactly the new part.
		// EXCLUSIVE_EXCLUSIVE keeps later appends out of the span.
		int start = text.length();
		text.append(part);
		for (Object span : spans) {
			text.setSpan(span, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static final class Config {
		/**
		 * AbsoluteSizeSpan reads these as pixels; a change takes effect at the next showPrice.
		 */
		int priceTextSize = 36;
		int originPriceTextSize = 24;
		int originPriceTextColor = Color.GRAY;

		public Config setPriceTextSize(int size) {
			priceTextSize = size;
			return this;
		}

		public Config setOriginPriceTextSize(int size) {
			originPriceTextSize = size;
			return this;
		}

		public Config setOriginPriceTextColor(int color) {
			originPriceTextColor = color;
			return this;
		}
	}
}
