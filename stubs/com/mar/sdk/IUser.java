/*
 * Stand-in for the host SDK's user plug-in interface (com.mar.sdk.IUser).
 */
package com.mar.sdk;

public interface IUser {
    void login();
}
