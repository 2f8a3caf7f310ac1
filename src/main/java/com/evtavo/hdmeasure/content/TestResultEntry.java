/*
 * Turns one stored measurement row from a Cursor into a read-only value and carries it between
 * Android components as a Parcelable. getEntryFromCursor copies each column once and keeps the
 * JSON columns as raw text. The JSON getters parse that text again on every call, so each call
 * returns a fresh map, and text that is not a JSON object comes back as null instead of throwing.
 * writeToParcel and CREATOR must handle the fields in one shared order, with a flag written ahead
 * of the optional coordinates.
 */
package com.evtavo.hdmeasure.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A row of test_result as the history screens and the result manager read it. Timestamps are
 * stored as UTC "yyyy-MM-dd HH:mm:ss"; result and test_results hold JSON.
 */
public class TestResultEntry implements Parcelable {

    public static class LatLng {
        public final double latitude;
        public final double longitude;

        public LatLng(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private int id;
    private String type;
    private String result;
    private String testResults;
    private String timestamp;
    /**
     * Null when either the lat or the lng column is SQL NULL, so callers of getLatLng must check
     * before use.
     */
    private LatLng latLng;
    private float locationAccuracy;
    /**
     * Boxed so that a NULL error_code stays distinct from a stored error code of 0.
     */
    private Integer errorCode;
    private int signal;
    private int trigger;
    private int batteryLevel;
    private double batteryDischargeRate;
    private int bearer;
    private int radioBearer;
    private int cellId;
    /**
     * True only when the stored column is exactly 1; any other integer, such as 2, reads as false.
     */
    private boolean uploadedDirect;
    private boolean uploadedS3;
    private String tryAfter;
    private String uploadable;

    private TestResultEntry() {
    }

    /**
     * Every named column is mandatory: getColumnIndexOrThrow throws IllegalArgumentException when
     * the query left one out, instead of giving a default. The cursor must already sit on a row,
     * and its position is left unchanged.
     */
    public static TestResultEntry getEntryFromCursor(Cursor cursor) {
        TestResultEntry entry = new TestResultEntry();
        entry.id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        entry.type = string(cursor, "test_type");
        entry.result = string(cursor, "result");
        entry.testResults = string(cursor, "test_results");
        entry.timestamp = string(cursor, "timestamp");
        int lat = cursor.getColumnIndexOrThrow("lat");
        int lng = cursor.getColumnIndexOrThrow("lng");
        if (!cursor.isNull(lat) && !cursor.isNull(lng)) {
            entry.latLng = new LatLng(cursor.getDouble(lat), cursor.getDouble(lng));
        }
        entry.locationAccuracy = cursor.getFloat(cursor.getColumnIndexOrThrow("location_accuracy"));
        int error = cursor.getColumnIndexOrThrow("error_code");
        entry.errorCode = cursor.isNull(error) ? null : cursor.getInt(error);
        entry.signal = cursor.getInt(cursor.getColumnIndexOrThrow("signal"));
        entry.trigger = cursor.getInt(cursor.getColumnIndexOrThrow("meas_trigger"));
        entry.batteryLevel = cursor.getInt(cursor.getColumnIndexOrThrow("battery_level"));
        entry.batteryDischargeRate = cursor.getDouble(cursor.getColumnIndexOrThrow("battery_discharge_rate"));
        entry.bearer = cursor.getInt(cursor.getColumnIndexOrThrow("bearer"));
        entry.radioBearer = cursor.getInt(cursor.getColumnIndexOrThrow("radio_bearer"));
        entry.cellId = cursor.getInt(cursor.getColumnIndexOrThrow("cell_id"));
        entry.uploadedDirect = cursor.getInt(cursor.getColumnIndexOrThrow("uploaded")) == 1;
        entry.uploadedS3 = cursor.getInt(cursor.getColumnIndexOrThrow("uploaded_s3")) == 1;
        entry.tryAfter = string(cursor, "try_after");
        // Every column except the two JSON ones is copied in its string form, so a cell_id of 42
        // becomes "42" and a NULL column becomes JSON null. JSONObject is a HashMap, so key order
        // need not follow column order.
        JSONObject columns = new JSONObject();
        for (String column : cursor.getColumnNames()) {
            if (!column.equals("result") && !column.equals("test_results")) {
                columns.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
            }
        }
        entry.uploadable = columns.toJSONString();
        return entry;
    }

    private static String string(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Null text, text that is not valid JSON, and valid JSON that is not an object, such as an
     * array, all yield null.
     */
    private static JSONObject parse(String json) {
        if (json == null) return null;
        try {
            return (JSONObject) new JSONParser().parse(json);
        } catch (ParseException | ClassCastException e) {
            return null;
        }
    }

    private static Date parseDate(String utc) {
        // A new formatter is made on each call because SimpleDateFormat keeps parsing state and
        // cannot be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(utc);
        } catch (java.text.ParseException | NullPointerException e) {
            return null;
        }
    }

    public int getId() { return id; }

    public String getType() { return type; }

    /** The whole measurement as stored. */
    public JSONObject getResult() { return parse(result); }

    /** The test's own result. */
    public AbstractMap getTestResults() { return parse(testResults); }

    public Date getDate() { return parseDate(timestamp); }

    public LatLng getLatLng() { return latLng; }

    public float getLocationAccuracy() { return locationAccuracy; }

    public Integer getErrorCode() { return errorCode; }

    public int getSignal() { return signal; }

    public int getTrigger() { return trigger; }

    public int getBatteryLevel() { return batteryLevel; }

    public double getBatteryDischargeRate() { return batteryDischargeRate; }

    public int getBearer() { return bearer; }

    public int getRadioBearer() { return radioBearer; }

    public int getCellId() { return cellId; }

    /** The row's own columns beside the stored JSON, as text. */
    public JSONObject getUploadable() { return parse(uploadable); }

    public boolean hasUploadedDirect() { return uploadedDirect; }

    public boolean hasUploadedS3() { return uploadedS3; }

    /** An upload failed and is held back until try_after. */
    public boolean isDeferred() {
        // Compared with the current clock on each call, so an entry stops being deferred once that
        // time passes. A null or malformed try_after never counts as deferred.
        Date after = parseDate(tryAfter);
        return after != null && after.after(new Date());
    }

    /** One of the device's traffic counters the measurement recorded, 0 when absent. */
    public long getTrafficStat(String name) {
        // Parses the whole stored measurement on each call. Any gap gives 0: no result, no
        // traffic_stats object, no such key, or a value that is not a number. A decimal such as
        // 1500.7 truncates to 1500.
        JSONObject measurement = getResult();
        Object stats = measurement == null ? null : measurement.get("traffic_stats");
        Object value = stats instanceof JSONObject ? ((JSONObject) stats).get(name) : null;
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(result);
        dest.writeString(testResults);
        dest.writeString(timestamp);
        // The flag tells the reader whether two doubles follow; without it every later field would
        // be read from the wrong position.
        dest.writeInt(latLng == null ? 0 : 1);
        if (latLng != null) {
            dest.writeDouble(latLng.latitude);
            dest.writeDouble(latLng.longitude);
        }
        dest.writeFloat(locationAccuracy);
        // writeValue records a type tag, so readValue in CREATOR can tell a null error code apart
        // from 0.
        dest.writeValue(errorCode);
        dest.writeInt(signal);
        dest.writeInt(trigger);
        dest.writeInt(batteryLevel);
        dest.writeDouble(batteryDischargeRate);
        dest.writeInt(bearer);
        dest.writeInt(radioBearer);
        dest.writeInt(cellId);
        dest.writeInt(uploadedDirect ? 1 : 0);
        dest.writeInt(uploadedS3 ? 1 : 0);
        dest.writeString(tryAfter);
        dest.writeString(uploadable);
    }

    /**
     * Reads in exactly the order writeToParcel writes; a field added to one side must be added at
     * the same position in the other.
     */
    public static final Creator<TestResultEntry> CREATOR = new Creator<TestResultEntry>() {
        @Override
        public TestResultEntry createFromParcel(Parcel in) {
            TestResultEntry entry = new TestResultEntry();
            entry.id = in.readInt();
            entry.type = in.readString();
            entry.result = in.readString();
            entry.testResults = in.readString();
            entry.timestamp = in.readString();
            if (in.readInt() == 1) {
                // Java evaluates arguments left to right, so the first double read becomes
                // latitude, matching the write order.
                entry.latLng = new LatLng(in.readDouble(), in.readDouble());
            }
            entry.locationAccuracy = in.readFloat();
            entry.errorCode = (Integer) in.readValue(Integer.class.getClassLoader());
            entry.signal = in.readInt();
            entry.trigger = in.readInt();
            entry.batteryLevel = in.readInt();
            entry.batteryDischargeRate = in.readDouble();
            entry.bearer = in.readInt();
            entry.radioBearer = in.readInt();
            entry.cellId = in.readInt();
            entry.uploadedDirect = in.readInt() == 1;
            entry.uploadedS3 = in.readInt() == 1;
            entry.tryAfter = in.readString();
            entry.uploadable = in.readString();
            return entry;
        }

        @Override
        public TestResultEntry[] newArray(int size) {
            return new TestResultEntry[size];
        }
    };
}
