/*
 * Stand-in for the host SDK's logger, over android.util.Log.
 */
package com.mar.sdk.log;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
