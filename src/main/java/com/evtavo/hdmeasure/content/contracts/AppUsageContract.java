/*
 * Defines the app_usage table with only an autoincrement _id column.
 */
package com.evtavo.hdmeasure.content.contracts;

public class AppUsageContract extends BaseContract {
    public AppUsageContract() {
        super("app_usage", "_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    }
}
