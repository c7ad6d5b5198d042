package com.kwad.sdk.widget.kwai;

import android.view.View;

public final class ViewLocationHelper {

	/** Where the view is on screen: {x, y}. */
	public static int[] getViewLocation(View view) {
		// A new array each call, so callers may keep or change it.
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return location;
	}
}
