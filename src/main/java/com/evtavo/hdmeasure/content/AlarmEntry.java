/*
 * Read-only view of one alarm row. getAlarmEntryFromCursor reads the id, reason, test id and three
 * timestamps from the cursor's current row, parsing the timestamp text with one shared yyyy-MM-dd
 * HH:mm:ss formatter. The getters format those dates back into the same text form and compare the
 * expected and actual trigger times.
 */
package com.evtavo.hdmeasure.content;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmEntry {
    /**
     * Locale.ENGLISH keeps parsing and formatting independent of the device locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private final long id;
    private final Date created;
    private final Date expected;
    private final Date actual;
    private final String reason;
    private int testId;

    private AlarmEntry(long id, Date created, Date expected, Date actual, String reason, int testId) {
        this.id = id;
        this.created = created;
        this.expected = expected;
        this.actual = actual;
        this.reason = reason;
        this.testId = testId;
    }

    public static AlarmEntry getAlarmEntryFromCursor(Cursor cursor) {
        try {
            Date created = dateFormat.parse(cursor.getString(cursor.getColumnIndex("created")));
            Date expected = dateFormat.parse(cursor.getString(cursor.getColumnIndex("expected_trigger")));
            Date actual;
            try {
                actual = dateFormat.parse(cursor.getString(cursor.getColumnIndex("actual_trigger")));
            } catch (NullPointerException e) {
                actual = null;
            }
            int testId = cursor.getInt(cursor.getColumnIndex("test_id"));

            return new AlarmEntry(cursor.getLong(cursor.getColumnIndex("_id")),
                    created,
                    expected,
                    actual,
                    cursor.getString(cursor.getColumnIndex("reason")), testId);
        } catch (ParseException e) {
            // A parse failure of created or expected leaves as the original ParseException, thrown
            // unchecked since this method declares none.
            throw sneakyThrow(e);
        }
    }

    public String getActualDateString() {
        return actual == null ? null : dateFormat.format(actual);
    }

    public String getCreatedDateString() {
        return dateFormat.format(created);
    }

    public long getDateDiff() {
        // Gives the milliseconds between the expected and actual trigger, negative if the alarm
        // fired early, or 0 without an actual date. Example: expected 10:00:00 and actual 10:00:05
        // give 5000.
        return actual != null ? actual.getTime() - expected.getTime() : 0;
    }

    public String getExpectedDateString() {
        return dateFormat.format(expected);
    }

    public String getReason() {
        return reason;
    }

    public int getTestId() {
        return testId;
    }

    public boolean isInFuture() {
        final Date now = new Date();
        final long dateDiff = expected.getTime() - now.getTime();
        return dateDiff > 0;
    }

    // rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
