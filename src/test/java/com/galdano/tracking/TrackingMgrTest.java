/*
 * Exercises TrackingMgr under Robolectric against an OkHttp MockWebServer. The dispatcher answers
 * the activation path with the activation body, and every other path with status eventStatus and a
 * convert_state that depends on the request body. Each test starts from restart, triggers
 * activation with activate, reads what was sent with take and waits on callbacks with waitFor. The
 * shared callback collects replies and counts failures.
 */
package com.galdano.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;
import com.mar.sdk.gg.MARGgPlatform;
import com.mar.sdk.platform.MARPlatform;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TrackingMgrTest {

    /**
     * Default activation reply. Tests derive variants by replacing the exact substrings for
     * convert_type, custom_event_type, active_state, login_switch and channel_id, so those must
     * stay as written. Type 5 with custom type 1 selects ShowAdCondition.
     */
    private static final String ACTIVE = "{\"ret\":0,\"data\":{\"device_id\":42,\"active_state\":1,\"login_switch\":0,"
            + "\"convert_type\":5,\"custom_event_type\":1,\"convert_event\":\"2\",\"channel_id\":7,\"click_params\":{\"ad_account\":123}}}";

    private final MockWebServer server = new MockWebServer();
    /**
     * The dispatcher reads this on the server's thread at each request, so set it before the
     * activation it should answer.
     */
    private String activation = ACTIVE;
    private int eventStatus = 200;
    private Application app;
    private final List<JSONObject> replies = new ArrayList<JSONObject>();
    private int failures = 0;
    private final TrackingReqCallback callback = new TrackingReqCallback() {
        public void response(JSONObject ret) {
            replies.add(ret);
        }

        public void onFaild() {
            failures++;
        }
    };

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/app/activate.tracking")) {
                    return new MockResponse().setBody(activation);
                }
                // Only a report whose event_name is "2" gets convert_state 1, so a condition
                // converts on its second count. Reading a clone leaves the recorded body intact
                // for take.
                String name = request.getBody().clone().readUtf8().contains("\"event_name\":\"2\"") ? "1" : "0";
                return new MockResponse().setResponseCode(eventStatus)
                        .setBody("{\"ret\":0,\"data\":{\"convert_state\":" + name + "}}");
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Reset so that each test starts with OAID supported, no visitor logins and no user
        // property.
        MdidSdkHelper.supported = true;
        MARPlatform.getInstance().visitorLogins = 0;
        MARGgPlatform.getInstance().userProperty = null;
        restart();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Re-initializes MARSDK for app id 3, the mock port and channel 7. It also clears
     * TrackingMgr's _inst, so the next getInst builds a fresh manager. SharedPreferences are kept,
     * which lets a test see saved condition state after a restart.
     */
    private void restart() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("GALDANO_TRACKING_APPID", "3");
        settings.put("GALDANO_TRACKING_SEREVER_HOST", "http://127.0.0.1:" + server.getPort());
        settings.put("GALDANO_TRACKING_CHANNEL_ID", "7");
        MARSDK.getInstance().init(app, new SDKParams(settings));
        Field inst = TrackingMgr.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        inst.set(null, null);
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // The server may still be reading a request's body while the test takes it: read copies.
    private JSONObject take(String path) throws Exception {
        // Takes requests in arrival order and waits up to 3 s; if nothing arrives, request is null
        // and the test fails.
        RecordedRequest request = server.takeRequest(3, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        return new JSONObject(request.getBody().clone().readUtf8());
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 30 pumps of 100 ms, about 3 s in all. It returns quietly on timeout and leaves the
        // failure to the next assertion.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            TrackingExample.pump(100);
        }
    }

    private TrackingMgr activate() throws Exception {
        final TrackingMgr mgr = TrackingMgr.getInst();
        mgr.init(app);
        // BooleanSupplier cannot throw checked exceptions, so reflection errors are rethrown
        // unchecked.
        waitFor(() -> {
            try {
                return (Boolean) field(mgr, "isFinishReqActivate");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        TrackingExample.pump(200);
        return mgr;
    }

    @Test
    public void activationSendsTheDeviceAndTakesTheReply() throws Exception {
        // Activation must carry app id 3, channel 7, this IMEI and a non-empty oaid. The reply's
        // device_id of 42 then goes out with later events.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        TrackingMgr mgr = activate();
        JSONObject sent = take("/app/activate.tracking");
        assertEquals(3, sent.getInt("app_id"));
        assertEquals(7, sent.getInt("channel_id"));
        assertEquals("860000000000001", sent.getString("imei"));
        assertTrue(sent.getString("oaid").length() > 0);
        mgr.customEvent(9, "level", null, callback);
        assertEquals(42, take("/app/custom_event.tracking").getLong("device_id"));
    }

    @Test
    public void withoutOaidActivationWaitsForThe16thPollAndRetNonZeroKeepsDefaults() throws Exception {
        // With OAID unsupported and a reply of ret 1, nothing is sent within 2.9 s of looper time.
        // The activation then goes out within the next second without an oaid key, events keep
        // device_id 0, and no user property is set.
        MdidSdkHelper.supported = false;
        activation = "{\"ret\":1}";
        TrackingMgr.getInst().init(app);
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        TrackingExample.pump(1000);
        assertFalse(take("/app/activate.tracking").has("oaid"));
        TrackingMgr.getInst().customEvent(9, "level", null, null);
        assertEquals(0, take("/app/custom_event.tracking").getLong("device_id"));
        assertNull(MARGgPlatform.getInstance().userProperty);
    }

    @Test
    public void requestsBeforeActivationAreHeldThenSent() throws Exception {
        // An event sent before init produces no request within 300 ms. After activation it goes
        // out, and its reply reaches the callback once.
        TrackingMgr.getInst().customEvent(2, "early", null, callback);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
        activate();
        // The held request is sent alongside the activation, so either may arrive first.
        RecordedRequest a = server.takeRequest(3, TimeUnit.SECONDS);
        RecordedRequest b = server.takeRequest(3, TimeUnit.SECONDS);
        RecordedRequest held = a.getPath().equals("/app/activate.tracking") ? b : a;
        assertEquals("/app/custom_event.tracking", held.getPath());
        assertEquals("early", new JSONObject(held.getBody().clone().readUtf8()).getString("event_name"));
        waitFor(() -> replies.size() == 1);
        assertEquals(1, replies.size());
    }

    @Test
    public void eventsReachTheCallbackOnlyOn200AndFailuresCallOnFaild() throws Exception {
        TrackingMgr mgr = activate();
        take("/app/activate.tracking");
        // customTypeEvent sends event_type 5 with the given custom_type, and event_name "2" makes
        // the reply convert. After that, a 500 reply adds nothing to replies.
        mgr.customTypeEvent(4, "2", null, callback);
        JSONObject sent = take("/app/custom_event.tracking");
        assertEquals(5, sent.getInt("event_type"));
        assertEquals(4, sent.getInt("custom_type"));
        waitFor(() -> replies.size() == 1);
        assertEquals(1, replies.get(0).getJSONObject("data").getInt("convert_state"));
        eventStatus = 500;
        mgr.customEvent(9, "level", null, callback);
        assertEquals(0, take("/app/custom_event.tracking").getInt("custom_type"));
        // With the server down the request fails, and the totals settle at one reply and one
        // failure.
        server.shutdown();
        mgr.customEvent(9, "level", null, callback);
        waitFor(() -> failures == 1);
        assertEquals(1, replies.size());
        assertEquals(1, failures);
    }

    @Test
    public void loginGoesToVisitorOrPlugInHeldOrAtOnce() throws Exception {
        final int[] plugLogins = {0};
        IUser plug = new IUser() {
            public void login() {
                plugLogins[0]++;
            }
        };
        // One login before activation and one after. With login_switch 0 both reach the plug-in,
        // so it counts 2; after a restart with login_switch 1 both become visitor logins.
        TrackingMgr.getInst().login(plug);
        activate().login(plug);
        TrackingExample.pump(100);
        assertEquals(2, plugLogins[0]);
        assertEquals(0, MARPlatform.getInstance().visitorLogins);

        restart();
        activation = ACTIVE.replace("\"login_switch\":0", "\"login_switch\":1");
        TrackingMgr.getInst().login(plug);
        activate().login(plug);
        assertEquals(2, MARPlatform.getInstance().visitorLogins);
        assertEquals(2, plugLogins[0]);
    }

    @Test
    public void userPropertiesGoToTheAdPlatformOnlyForAnActiveDevice() throws Exception {
        // active_state 0 leaves no user property. With 1, the property carries the channel as
        // xt_channel_id and click_params' ad_account as xt_ad_account.
        activation = ACTIVE.replace("\"active_state\":1", "\"active_state\":0");
        activate();
        assertNull(MARGgPlatform.getInstance().userProperty);
        restart();
        activation = ACTIVE;
        activate();
        JSONObject props = new JSONObject(MARGgPlatform.getInstance().userProperty);
        assertEquals(7, props.getInt("xt_channel_id"));
        assertEquals("123", props.getString("xt_ad_account"));
    }

    @Test
    public void conditionCountsItsEventAndKeepsTheConversionAcrossRestarts() throws Exception {
        activate();
        take("/app/activate.tracking");
        // The click is ignored and only the show-ad count "1" is reported. Had the click been
        // reported, a later take would receive it instead of the activation.
        MARSDK.getInstance().onEvent(MARSDK.EVENT_CLICK_AD);
        MARSDK.getInstance().onEvent(MARSDK.EVENT_SHOW_AD);
        JSONObject first = take("/app/custom_event.tracking");
        assertEquals(1, first.getInt("custom_type"));
        assertEquals("1", first.getString("event_name"));

        restart();
        activate();
        take("/app/activate.tracking");
        // After a restart the saved count continues to "2", which converts; waitFor then waits
        // until the conversion is saved.
        MARSDK.getInstance().onEvent(MARSDK.EVENT_SHOW_AD);
        assertEquals("2", take("/app/custom_event.tracking").getString("event_name"));
        final Condition reached = (Condition) field(TrackingMgr.getInst(), "condition");
        waitFor(() -> !reached.needConvert());

        restart();
        // A third start loads the conversion, so a show-ad event sends nothing.
        Condition condition = (Condition) field(activate(), "condition");
        assertFalse(condition.needConvert());
        take("/app/activate.tracking");
        MARSDK.getInstance().onEvent(MARSDK.EVENT_SHOW_AD);
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void eachConvertSettingMakesItsCondition() throws Exception {
        // Each row is convert_type, custom_event_type and the simple name of the expected
        // condition class; convert_type 3 gives none.
        String[][] cases = {{"1", "0", "RegisterCondition"}, {"4", "0", "PayCondition"}, {"5", "1", "ShowAdCondition"},
                {"5", "2", "onlineTimeCondition"}, {"5", "3", "ClickAdCondition"}, {"5", "4", "ShowIntersCondition"},
                {"5", "5", "ShowVideoCondition"}, {"3", "1", null}};
        for (String[] c : cases) {
            restart();
            activation = ACTIVE.replace("\"convert_type\":5", "\"convert_type\":" + c[0])
                    .replace("\"custom_event_type\":1", "\"custom_event_type\":" + c[1]);
            Object condition = field(activate(), "condition");
            assertEquals(c[2], condition == null ? null : condition.getClass().getSimpleName());
        }
        restart();
        // No condition is made for an inactive device, or when the activation data already carries
        // convert_state 1.
        activation = ACTIVE.replace("\"active_state\":1", "\"active_state\":0");
        assertNull(field(activate(), "condition"));
        restart();
        activation = ACTIVE.replace("\"channel_id\"", "\"convert_state\":1,\"channel_id\"");
        assertNull(field(activate(), "condition"));
    }

    @Test
    public void onlineTimeBanksUnderFiveSecondsAndReportsWholeSeconds() throws Exception {
        final List<String> reports = new ArrayList<String>();
        onlineTimeCondition condition = new onlineTimeCondition();
        condition.init(2, 5, "60");
        condition.setConvertCallback(new Condition.ConvertCallback() {
            public void onConvert(int eventType, String eventName, JSONObject params, TrackingReqCallback callback) {
            }

            public void onConvertCustomType(int customType, String name, JSONObject params, TrackingReqCallback callback) {
                reports.add(customType + ":" + name);
            }

            public void onReportUserProperties() {
            }
        });
        Field start = onlineTimeCondition.class.getDeclaredField("appStartTime");
        start.setAccessible(true);
        // Moving appStartTime back fakes elapsed time. A 3 s session is not reported; after the
        // next 4.8 s the test expects 7.8 s reported as 7 whole seconds.
        start.set(condition, System.currentTimeMillis() - 3000);
        MARSDK.getInstance().onPause();
        assertTrue(reports.isEmpty());
        start.set(condition, System.currentTimeMillis() - 4800);
        MARSDK.getInstance().onPause();
        assertEquals("[2:7]", reports.toString());
        // A fresh instance reads onlineTime 7 during init, which shows the total was saved.
        assertEquals(7, new onlineTimeCondition() {{ init(2, 5, "60"); }}.state.getInt("onlineTime"));
    }
}
