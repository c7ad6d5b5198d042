/*
 * Debug and error logging to Android's log, with every message under the one tag DataAcqu.
 */
package com.zenratra.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "DataAcqu";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
