package com.kwad.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public final class UiThreadHelper {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Runs the task on the main thread after delay ms; token lets the caller's posts be told apart. */
	public static void runDelayed(Runnable runnable, Object token, long delay) {
		// Uptime stops in deep sleep, so the delay pauses while the device sleeps.
		handler.postAtTime(runnable, token, SystemClock.uptimeMillis() + delay);
	}
}
