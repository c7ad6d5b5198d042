/*
 * Counts time between the host activity's resume and pause, stores the total in whole seconds in
 * the inherited state, and reports it as a custom-type conversion event. create reads the stored
 * total and installs an activity callback. In that callback onResume restarts the clock and
 * onPause hands the elapsed time to onActivityPause, which saves and reports once enough has built
 * up.
 */
package com.galdano.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.mar.sdk.MARSDK;
import com.mar.sdk.base.IActivityCallback;
import com.mar.sdk.log.Log;

import java.util.Date;

import org.json.JSONException;

public class onlineTimeCondition extends Condition {

    private int limitOnlineTime = 0;
    private int onlineTime = 0;
    private long appStartTime = 0;
    private long onlineTimeAdded = 0;


    public onlineTimeCondition() {
        super("onlineTimeCondition");
    }

    @Override
    protected void create() {
        Log.d("MARSDK-Condition", "convertEvent:" + convertEvent);
        // parseInt throws if convertEvent is not a plain integer.
        this.limitOnlineTime = Integer.parseInt(convertEvent);
        // Resumes from the stored total so time counted in earlier sessions is kept.
        this.onlineTime = state.optInt("onlineTime", 0);
        this.appStartTime = new Date().getTime();

        MARSDK.getInstance().setActivityCallback(new IActivityCallback() {
            @Override
            public void onCreate() {

            }

            @Override
            public void onRestart() {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onResume() {
                // Restarting the clock on resume keeps time spent in the background out of the
                // count.
                appStartTime = new Date().getTime();
            }

            @Override
            public void onPause() {
                onActivityPause();
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onDestroy() {

            }

            @Override
            public void onNewIntent(Intent newIntent) {

            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {

            }

            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

            }

            @Override
            public void onBackPressed() {

            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {

            }

            @Override
            public void attachBaseContext(Context newBase) {

            }
        });
    }

    private void onActivityPause() {

        // Stops counting once the base class reports no conversion is needed.
        if (!needConvert()) {
            return;
        }

        long now = (new Date().getTime());
        long diff = now - appStartTime;

        // Pauses under 100 ms after the last resume are ignored as noise.
        if( diff < 100 )
        {
            return;
        }

        onlineTimeAdded += diff;

        // Time builds up until it reaches 5 seconds. Example: a 3000 ms session is held; a later
        // 2500 ms session brings it to 5500, so onlineTime grows by 5 and the extra 500 ms is
        // dropped.
        if( onlineTimeAdded < 5 * 1000 ){
            return;
        }

        onlineTime += (int)(onlineTimeAdded / 1000);
        onlineTimeAdded = 0;
        // Moving the clock to now keeps the time just counted from being added again if another
        // pause comes without a resume.
        appStartTime = now;

        try {
            state.put("onlineTime", onlineTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveData();

        Log.d("MARSDK-Condition", "state:" + state.toString());

        // The event name is the total in seconds as text, sent with no params or callback.
        onConvertCustomType(customType, "" + onlineTime, null, null);
    }
}
