/*
 * Holds a request made before initialization so afterTimeCheckInit can replay its url, payload and
 * callback.
 */
package com.galdano.tracking;

import org.json.JSONObject;

public class TrackingReq {
    public String url;
    public JSONObject data;
    public TrackingReqCallback callback;

    public TrackingReq(String url, JSONObject data, TrackingReqCallback callback)
    {
        this.url = url;
        this.data = data;
        this.callback = callback;
    }
}
