/*
 * Stand-in for the host SDK's platform (sign-in service): the visitor login is printed and counted.
 */
package com.mar.sdk.platform;

public class MARPlatform {

    private static final MARPlatform instance = new MARPlatform();

    public int visitorLogins = 0;

    public static MARPlatform getInstance() {
        return instance;
    }

    public void visitorLogin() {
        visitorLogins++;
        System.out.println("MARPlatform: visitor login");
    }
}
