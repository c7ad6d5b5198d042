/*
 * Buffers user-property and event records as JSON text in two SQLite tables, user and event, and
 * hands them out as one upload payload. saveData appends a row; getData reads rows in id order,
 * rewrites the time fields of pending records once the clock is calibrated, and deletes every row
 * up to the last one read, so each read drains what it returns. getEventDatas combines all user
 * rows, merged per app and data type by getUserDatas and mergeUserData, with a limited batch of
 * events, then encodes the result. One lock object keeps inserts from interleaving with the
 * read-then-delete step.
 */
package com.zenratra.sdk.dataacqu.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.AppProps;
import com.zenratra.sdk.dataacqu.SystemProps;
import com.zenratra.sdk.dataacqu.utils.HttpUtil;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;
import com.zenratra.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBV3Adapter {

    private static final String DATABASE_NAME = "easpro_data";
    //数据库版本
    private static final int DB_VERSION = 1;

    private static DBV3Adapter instance;

    public static final String USER = "user";
    public static final String EVENT = "event";

    /**
     * Both tables hold one JSON document per row in __data; the autoincrement __id gives insertion
     * order, which getData uses both for ordering and for deleting what it has read.
     */
    private static final String CREATE_USER_TABLE =
            "CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "__data TEXT NOT NULL DEFAULT ''"
                    + ")";

    private static final String CREATE_EVENT_TABLE =
            "CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "__data TEXT NOT NULL DEFAULT ''"
                    + ")";

    private DatabaseHelper mDb;

    /**
     * Creates the shared adapter lazily on first call; later calls ignore their Context argument.
     */
    public static DBV3Adapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBV3Adapter(context);
        }
        return instance;
    }


    DBV3Adapter(Context context) {
        mDb = new DatabaseHelper(context, DATABASE_NAME);
    }

    /**
     * Guards saveData and getData so an insert cannot land between getData's read and its delete.
     */
    private Object lock = new Object();
    /**
     * Builds {"u": merged user rows, "e": up to SystemProps.limit events}; both reads delete the
     * rows they return, so the caller must send the result or lose them. Returns null when both
     * arrays are empty, and the unencoded JSON if HttpUtil.encodeData throws IOException.
     */
    public String getEventDatas() {
        JSONArray userData = getUserDatas();
        JSONArray eventData = getData(EVENT, SystemProps.limit);
        JSONObject jsonObject = new JSONObject();
        if ((userData != null && userData.length() != 0) || (eventData != null && eventData.length() != 0)) {
            try {
                jsonObject.putOpt("u", userData);
                jsonObject.putOpt("e", eventData);
            } catch (JSONException e) {
                LogUtils.e("put error:" + e.getMessage());
            }
            String data = jsonObject.toString();
            LogUtils.d("get data:" + data);
            try {
                return HttpUtil.encodeData(data);
            } catch (IOException e) {
                LogUtils.e("encode error:" + e.getMessage());
                return data;
            }

        }
        return null;
    }


    /**
     * 获取用户属性数据，同一应用同一类型的数据会被合并
     */

    public JSONArray getUserDatas() {
        // A limit of -1 means no LIMIT, so every user row is read and deleted.
        JSONArray informations = getData(USER, -1);
        Map<String, JSONObject> dataMap = new HashMap<String, JSONObject>();
        JSONObject tempObject;
        for (int i = 0; i < informations.length(); i++) {
            tempObject = informations.optJSONObject(i);
            String appID = tempObject.optString("__appid");
            String dataType = tempObject.optString("__data_type");
            // The key joins app id and data type, so a row is merged only with earlier rows of the
            // same app and type, in ascending id order; output order follows the HashMap, not
            // insertion.
            String key = appID + dataType;
            if (dataMap.containsKey(key)) {
                JSONObject oldObj = dataMap.get(key);
                // The merged result is built on the newer row and replaces the map entry.
                tempObject = mergeUserData(dataType, oldObj, tempObject);
            }
            dataMap.put(key, tempObject);
        }
        return new JSONArray(dataMap.values());
    }


    /**
     * 合并用户属性
     */
    private JSONObject mergeUserData(String dataType, JSONObject oldObj, JSONObject newObj) {
        // The older row's props act as the accumulator and are changed in place; keys from the
        // newer row's props are folded in according to the data type, and the newer row is
        // returned carrying the combined props, so every other field comes from the newer row.
        JSONObject temProps = oldObj.optJSONObject("props");
        JSONObject newProps = newObj.optJSONObject("props");
        JSONObject temObj;
        JSONObject merObj;
        if (temProps == null) {
            temObj = new JSONObject();
        } else {
            temObj = temProps;
        }
        if (newProps == null) {
            merObj = new JSONObject();
        } else {
            merObj = newProps;
        }
        // For any data type other than the three below no key is copied, so the newer row simply
        // takes over the older row's props.
        Iterator<String> iter = merObj.keys();
        Object object;
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                object = merObj.opt(key);
                // user_setonce keeps the first value seen for a key.
                if ("user_setonce".equals(dataType)) {
                    boolean hadVal = temObj.has(key);
                    if (!hadVal) {
                        temObj.put(key, object);
                    }

                } else if ("user_set".equals(dataType)) {
                    // user_set lets the newer value win.
                    temObj.put(key, object);

                } else if ("user_add".equals(dataType)) {
                    // Non-numeric increments are skipped. Example: old "3" plus new "2.5" gives
                    // addVal("3", "2.5") = "5.5", stored as a string.
                    boolean isNumeric = isNumeric(object.toString());
                    if (!isNumeric) {
                        continue;
                    }
                    // An earlier non-numeric value is replaced, as it can't be added to.
                    boolean hadVal = temObj.has(key) && isNumeric(String.valueOf(temObj.get(key)));
                    if (hadVal) {
                        String val = String.valueOf(temObj.get(key));
                        String add = addVal(toNumberValue(val), toNumberValue(object.toString()));
                        temObj.put(key, add);
                    } else {
                        if (!isNumeric(object.toString())) {
                            temObj.put(key, object);
                        } else {
                            temObj.put(key, toNumberValue(object.toString()));
                        }
                    }
                }
            } catch (JSONException e) {


            }
        }

        // If this put fails, newObj keeps its own props.
        try {
            newObj.put("props", temObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newObj;
    }

    /**
     * 迭加数值
     */
    private String addFloatVal(String val1, String val2) {

        // Sums as float and formats with pattern ".00", so "1.25" and "2" give "3.25", and a sum
        // of 0.5 prints as ".50".
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);//格式化设置
        decimalFormat.applyPattern(".00");// 保留两位小数点
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
        dfs.setDecimalSeparator('.');//替换小数点
        decimalFormat.setDecimalFormatSymbols(dfs);

        float mergeNumber = Float.valueOf(toNumberValue(val1)) + Float.valueOf(val2);//two num add
        return decimalFormat.format(mergeNumber);//format num

    }

    //用 BigDecimal 相加
    private String addVal(String val1, String val2) {
        // BigDecimal keeps exact decimal sums: "0.1" + "0.2" gives "0.3", and the scale follows
        // the larger input, so "3" + "2.50" gives "5.50".
        BigDecimal num1 = new BigDecimal(val1);
        BigDecimal num2 = new BigDecimal(val2);
        BigDecimal add = num1.add(num2);
        return String.valueOf(add);

    }

    /**
	 * 按 0.00 格式解析并格式化数值，解析失败时原样返回
	 */
    private String formatNumberValue(String str) {

        // parse reads only a leading number, so "3.456" gives "3.46" and "12abc" gives "12.00";
        // text with no leading number throws and is returned unchanged.
        try {
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);//格式化设置
            decimalFormat.applyPattern("0.00");// 保留两位小数点
            Number n = decimalFormat.parse(str);
            return decimalFormat.format(n);
        } catch (Exception e) {
            LogUtils.d("" + e.getMessage());
        }
        return str;
    }

    // 把阿拉伯-印度数字 (U+0660 - U+0669) 转成 ASCII 数字
    private String toNumberValue(String str) {

        // Example: "٣.5" becomes "3.5"; other characters pass through, so ASCII input comes back
        // as is.
        StringBuffer sb = new StringBuffer();
        char[] chars = new char[str.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = str.charAt(i);
            int code = chars[i];
            if (code > 1631 && code < 1642) {
                int value = code - 1632;
                sb.append(value);
            } else {
                sb.append(chars[i]);
            }
        }

        return sb.toString();


    }

    private boolean isNumeric(String str) {
        // The string must first parse as a BigDecimal, and its canonical form must then be plain
        // digits with an optional sign and fraction, so "1e3" (rendered "1E+3") is rejected while
        // "-2.50" passes; null or unparsable input returns false.
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        Matcher isNum;
        String bigStr;

        try {
            bigStr = new BigDecimal(str).toString(); //可以看情况选择添加正则表达式，也可以try-catch当中抛异常。
        } catch (Exception e) {
            return false;
        }
        isNum = pattern.matcher(bigStr);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }


    /**
     * 保存一行数据到 USER 或 EVENT 表
     */
    public void saveData(String table, JSONObject data) {
        // Runs under the lock; a failed insert is logged and the row is lost.
        ContentValues values = new ContentValues();
        values.put("__data", data.toString());
        synchronized (lock) {
            try {
                mDb.getWritableDatabase().insert(table, null, values);
            } catch (Exception e) {
                LogUtils.e("saveData error:" + e.getMessage());
            }
        }
    }


    public JSONArray getData(String table, int limit) {
        Cursor c = null;
        JSONArray arr = new JSONArray();
        String last_id = null;
        String limitStr;
        // -1 selects all rows; any other value goes into the SQL as a LIMIT.
        if (limit == -1) {
            limitStr = "";
        } else {
            limitStr = " LIMIT " + limit;
        }
        synchronized (lock) {
            try {
                SQLiteDatabase db = mDb.getReadableDatabase();
                // The table name is concatenated into the SQL, so callers pass USER or EVENT.
                c = db.rawQuery("SELECT * FROM " + table + " ORDER BY __id ASC " + limitStr, null);
                if (c == null)
                    return arr;
                while (c.moveToNext()) {
                    // Only the last row's id is kept; the finally block deletes every row up to
                    // it, including rows whose JSON failed to parse and were skipped.
                    if (c.isLast()) {
                        last_id = c.getString(c.getColumnIndex("__id"));
                    }
                    JSONObject data = null;
                    try {
                        data = new JSONObject(c.getString(c.getColumnIndex("__data")));
                        int status = data.optInt("__data_status");
                        // 时间已校准时，用开机时长重新计算状态为 1 的事件时间
                        if(1 == status && TimeUtils.getInstance().isCalibrated){
                            long elapsedRealTime = data.optLong("elapsed_real_time");
                            long current = SystemClock.elapsedRealtime();

                            // A stored uptime at or above the current uptime, as for one recorded
                            // before a reboot, skips the time correction.
                            if(elapsedRealTime > 0 && elapsedRealTime < current){
                                // Event time is the calibrated now minus the uptime elapsed since
                                // the event. Example: stored uptime 10000 ms, current uptime 15000
                                // ms and calibrated time 100000 ms give __event_ms 95000,
                                // __event_time 95 and status 3.
                                long deviation = SystemClock.elapsedRealtime() - elapsedRealTime;
                                long _event_time = TimeUtils.getInstance().getTime() - deviation;
                                data.put("__event_time", _event_time/1000);
                                data.put("__event_ms", _event_time);
                                data.put("__data_status", 3);
                            }

                            boolean has = data.has("__first_start_time");
                            // Fills a zero or negative first-start time from the app's AppProps,
                            // only when the key is present.
                            if(has && data.optLong("__first_start_time") <= 0){
                                String appId = data.optString("__appid");
                                AppProps appProps = AppProps.getInstance(appId);
                                data.put("__first_start_time", appProps.__first_start_time);
                            }
                            // Event rows also get __activite_days from the app's AppProps.
                            if(EVENT.equals(table)){
                                String appId = data.optString("__appid");
                                AppProps appProps = AppProps.getInstance(appId);
                                data.put("__activite_days", appProps.__activite_days);
                                LogUtils.e("TESTACTIV--当前修改了活跃天数"+appProps.__activite_days);
                            }
                        }
                        // The stored uptime is dropped from every returned row, whatever its
                        // status.
                        data.remove("elapsed_real_time");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogUtils.e("parse json error:" + e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e("parse json error:" + e.getMessage());
                    }
                    if (data == null) {
                        continue;
                    }
                    arr.put(data);


                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e("getData Exception error:" + e.getMessage());
            } finally {
                if (c != null) {
                    c.close();
                }

                // Deletion still runs if an exception stopped the loop, as long as the last row
                // was reached; a null last_id, from an empty table or a failure before the last
                // row, deletes nothing.
                if (last_id != null) {
                    try {
                        SQLiteDatabase db = mDb.getWritableDatabase();
                        db.delete(table, "__id <= " + last_id, null);
                    } catch (SQLiteException sqline) {
                        LogUtils.e("cleanData error:" + sqline.getMessage());
                    } catch (Exception e) {
                        LogUtils.e("cleanData error:" + e.getMessage());
                    }


                }
            }


        }

        return arr;

    }


    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private final File mDatabaseFile;

        public DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DB_VERSION);
            mDatabaseFile = context.getDatabasePath(databaseName);
        }

        /**
         * Closes the helper before removing the file, so the next open builds a fresh database
         * through onCreate.
         */
        void deleteDatabase() {
            close();
            mDatabaseFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_USER_TABLE);
            db.execSQL(CREATE_EVENT_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change discards all buffered rows rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS user");
            db.execSQL(CREATE_USER_TABLE);
            db.execSQL("DROP TABLE IF EXISTS event");
            db.execSQL(CREATE_EVENT_TABLE);
        }
    }


}
