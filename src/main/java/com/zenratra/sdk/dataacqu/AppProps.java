package com.zenratra.sdk.dataacqu;

import java.util.HashMap;
import java.util.Map;

/**
 * One object per app id, holding the app's current properties as its start code sets them.
 */
public class AppProps {

    private static final Map<String, AppProps> instances = new HashMap<String, AppProps>();

    // 首次启动时间
    public long __first_start_time;
    // 活跃天数
    public int __activite_days;

    /**
     * Synchronized so callers asking for one app id share one object; the fields themselves are
     * not guarded.
     */
    public static synchronized AppProps getInstance(String appId) {
        AppProps props = instances.get(appId);
        if (props == null) {
            props = new AppProps();
            instances.put(appId, props);
        }
        return props;
    }
}
