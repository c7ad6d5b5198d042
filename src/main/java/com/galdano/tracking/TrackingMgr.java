/*
 * Reads the app id, channel id and server host from the SDK params, gathers device identifiers,
 * and sends an activation request to a tracking server once an OAID arrives or the wait runs out.
 * init starts the identifier SDK and then calls checkAfterCall, which polls until
 * afterTimeCheckInit accepts. afterTimeCheckInit marks the manager initialized, posts activation,
 * replays requests that request queued before then, and arms a 3-second fallback.
 * finishReqActivate runs once, from the activation reply, its failure or the fallback. It then
 * routes the pending login, reports ad-click user properties and builds a Condition whose
 * callbacks send conversion events through customEvent or customTypeEvent.
 */
package com.galdano.tracking;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.mar.sdk.IUser;
import com.mar.sdk.MARSDK;
import com.mar.sdk.SDKParams;
import com.mar.sdk.gg.MARGgPlatform;
import com.mar.sdk.platform.MARPlatform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingMgr {

    private static String TAG = "MARSDK-XT";

    /**
     * Created lazily by getInst without locking, so the first call should come from a single
     * thread.
     */
    private static TrackingMgr _inst = null;

    private Condition condition;

    public static TrackingMgr getInst()
    {
        if( _inst == null )
        {
            _inst = new TrackingMgr();
        }
        return _inst;
    }

    private int appId = 0;
    private int channelId = 0;
    private String imei = null;
    private String androidId = null;
    private String oaid = null;
    private long deviceId = 0;
    /**
     * Default host, replaced in init only when the SDK param is non-null and non-empty.
     */
    private String server_host = "https://tracking.sample-host.example";

    /**
     * Set by afterTimeCheckInit; until then request queues each call into cache_requests instead
     * of sending it.
     */
    private boolean initialized = false;
    /**
     * Counts checkAfterCall attempts; at 15 the next check gives up waiting for the OAID.
     */
    private int delayCheckTimes = 0;
    private List<TrackingReq> cache_requests = new ArrayList<TrackingReq>();

    /**
     * Taken from the activation reply; when 1, the conversion config and click params are read,
     * user properties are reported and a Condition is built.
     */
    private int activeState = 0;

    /**
     * True when the reply has login_switch 1; together with activeState 1 it sends the login to
     * visitor login instead of the user plugin.
     */
    private boolean convertLoginSwitch = false;

    private IUser curUserPlug = null;
    /**
     * Set by login; doLogin does nothing until the host has asked to log in.
     */
    private boolean doLogined = false;
    /**
     * Guard so finishReqActivate's work runs once, whichever of its three callers comes first.
     */
    private boolean isFinishReqActivate = false;

    private int customType = 0;
    private int convertType = 0;
    /**
     * A value of 1 or more makes initCondition skip building any Condition.
     */
    private int convertState = 0;
    private String convertEvent = "";

    private int xt_channel_id = 0;
    private String xt_ad_account = "";
    private String xt_ad_plan = "";
    private String xt_ad_plan_name = "";
    private String xt_ad_group = "";
    private String xt_ad_group_name = "";
    private String xt_ad_idea = "";
    private String xt_ad_idea_name = "";
    private String xt_convert_state = "";
    private String xt_convert_skip = "";

    /**
     * Once a report is made while xt_convert_state equals "1", later reportUserProperties calls
     * return early.
     */
    private boolean hasConvert = false;

    public void init(Context ctx)
    {
        SDKParams params = MARSDK.getInstance().getSDKParams();
        int appId = params.getInt("GALDANO_TRACKING_APPID");
        String server_host = params.getString("GALDANO_TRACKING_SEREVER_HOST");
        int channelId = params.getInt("GALDANO_TRACKING_CHANNEL_ID");

        Log.d(TAG, "init:"+appId+":"+server_host+":V1.0.6");

        this.appId = appId;
        this.channelId = channelId;
        if( server_host != null && !server_host.isEmpty() )
        {
            this.server_host = server_host;
        }

        // The identifiers are gathered before checkAfterCall so the activation request can include
        // them.
        this.imei = getIMEI(ctx);
        this.androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The OAID is set only when the listener reports support, and it may arrive later, which
        // is why checkAfterCall polls instead of reading it here.
        MdidSdkHelper.InitSdk(ctx, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean b, IdSupplier idSupplier) {
                if( b )
                {
                    setOaid(idSupplier.getOAID());
                }
            }
        });

        checkAfterCall();
    }

    // Polls every 200 ms for the OAID, giving up after 15 attempts.
    private void checkAfterCall()
    {
        // Trace: calls 1 to 15 see counts 0 to 14 and can retry; call 16 sees 15, sets over, and
        // afterTimeCheckInit then goes ahead without an OAID, about 3 seconds in.
        boolean over = false;
        if( delayCheckTimes >= 15 )
        {
            over = true;
        }
        delayCheckTimes++;
        boolean ret = afterTimeCheckInit(over);
        if( !ret && !over ){
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    checkAfterCall();
                }
            }, 200);
        }
    }

    private void setOaid(String oaid)
    {
        this.oaid = oaid;
    }

    @SuppressLint("MissingPermission")
    private String getIMEI(Context context)
    {
        try{
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager == null){
                return null;
            }
            return telephonyManager.getDeviceId();
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Returns false only while the OAID is still null and waiting is not over; otherwise it starts
     * activation and returns true.
     */
    public boolean afterTimeCheckInit(boolean over)
    {
        Log.d(TAG, "afterTimeCheckInit:"+over+":"+this.oaid);

        if( this.oaid == null && !over )
        {
            return false;
        }

        // Must be set before the activation request, or request would queue activation itself
        // instead of sending it.
        this.initialized = true;
        JSONObject data = new JSONObject();
        request("/app/activate.tracking", data, new TrackingReqCallback() {
            @Override
            public void onFaild() {
                finishReqActivate();
            }

            @Override
            public void response(JSONObject ret) {

                try{
                    int code = ret.getInt("ret");
                    // Only code 0 updates device and conversion state; other codes still finish
                    // activation with the defaults.
                    if( code == 0 )
                    {
                        JSONObject data = ret.getJSONObject("data");
                        deviceId = data.getLong("device_id");
                        activeState = data.getInt("active_state");

                        convertLoginSwitch = (data.optInt("login_switch", 0) == 1);

                        if( activeState == 1 ) {

                            customType = data.optInt("custom_event_type", 0);
                            convertType = data.optInt("convert_type", 0);
                            convertState = data.optInt("convert_state", 0);
                            convertEvent = data.optString("convert_event", "");

                            xt_channel_id = data.getInt("channel_id");

                            JSONObject xt_click_params = null;
                            if( data.has("click_params") ) {
                                xt_click_params = data.getJSONObject("click_params");
                            }

                            if( xt_click_params != null ) {

                                if( xt_click_params.has("ad_account") ) {
                                    // String.valueOf stores numeric ids as their text.
                                    xt_ad_account = String.valueOf(xt_click_params.get("ad_account"));
                                }
                                if( xt_click_params.has("ad_plan") ) {
                                    xt_ad_plan = String.valueOf(xt_click_params.get("ad_plan"));
                                }
                                if( xt_click_params.has("ad_plan_name") ) {
                                    xt_ad_plan_name = String.valueOf(xt_click_params.get("ad_plan_name"));
                                }
                                if( xt_click_params.has("ad_group") ) {
                                    xt_ad_group = String.valueOf(xt_click_params.get("ad_group"));
                                }
                                if( xt_click_params.has("ad_group_name") ) {
                                    xt_ad_group_name = String.valueOf(xt_click_params.get("ad_group_name"));
                                }
                                if( xt_click_params.has("ad_idea") ) {
                                    xt_ad_idea = String.valueOf(xt_click_params.get("ad_idea"));
                                }
                                if( xt_click_params.has("ad_idea_name") ) {
                                    xt_ad_idea_name = String.valueOf(xt_click_params.get("ad_idea_name"));
                                }
                            }
                        }
                    }
                    // A JSONException above skips this call, leaving the 3-second fallback to
                    // finish activation.
                    finishReqActivate();
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        // Queued payloads already carry the common fields from their first pass; the replay puts
        // them again, overwriting the same keys.
        if( cache_requests.size() > 0 )
        {
            for( TrackingReq req : cache_requests )
            {
                request(req.url, req.data, req.callback);
            }
        }

        // Keeps login from waiting on a slow server; a reply that comes after this fires still
        // updates the fields, but the login, report and condition setup have already run with the
        // earlier values.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finishReqActivate();
            }
        }, 3000);


        return true;
    }

    /**
     * Synchronized because it is reached from the OkHttp callback thread and from the main-thread
     * handler.
     */
    private synchronized void finishReqActivate()
    {
        if( isFinishReqActivate )
        {
            return;
        }
        isFinishReqActivate = true;
        Log.d(TAG, "finishReqActivate:"+deviceId+" "+activeState+" "+convertLoginSwitch);

        doLogin();

        if( activeState == 1 )
        {
            reportUserProperties();
        }

        initCondition();
    }

    /**
     * The host's login request with its user plugin. Held until activation has finished, then
     * routed by doLogin.
     */
    public synchronized void login(IUser userPlug)
    {
        curUserPlug = userPlug;
        doLogined = true;
        // If activation already finished, route now; otherwise finishReqActivate routes it later.
        if( isFinishReqActivate )
        {
            doLogin();
        }
    }

    private void doLogin()
    {
        // With the switch on and activeState 1, visitor login is used; in every other case the
        // stored plugin logs in on the main thread.
        if( convertLoginSwitch && activeState == 1 )
        {
            if( doLogined )
            {
                MARPlatform.getInstance().visitorLogin();
                Log.d(TAG, "finishReqActivate tracking use visitor login");
            }
        }else{
            if( doLogined ){
                Log.d(TAG, "finishReqActivate tracking use plug login");
                MARSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        curUserPlug.login();
                    }
                });
            }
        }
    }

    /**
     * Sends the caller's event type with custom_type fixed at 0; on a JSON error it returns
     * without calling the callback.
     */
    public void customEvent(int eventType, String eventName, JSONObject params, TrackingReqCallback callback)
    {
        JSONObject data = new JSONObject();
        try{
            data.put("app_id",appId);
            data.put("device_id",deviceId);
            data.put("event_type",eventType);
            data.put("event_name",eventName);
            data.put("custom_type",0);
            if( params != null ) {
                data.put("params", params);
            }
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        request("/app/custom_event.tracking", data, callback);
    }


    /**
     * Same payload as customEvent, but with event_type fixed at 5 and the caller's custom type.
     */
    public void customTypeEvent(int custom_type, String name, JSONObject params, TrackingReqCallback callback)
    {

        Log.d(TAG, "customTypeEvent:"+custom_type+" "+name+"- "+activeState+"-"+convertType+"-"+convertState);

        Log.d(TAG, "customTypeEvent request:"+custom_type+" "+name);

        JSONObject data = new JSONObject();
        try{
            data.put("app_id",appId);
            data.put("device_id",deviceId);
            data.put("event_type",5);
            data.put("event_name",name);
            data.put("custom_type",custom_type);
            if( params != null ) {
                data.put("params", params);
            }
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        request("/app/custom_event.tracking", data, callback);
    }


    /**
     * Adds app, channel, OS and any non-empty identifiers to the caller's object itself. Before
     * initialization the request is queued, so its callback runs only after the replay.
     */
    private void request(final String url, JSONObject data, final TrackingReqCallback callback)
    {

        try{

            data.put("app_id",appId);

            if( channelId != 0 ) {
                data.put("channel_id", channelId);
            }

            data.put("device_os","android");
            if( imei != null && imei.length() > 0 )
            {
                data.put("imei",imei);
            }
            if( androidId != null && androidId.length() > 0 )
            {
                data.put("android_id",androidId);
            }
            if( oaid != null && oaid.length() > 0 )
            {
                data.put("oaid",oaid);
            }
        }catch (JSONException e){
            e.printStackTrace();
            return;
        }

        Log.d(TAG, "request:"+url+":"+data.toString());
        if( !this.initialized )
        {
            cache_requests.add(new TrackingReq(url, data, callback));
            return;
        }

        OkHttpClient client = new OkHttpClient();
        String url_total = this.server_host + url;
        // A null media type sends the JSON text with no Content-Type of its own.
        RequestBody body = RequestBody.create(null, data.toString());
        Request request = new Request.Builder().url(url_total).post(body).build();
        Call call = client.newCall(request);
        // Both callbacks run on OkHttp's background thread, not the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "request failed:" + e.getMessage());

                if( callback != null ) {
                    callback.onFaild();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Non-200 statuses and unparseable bodies call neither callback method, so the
                // caller hears nothing.
                if( response.code() == 200 )
                {
                    try{
                        String body = response.body().string();
                        JSONObject ret = new JSONObject(body);
                        Log.d(TAG, "response:"+url+":" + ret.toString());
                        if( callback != null ) {
                            callback.response(ret);
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
                response.close();
            }
        });
    }


    /**
     * Sends the click attribution fields as one JSON string to the ad platform as a user property.
     */
    private void reportUserProperties()
    {

        if( hasConvert )
        {
            return;
        }

        if( xt_convert_state.equals("1") )
        {
            hasConvert = true;
        }

        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("xt_channel_id",xt_channel_id);
            jsonObject.put("xt_ad_account",xt_ad_account);
            jsonObject.put("xt_ad_plan",xt_ad_plan);
            jsonObject.put("xt_ad_plan_name",xt_ad_plan_name);
            jsonObject.put("xt_ad_group",xt_ad_group);
            jsonObject.put("xt_ad_group_name",xt_ad_group_name);
            jsonObject.put("xt_ad_idea",xt_ad_idea);
            jsonObject.put("xt_ad_idea_name",xt_ad_idea_name);
            jsonObject.put("xt_convert_state",xt_convert_state);
            jsonObject.put("xt_convert_skip",xt_convert_skip);

        } catch (JSONException e) { e.printStackTrace(); }
        MARGgPlatform.getInstance().setUserProperty(jsonObject.toString());
    }

    /**
     * Maps customType 1 to 5 onto a Condition; any other value leaves condition null, so
     * initCondition sets none up.
     */
    private void initCustomCondition()
    {
        switch (customType){
            case 1:
                condition = new ShowAdCondition();
                break;
            case 2:
                condition = new onlineTimeCondition();
                break;
            case 3:
                condition = new ClickAdCondition();
                break;
            case 4:
                condition = new ShowIntersCondition();
                break;
            case 5:
                condition = new ShowVideoCondition();
                break;
        }
    }

    /**
     * Builds a condition only when activation is active and no conversion has been recorded yet;
     * convertType 1, 4 and 5 are handled, and other types get none.
     */
    private void initCondition()
    {
        if( activeState == 0 ){
            return;
        }
        if( convertState >= 1 ){
            return;
        }

        switch (convertType){
            case 1:
                condition = new RegisterCondition();
                break;
            case 4:
                condition = new PayCondition();
                break;
            case 5:
                initCustomCondition();
                break;
        }

        if( condition != null )
        {
            condition.init(customType, convertType, convertEvent);
            // Routes the condition's reports back into this manager so they share its device id
            // and request path.
            condition.setConvertCallback(new Condition.ConvertCallback() {
                @Override
                public void onConvert(int eventType, String eventName, JSONObject params, TrackingReqCallback callback) {
                    customEvent(eventType,eventName,params,callback);
                }

                @Override
                public void onConvertCustomType(int custom_type, String name, JSONObject params, TrackingReqCallback callback) {
                    customTypeEvent(custom_type, name, params, callback);
                }

                @Override
                public void onReportUserProperties() {
                    reportUserProperties();
                }
            });
        }
    }
}
