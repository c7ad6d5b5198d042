/*
 * Stand-in for the tracking server, which can't be had here. It answers POST
 * /app/activate.tracking and /app/custom_event.tracking as TrackingMgr writes and reads them: each
 * new device (known by its identifiers) gets a device_id that it keeps, activation gets the
 * settings from settings.properties, and an event gets data.convert_state 1 once the device's
 * reports meet the conversion. Each request and reply is printed.
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.galdano.tracking.server.TrackingServer [-Dexec.args="PORT SETTINGS"]
 */
package com.galdano.tracking.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingServer {

    private final Properties settings = new Properties();
    private final Map<String, Long> devices = new HashMap<String, Long>();
    private final Set<Long> converted = new HashSet<Long>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String file = args.length > 1 ? args[1] : "stubs/com/galdano/tracking/server/settings.properties";
        final TrackingServer server = new TrackingServer();
        try (FileInputStream in = new FileInputStream(file)) {
            server.settings.load(in);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/app/", exchange -> server.handle(exchange));
        http.start();
        System.out.println("tracking server on http://127.0.0.1:" + port + " with " + server.settings);
    }

    private int setting(String key) {
        return Integer.parseInt(settings.getProperty(key, "0").trim());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("request " + path + ": " + body);
        String reply;
        int status = 200;
        try {
            JSONObject req = new JSONObject(body);
            JSONObject data = new JSONObject();
            if (path.equals("/app/activate.tracking")) {
                String key = req.optString("oaid") + "|" + req.optString("imei") + "|" + req.optString("android_id");
                Long deviceId = devices.get(key);
                if (deviceId == null) {
                    deviceId = 1000L + devices.size() + 1;
                    devices.put(key, deviceId);
                }
                data.put("device_id", deviceId);
                for (String name : new String[]{"active_state", "login_switch", "convert_type", "custom_event_type", "channel_id"}) {
                    data.put(name, setting(name));
                }
                data.put("convert_event", settings.getProperty("convert_event", ""));
                data.put("click_params", new JSONObject(settings.getProperty("click_params", "{}")));
                data.put("convert_state", converted.contains(deviceId) ? 1 : 0);
            } else if (path.equals("/app/custom_event.tracking")) {
                long deviceId = req.optLong("device_id");
                int eventType = req.optInt("event_type");
                int convertType = setting("convert_type");
                boolean meets = eventType == convertType && (convertType == 1 || convertType == 4);
                if (eventType == 5 && convertType == 5 && req.optInt("custom_type") == setting("custom_event_type")) {
                    try {
                        meets = Long.parseLong(req.optString("event_name")) >= setting("convert_event");
                    } catch (NumberFormatException e) {
                        meets = false;
                    }
                }
                if (meets && deviceId != 0) {
                    converted.add(deviceId);
                }
                data.put("convert_state", converted.contains(deviceId) ? 1 : 0);
            } else {
                status = 404;
            }
            reply = new JSONObject().put("ret", 0).put("data", data).toString();
        } catch (JSONException e) {
            reply = "{\"ret\":1,\"msg\":\"bad request\"}";
        }
        System.out.println("reply " + status + ": " + reply);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
