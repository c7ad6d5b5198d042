/*
 * Stand-in for the host SDK's activity callback (com.mar.sdk.base.IActivityCallback).
 */
package com.mar.sdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

public interface IActivityCallback {
    void onCreate();
    void onRestart();
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onNewIntent(Intent newIntent);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    void onBackPressed();
    void onConfigurationChanged(Configuration newConfig);
    void attachBaseContext(Context newBase);
}
