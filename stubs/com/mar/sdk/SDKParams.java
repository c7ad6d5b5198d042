/*
 * Stand-in for the host SDK's settings (com.mar.sdk.SDKParams): the app's settings by key.
 */
package com.mar.sdk;

import java.util.Map;

public class SDKParams {

    private final Map<String, String> settings;

    public SDKParams(Map<String, String> settings) {
        this.settings = settings;
    }

    public String getString(String key) {
        return settings.get(key);
    }

    /** 0 when the key is missing or not a number. */
    public int getInt(String key) {
        try {
            return Integer.parseInt(settings.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
