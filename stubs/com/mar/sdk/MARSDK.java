/*
 * Stand-in for the host SDK (com.mar.sdk), which can't be had here. It is set up with the app's
 * context and settings, runs tasks on the main thread, holds the activity callback and passes the
 * activity's resume and pause to it, and hands the events that the tracking conditions watch to
 * their listeners.
 */
package com.mar.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mar.sdk.base.IActivityCallback;

import java.util.ArrayList;
import java.util.List;

public class MARSDK {

    public static final String EVENT_REGISTER = "register";
    public static final String EVENT_PAY = "pay";
    public static final String EVENT_SHOW_AD = "show_ad";
    public static final String EVENT_CLICK_AD = "click_ad";
    public static final String EVENT_SHOW_INTERS = "show_inters";
    public static final String EVENT_SHOW_VIDEO = "show_video";

    public interface EventListener {
        void onEvent(String event);
    }

    private static MARSDK instance;

    private Context context;
    private SDKParams params;
    private IActivityCallback activityCallback;
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public static MARSDK getInstance() {
        if (instance == null) {
            instance = new MARSDK();
        }
        return instance;
    }

    public void init(Context context, SDKParams params) {
        this.context = context.getApplicationContext();
        this.params = params;
        this.activityCallback = null;
        this.listeners.clear();
    }

    public Context getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return params;
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public void setActivityCallback(IActivityCallback callback) {
        this.activityCallback = callback;
    }

    public void onResume() {
        if (activityCallback != null) {
            activityCallback.onResume();
        }
    }

    public void onPause() {
        if (activityCallback != null) {
            activityCallback.onPause();
        }
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    /** The host reports one of the EVENT_ kinds. */
    public void onEvent(String event) {
        for (EventListener listener : new ArrayList<EventListener>(listeners)) {
            listener.onEvent(event);
        }
    }
}
