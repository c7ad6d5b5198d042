package com.kwad.components.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The ad's logo on the reward page.
 */
public class KsLogoView extends android.widget.FrameLayout {

	public KsLogoView(Context context, AttributeSet attrs) {
		// The two-argument constructor lets layouts inflate it from XML.
		super(context, attrs);
	}
}
