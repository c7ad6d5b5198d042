/*
 * Counts one kind of host event toward a conversion that the server decides, and keeps the
 * progress between runs. init loads the saved JSON state and then calls the subclass's create; in
 * the watching subclasses, create calls watch to register a MARSDK listener. Each matching event
 * raises the stored count, saves it and reports it through the ConvertCallback, with the reply
 * callback wrapped by onReply. On a converting reply, that wrapper marks the state, saves it, asks
 * for user properties and then passes the reply on. From then on the listener ignores events.
 */
package com.galdano.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.mar.sdk.MARSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A conversion condition. Its state is saved under its name in the app's SharedPreferences, so
 * the counts and a reached conversion survive restarts. The conversion is reached when the server
 * answers a report with data.convert_state 1.
 */
public abstract class Condition {

    /**
     * Both watch and onReply call this without a check, so it must be set through
     * setConvertCallback before the first event or reply.
     */
    public interface ConvertCallback {
        void onConvert(int eventType, String eventName, JSONObject params, TrackingReqCallback callback);

        void onConvertCustomType(int custom_type, String name, JSONObject params, TrackingReqCallback callback);

        void onReportUserProperties();
    }

    private final String name;
    private ConvertCallback convertCallback;

    protected int customType;
    protected int convertType;
    protected String convertEvent;
    /**
     * Starts empty. If the saved string is malformed, init keeps this empty object, so counting
     * restarts at 0.
     */
    protected JSONObject state = new JSONObject();

    public Condition(String name) {
        this.name = name;
    }

    public void init(int customType, int convertType, String convertEvent) {
        this.customType = customType;
        this.convertType = convertType;
        this.convertEvent = convertEvent;
        try {
            // A missing key reads as {}, which gives count 0 and no conversion.
            state = new JSONObject(prefs().getString(name, "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs last, so a subclass's create sees both the settings and the loaded state.
        create();
    }

    protected abstract void create();

    private SharedPreferences prefs() {
        // Every condition shares this one file and stores under its own name as the key. MARSDK
        // must already hold a context when this runs.
        return MARSDK.getInstance().getContext().getSharedPreferences("galdano_tracking", Context.MODE_PRIVATE);
    }

    protected void saveData() {
        prefs().edit().putString(name, state.toString()).apply();
    }

    public void setConvertCallback(ConvertCallback convertCallback) {
        this.convertCallback = convertCallback;
    }

    public boolean needConvert() {
        // Any value other than 1, including a missing key, means the conversion is still open.
        return state.optInt("convert_state", 0) != 1;
    }

    protected void onConvert(int eventType, String eventName, JSONObject params, TrackingReqCallback callback) {
        convertCallback.onConvert(eventType, eventName, params, onReply(callback));
    }

    protected void onConvertCustomType(int custom_type, String name, JSONObject params, TrackingReqCallback callback) {
        convertCallback.onConvertCustomType(custom_type, name, params, onReply(callback));
    }

    /**
     * Counts each of the host's events of this kind while the conversion is not reached, and
     * reports the running count.
     */
    protected void watch(final String event) {
        MARSDK.getInstance().addEventListener(new MARSDK.EventListener() {
            @Override
            public void onEvent(String e) {
                if (!event.equals(e) || !needConvert()) {
                    return;
                }
                // Example: a saved count of 2 becomes 3 and is reported with the name "3".
                int count = state.optInt("count", 0) + 1;
                try {
                    state.put("count", count);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Saved before reporting, so the count survives even if the report fails.
                saveData();
                // With convertType 5 the count is sent as a report of customType; otherwise
                // convertType is used as the event type.
                if (convertType == 5) {
                    onConvertCustomType(customType, "" + count, null, null);
                } else {
                    onConvert(convertType, "" + count, null, null);
                }
            }
        });
    }

    private TrackingReqCallback onReply(final TrackingReqCallback callback) {
        return new TrackingReqCallback() {
            @Override
            public void response(JSONObject ret) {
                JSONObject data = ret.optJSONObject("data");
                // A reply with no data object, or with any other convert_state, changes nothing.
                if (data != null && data.optInt("convert_state", 0) == 1) {
                    try {
                        state.put("convert_state", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    saveData();
                    convertCallback.onReportUserProperties();
                }
                // The caller's callback runs after the state is saved, so needConvert already
                // returns false inside it.
                if (callback != null) {
                    callback.response(ret);
                }
            }

            @Override
            public void onFaild() {
                if (callback != null) {
                    callback.onFaild();
                }
            }
        };
    }
}
