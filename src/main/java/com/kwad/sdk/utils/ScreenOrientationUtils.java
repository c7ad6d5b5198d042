/*
 * Treats every orientation except landscape, including undefined, as portrait.
 */
package com.kwad.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenOrientationUtils {

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}
}
