/*
 * Fills the store with user rows that merge and with events, one of them saved before time
 * calibration. It then prints the upload payload, raw and decoded, and the result of a second
 * call. main runs the class through JUnitCore and exits 0 on success, 1 on failure. decode is also
 * used by the adapter test to read payloads.
 */
package com.zenratra.sdk.dataacqu.data;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import com.zenratra.sdk.dataacqu.AppProps;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;

import java.io.ByteArrayInputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part for the data store, run under Robolectric:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.zenratra.sdk.dataacqu.data.DataStoreExample
 */
@RunWith(RobolectricTestRunner.class)
public class DataStoreExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(DataStoreExample.class).wasSuccessful() ? 0 : 1);
    }

    /** The upload's payload back as JSON: Base64, then gunzip. */
    static JSONObject decode(String payload) throws Exception {
        byte[] gz = Base64.decode(payload, Base64.NO_WRAP);
        // The \A delimiter makes the whole stream a single token, so next() returns the full JSON
        // text.
        return new JSONObject(new Scanner(new GZIPInputStream(new ByteArrayInputStream(gz)), "UTF-8")
                .useDelimiter("\\A").next());
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shared instance, not a new adapter as in the tests.
        DBV3Adapter db = DBV3Adapter.getInstance(context);
        db.saveData(DBV3Adapter.USER, new JSONObject("{\"__appid\":\"demo\",\"__data_type\":\"user_setonce\",\"props\":{\"first_channel\":\"store\"}}"));
        db.saveData(DBV3Adapter.USER, new JSONObject("{\"__appid\":\"demo\",\"__data_type\":\"user_set\",\"props\":{\"level\":3}}"));
        db.saveData(DBV3Adapter.USER, new JSONObject("{\"__appid\":\"demo\",\"__data_type\":\"user_add\",\"props\":{\"coins\":\"1.5\"}}"));
        db.saveData(DBV3Adapter.USER, new JSONObject("{\"__appid\":\"demo\",\"__data_type\":\"user_add\",\"props\":{\"coins\":\"\u0661\u0662\"}}"));
        // The offline event's elapsed time is taken 60 s in and the save comes 30 s later. After
        // calibration its __event_ms should therefore be 1790000000000 − 30000 = 1789999970000, as
        // the adapter test's retiming shows.
        SystemClock.sleep(60000);
        long elapsed = SystemClock.elapsedRealtime();
        SystemClock.sleep(30000);
        db.saveData(DBV3Adapter.EVENT, new JSONObject("{\"__appid\":\"demo\",\"__event\":\"start\"}"));
        db.saveData(DBV3Adapter.EVENT, new JSONObject("{\"__appid\":\"demo\",\"__event\":\"offline\",\"__data_status\":1,"
                + "\"elapsed_real_time\":" + elapsed + ",\"__first_start_time\":0}"));
        db.saveData(DBV3Adapter.EVENT, new JSONObject("{\"__appid\":\"demo\",\"__event\":\"level_up\"}"));

        // The calibrated offline event takes its first start time and active days from these
        // values.
        AppProps props = AppProps.getInstance("demo");
        props.__first_start_time = 1780000000000L;
        props.__activite_days = 4;
        // Calibration comes after the saves and before getEventDatas, because retiming happens
        // when rows are read.
        TimeUtils.getInstance().calibrate(1790000000000L);

        String payload = db.getEventDatas();
        System.out.println("payload: " + payload);
        System.out.println("decoded: " + decode(payload).toString(2));
        // The first call read and deleted every row, so this prints null.
        System.out.println("second call: " + db.getEventDatas());
    }
}
