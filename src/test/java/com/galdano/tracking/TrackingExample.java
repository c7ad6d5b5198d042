/*
 * Drives the tracking manager end to end against a live HTTP server. It sets up MARSDK with app
 * id, host and channel, then initializes and logs in through TrackingMgr. It sends one custom
 * event and one custom-type event, then fires all six host events in rounds until the saved state
 * shows a conversion. Replies and failures are only printed, so they never fail the run.
 */
package com.galdano.tracking;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host SDK's part for the tracking plug-in, run under Robolectric while the tracking server
 * stand-in runs (see README):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.galdano.tracking.TrackingExample [-Dhost=http://127.0.0.1:8765]
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    /**
     * The exit code is 0 only when the JUnit run succeeds, so a shell can check the outcome.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(TrackingExample.class).wasSuccessful() ? 0 : 1);
    }

    private static final TrackingReqCallback PRINT = new TrackingReqCallback() {
        public void response(JSONObject ret) {
            System.out.println("reply: " + ret);
        }

        public void onFaild() {
            System.out.println("request failed");
        }
    };

    /**
     * Network replies arrive on other threads and post back to the main looper. Each 100 ms slice
     * therefore sleeps in real time and also runs the looper. ms is rounded up to slices: 250
     * gives three.
     */
    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("GALDANO_TRACKING_APPID", "1");
        settings.put("GALDANO_TRACKING_SEREVER_HOST", System.getProperty("host", "http://127.0.0.1:8765"));
        settings.put("GALDANO_TRACKING_CHANNEL_ID", "7");
        MARSDK.getInstance().init(app, new SDKParams(settings));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        TrackingMgr.getInst().init(app);
        TrackingMgr.getInst().login(new IUser() {
            public void login() {
                System.out.println("user plug-in: login");
            }
        });
        TrackingMgr.getInst().customEvent(2, "before_activation", null, PRINT);
        // 3.5 s of pumping gives the init, login and first event time to be sent and answered.
        pump(3500);
        TrackingMgr.getInst().customTypeEvent(1, "1", null, PRINT);
        pump(500);

        // Plays every watched event until the server answers convert_state 1; the condition that
        // the server's settings chose counts its own.
        String[] events = {MARSDK.EVENT_REGISTER, MARSDK.EVENT_PAY, MARSDK.EVENT_SHOW_AD,
                MARSDK.EVENT_CLICK_AD, MARSDK.EVENT_SHOW_INTERS, MARSDK.EVENT_SHOW_VIDEO};
        // At most 4 rounds of 26 steps, stopping as soon as a conversion is saved. Each round is
        // wrapped in onResume and onPause for lifecycle-driven conditions. One round pumps 26 ×
        // 200 + 500 = 5.7 s.
        for (int round = 0; round < 4 && !converted(app); round++) {
            MARSDK.getInstance().onResume();
            for (int step = 0; step < 26 && !converted(app); step++) {
                for (String event : events) {
                    MARSDK.getInstance().onEvent(event);
                }
                pump(200);
            }
            MARSDK.getInstance().onPause();
            pump(500);
        }
        System.out.println("converted: " + converted(app));
    }

    private static boolean converted(Application app) {
        // Joins every entry of the preferences file into one string and finds any condition's
        // saved conversion. JSONObject writes "convert_state":1 without spaces, so the match
        // works.
        return app.getSharedPreferences("galdano_tracking", 0).getAll().toString().contains("\"convert_state\":1");
    }
}
