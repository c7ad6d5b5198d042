/*
 * Stand-in for the OAID SDK (a device's identifier service). Like a supporting device it calls the
 * listener back later on the main thread, with an OAID made once for the app and kept. A test sets
 * supported to false to play a device without OAID support.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {

    public static boolean supported = true;

    public static int InitSdk(Context context, boolean isLogOn, final IIdentifierListener listener) {
        SharedPreferences prefs = context.getSharedPreferences("mdid", Context.MODE_PRIVATE);
        if (!prefs.contains("oaid")) {
            prefs.edit().putString("oaid", UUID.randomUUID().toString()).apply();
        }
        final String oaid = prefs.getString("oaid", null);
        final boolean support = supported;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.OnSupport(support, new IdSupplier() {
                    public String getOAID() {
                        return support ? oaid : null;
                    }
                });
            }
        });
        return 0;
    }
}
