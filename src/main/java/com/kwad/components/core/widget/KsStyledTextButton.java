/*
 * Button subclass with only the inflation constructor; all of its behavior comes from Button.
 */
package com.kwad.components.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A text button.
 */
public class KsStyledTextButton extends android.widget.Button {

	public KsStyledTextButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
