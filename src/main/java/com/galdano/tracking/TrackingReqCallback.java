/*
 * Receives a reply's parsed JSON body, or onFaild after a network failure.
 */
package com.galdano.tracking;

import org.json.JSONObject;

public interface TrackingReqCallback {

    void response(JSONObject ret);

    void onFaild();

}
