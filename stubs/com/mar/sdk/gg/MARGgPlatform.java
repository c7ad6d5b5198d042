/*
 * Stand-in for the host SDK's ad platform: the user properties are printed and the last kept.
 */
package com.mar.sdk.gg;

public class MARGgPlatform {

    private static final MARGgPlatform instance = new MARGgPlatform();

    public String userProperty = null;

    public static MARGgPlatform getInstance() {
        return instance;
    }

    public void setUserProperty(String json) {
        userProperty = json;
        System.out.println("MARGgPlatform: user properties " + json);
    }
}
