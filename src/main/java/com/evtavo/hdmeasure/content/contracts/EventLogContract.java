/*
 * Defines the event_log table with only an autoincrement _id column.
 */
package com.evtavo.hdmeasure.content.contracts;

public class EventLogContract extends BaseContract {
    public EventLogContract() {
        super("event_log", "_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    }
}
