/*
 * Checks the SQLite store that keeps event and user rows as JSON. The tests cover where rows go,
 * how getData reads and deletes in id order, how rows saved before time calibration are retimed,
 * how user rows merge, what an upgrade does and what the upload payload holds. Each test gets a
 * new DBV3Adapter on the Robolectric application and starts with the TimeUtils singleton
 * uncalibrated, so a calibration from another test cannot carry over.
 */
package com.zenratra.sdk.dataacqu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.AppProps;
import com.zenratra.sdk.dataacqu.SystemProps;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBV3AdapterTest {

    private DBV3Adapter db;

    @Before
    public void setUp() {
        db = new DBV3Adapter(RuntimeEnvironment.getApplication());
        TimeUtils.getInstance().isCalibrated = false;
    }

    private void save(String table, String json) throws Exception {
        db.saveData(table, new JSONObject(json));
    }

    /**
     * Finds the props of the merged user row for one app id and data type, or null when no row
     * matches.
     */
    private JSONObject props(JSONArray users, String appId, String type) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (appId.equals(user.optString("__appid")) && type.equals(user.optString("__data_type"))) {
                return user.optJSONObject("props");
            }
        }
        return null;
    }

    @Test
    public void rowsAreStoredInEasproData() throws Exception {
        save(DBV3Adapter.EVENT, "{\"__event\":\"a\"}");
        save(DBV3Adapter.USER, "{\"__data_type\":\"user_set\"}");
        // Opens the file directly and read-only to show that both tables live in the database
        // named easpro_data.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("easpro_data").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, file.rawQuery("SELECT * FROM event", null).getCount());
        assertEquals(1, file.rawQuery("SELECT * FROM user", null).getCount());
    }

    @Test
    public void getDataReadsInIdOrderUpToLimitAndDeletesWhatItRead() throws Exception {
        for (int i = 0; i < 3; i++) {
            save(DBV3Adapter.EVENT, "{\"n\":" + i + "}");
        }
        // Reads the first two rows by id, n 0 and 1, and deletes them. The next call sees only n
        // 2, and the one after that sees nothing.
        JSONArray first = db.getData(DBV3Adapter.EVENT, 2);
        assertEquals(2, first.length());
        assertEquals(0, first.getJSONObject(0).getInt("n"));
        assertEquals(1, first.getJSONObject(1).getInt("n"));
        assertEquals(2, db.getData(DBV3Adapter.EVENT, 2).getJSONObject(0).getInt("n"));
        assertEquals(0, db.getData(DBV3Adapter.EVENT, 2).length());
    }

    @Test
    public void statusOneRowsAreRetimedAndRefilledOnlyWhenCalibrated() throws Exception {
        // The elapsed time is recorded 10 s in, and 4 more seconds pass before the row is saved.
        SystemClock.sleep(10000);
        String row = "{\"__appid\":\"app\",\"__data_status\":1,\"__first_start_time\":0,\"elapsed_real_time\":"
                + SystemClock.elapsedRealtime() + "}";
        SystemClock.sleep(4000);
        AppProps.getInstance("app").__first_start_time = 777;
        AppProps.getInstance("app").__activite_days = 9;

        save(DBV3Adapter.EVENT, row);
        // Without calibration, the row keeps status 1 and first start time 0, but
        // elapsed_real_time is already gone.
        JSONObject raw = db.getData(DBV3Adapter.EVENT, 10).getJSONObject(0);
        assertEquals(1, raw.getInt("__data_status"));
        assertEquals(0, raw.getLong("__first_start_time"));
        assertFalse(raw.has("elapsed_real_time"));

        save(DBV3Adapter.EVENT, row);
        save(DBV3Adapter.USER, row);
        // Calibrated to 1,000,000,000 ms. The row's event lies 4000 ms before that, so __event_ms
        // is 999,996,000, and __event_time, in seconds, is 999,996.
        TimeUtils.getInstance().calibrate(1000000000L);
        JSONObject event = db.getData(DBV3Adapter.EVENT, 10).getJSONObject(0);
        assertEquals(3, event.getInt("__data_status"));
        assertEquals(1000000000L - 4000, event.getLong("__event_ms"));
        assertEquals(999996, event.getLong("__event_time"));
        // Status goes from 1 to 3, and first start time and active days are filled from AppProps
        // for the row's app id. The user copy gets no active days.
        assertEquals(777, event.getLong("__first_start_time"));
        assertEquals(9, event.getInt("__activite_days"));
        assertFalse(db.getData(DBV3Adapter.USER, -1).getJSONObject(0).has("__activite_days"));
    }

    @Test
    public void userRowsMergePerAppAndType() throws Exception {
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_setonce\",\"props\":{\"k\":\"first\"}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_setonce\",\"props\":{\"k\":\"second\",\"j\":1}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_set\",\"props\":{\"k\":\"first\"}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_set\",\"props\":{\"k\":\"second\"}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_add\",\"props\":{\"k\":\"1.5\",\"n\":\"x\"}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_add\",\"props\":{\"k\":2,\"m\":\"1e2\",\"n\":3}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_add\",\"props\":{\"k\":\"\u0661\u0660\"}}");
        save(DBV3Adapter.USER, "{\"__appid\":\"b\",\"__data_type\":\"user_set\",\"props\":{\"k\":\"other\"}}");

        // Rows with the same app id and data type merge into one, so eight saves give four rows.
        // user_setonce keeps a key's first value but takes new keys, user_set takes the last
        // value, and app b stays apart.
        JSONArray users = db.getUserDatas();
        assertEquals(4, users.length());
        JSONObject once = props(users, "a", "user_setonce");
        assertEquals("first", once.getString("k"));
        assertEquals(1, once.getInt("j"));
        assertEquals("second", props(users, "a", "user_set").getString("k"));
        assertEquals("other", props(users, "b", "user_set").getString("k"));
        // For user_add, k ends as "13.5" after its three rows. m, saved only as "1e2", is absent,
        // and n, saved first as "x" and then as 3, ends as "3".
        JSONObject add = props(users, "a", "user_add");
        assertEquals("13.5", add.getString("k"));
        assertFalse(add.has("m"));
        assertEquals("3", add.getString("n"));
        // getUserDatas also deletes the user rows it merged.
        assertEquals(0, db.getData(DBV3Adapter.USER, -1).length());
    }

    @Test
    public void upgradeRecreatesBothTables() throws Exception {
        save(DBV3Adapter.USER, "{\"k\":1}");
        save(DBV3Adapter.EVENT, "{\"k\":1}");
        // The open helper is a private field, so reflection fetches it to call onUpgrade directly.
        Field helper = DBV3Adapter.class.getDeclaredField("mDb");
        helper.setAccessible(true);
        SQLiteOpenHelper open = (SQLiteOpenHelper) helper.get(db);
        open.onUpgrade(open.getWritableDatabase(), 1, 2);
        // Old rows are gone after the upgrade, and a new save still works afterwards.
        assertEquals(0, db.getData(DBV3Adapter.EVENT, -1).length());
        save(DBV3Adapter.USER, "{\"k\":2}");
        assertEquals(2, db.getData(DBV3Adapter.USER, -1).getJSONObject(0).getInt("k"));
    }

    @Test
    public void getEventDatasEncodesUsersAndABatchOfEvents() throws Exception {
        assertNull(db.getEventDatas());
        // Static batch size shared with other tests; it is set back to 50 at the end.
        SystemProps.limit = 2;
        save(DBV3Adapter.USER, "{\"__appid\":\"a\",\"__data_type\":\"user_set\",\"props\":{\"k\":1}}");
        for (int i = 0; i < 3; i++) {
            save(DBV3Adapter.EVENT, "{\"n\":" + i + "}");
        }
        // The first payload holds the one user row under u and two of three events under e. The
        // second holds no users and the third event, and a third call gives null again.
        JSONObject sent = DataStoreExample.decode(db.getEventDatas());
        assertEquals(1, sent.getJSONArray("u").length());
        assertEquals(2, sent.getJSONArray("e").length());
        JSONObject rest = DataStoreExample.decode(db.getEventDatas());
        assertEquals(0, rest.getJSONArray("u").length());
        assertEquals(2, rest.getJSONArray("e").getJSONObject(0).getInt("n"));
        assertNull(db.getEventDatas());
        SystemProps.limit = 50;
    }
}
