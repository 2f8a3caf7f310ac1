/*
 * Defines the alarm_data table: expected and actual trigger times, a reason and a test id. created
 * defaults to SQLite's current UTC time at insert.
 */
package com.evtavo.hdmeasure.content.contracts;

public class AlarmContract extends BaseContract {
    public AlarmContract() {
        super("alarm_data",
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "created", "TEXT DEFAULT (datetime('now'))",
                "expected_trigger", "TEXT",
                "actual_trigger", "TEXT",
                "reason", "TEXT",
                "test_id", "INTEGER");
    }
}
