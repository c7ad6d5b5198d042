/*
 * ImageView subclass that adds nothing beyond the inflation constructor with context and
 * attributes.
 */
package com.kwad.components.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The product icon.
 */
public class KSCornerImageView extends android.widget.ImageView {

	public KSCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
