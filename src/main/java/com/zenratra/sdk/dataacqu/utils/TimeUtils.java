package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;

/**
 * The SDK's clock: the device's time until it is calibrated against the server's, then the
 * server's time moved on by the time since boot.
 */
public class TimeUtils {

    private static TimeUtils instance;

    public boolean isCalibrated = false;
    private long serverTime;
    private long elapsedAtCalibration;

    public static synchronized TimeUtils getInstance() {
        if (instance == null) {
            instance = new TimeUtils();
        }
        return instance;
    }

    /**
     * 用服务器时间 (ms) 校准时钟
     */
    public synchronized void calibrate(long serverTimeMs) {
        serverTime = serverTimeMs;
        elapsedAtCalibration = SystemClock.elapsedRealtime();
        isCalibrated = true;
    }

    public synchronized long getTime() {
        if (!isCalibrated) {
            // Before calibration the device clock is used as is.
            return System.currentTimeMillis();
        }
        // elapsedRealtime ignores wall-clock changes: calibrated to 1,000,000 at elapsed 5,000,
        // elapsed 8,000 gives 1,003,000.
        return serverTime + SystemClock.elapsedRealtime() - elapsedAtCalibration;
    }
}
