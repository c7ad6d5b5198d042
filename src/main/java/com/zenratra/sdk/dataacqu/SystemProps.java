package com.zenratra.sdk.dataacqu;

/**
 * Settings shared by every app that reports through the SDK.
 */
public class SystemProps {

    // 一次上报最多取出的事件条数
    public static int limit = 50;
}
